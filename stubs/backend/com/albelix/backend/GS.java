package com.albelix.backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GS, the club's booking system, under /gs (the config's gsApi). Every call carries the
 * AuthenticationKey header (the config's gsApiKey). Answers carry apiVer and responseDocType; an
 * error is an ERROR_RESPONSE document, sent with status 200 where GSBaseRequest/GSLogin read it
 * (INVALID_LOGIN). Members with passwords are users.json "gsMembers"; issued access tokens (JWTs
 * with exp, as GSBaseRequest reads them) are stored in users.json "gsTokens".
 */
final class GS {

    static final String API_VER = "2.0";
    private static final long LIFETIME = 3600;

    private GS() {
    }

    static void register(final Backend backend) {
        // GSLogin: GET /gs/api/validateLogin, user and pw as headers or as query params.
        backend.route("GET", "/gs/api/validateLogin", request -> {
            if (!validKey(backend, request.header("AuthenticationKey"))) {
                return Backend.Reply.json(401, error("INVALID_API_KEY", "Access denied", "The API key is not valid."));
            }
            String user = request.header("user") != null ? request.header("user") : request.param("user");
            String pw = request.header("pw") != null ? request.header("pw") : request.param("pw");
            JSONObject member = backend.find("users", "gsMembers", "username", user);
            if (member == null || !member.getString("password").equals(pw)) {
                return Backend.Reply.json(200, error("INVALID_LOGIN", "Login failed", "The username or password is wrong."));
            }
            long exp = Crypto.nowSeconds() + LIFETIME;
            String token = Crypto.jwt(new JSONObject().put("sub", member.getString("memberId")).put("exp", exp).put("scope", "gs"));
            JSONArray tokens = backend.seed("users").getJSONArray("gsTokens");
            synchronized (tokens) {
                tokens.put(new JSONObject().put("token", token).put("memberId", member.getString("memberId")).put("exp", exp));
            }
            return Backend.Reply.json(200, new JSONObject().put("apiVer", API_VER)
                    .put("responseDocType", "VALIDATE_LOGIN_RESPONSE")
                    .put("memberId", member.getString("memberId"))
                    .put("accessToken", token)
                    .put("firstName", member.getString("firstName"))
                    .put("lastName", member.getString("lastName"))
                    .put("email", member.getString("email")));
        });
    }

    /** Whether key is the gsApiKey of an app config. */
    static boolean validKey(Backend backend, String key) throws Exception {
        JSONArray apps = backend.seed("config").getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getJSONObject("config").getString("gsApiKey").equals(key)) {
                return true;
            }
        }
        return false;
    }

    /** The ERROR_RESPONSE document that GSBaseRequest and GSLogin read. */
    static JSONObject error(String code, String title, String description) throws Exception {
        return new JSONObject().put("apiVer", API_VER).put("responseDocType", "ERROR_RESPONSE")
                .put("errorCode", code).put("errorTitle", title).put("errorDescription", description);
    }
}
