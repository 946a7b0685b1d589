package com.albelix.backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ES ("Easy Solution"), the member system behind the ES web module, under /es: the auth URL of the
 * module (ESLoginRequest: GET /es/auth?uid=<user name>&pwd=<MD5 of the password, hex>), which
 * answers {"conStr": Base64 of "<session token>/<member id>"} (the app takes the member id from its
 * last path segment) or 401; the member page (/es/member?token=<conStr>), which needs a conStr it
 * issued; the register and reset-password pages. On the active host: /EasySolution/getRegisterUrl
 * and getResetPasswordUrl (ESRegisterUrlRequest, ESResetPasswordUrlRequest), which hand out the
 * ES module's pages, and the user-identity sync that the logins call afterwards
 * (GSAddUserAccountApi: GET /endUserIdentity/create; LogGsLoginApi: POST /AppLogin/log).
 * Seed and stored state: es.json (members with passwords; issued sessions; synced identities;
 * login records).
 */
final class ES {

    private ES() {
    }

    static void register(final Backend backend) {
        final JSONObject es = backend.seed("es");

        backend.route("GET", "/es/auth", request -> {
            String uid = request.param("uid");
            String pwd = request.param("pwd");
            if (uid == null || uid.isEmpty() || pwd == null || pwd.isEmpty()) {
                return Backend.Reply.error(400, "MISSING_CREDENTIALS", "uid and pwd are required");
            }
            synchronized (es) {
                JSONObject member = backend.find("es", "members", "username", uid);
                if (member == null || !md5(member.getString("password")).equalsIgnoreCase(pwd)) {
                    return Backend.Reply.error(401, "INVALID_LOGON", "Wrong user name or password");
                }
                String token = Crypto.randomToken(24);
                String conStr = Base64.getEncoder().encodeToString(
                        (token + "/" + member.getString("memberId")).getBytes(StandardCharsets.UTF_8));
                es.getJSONArray("sessions").put(new JSONObject().put("conStr", conStr)
                        .put("memberId", member.getString("memberId")));
                return Backend.Reply.json(200, new JSONObject().put("conStr", conStr));
            }
        });

        backend.route("GET", "/es/member", request -> {
            String token = request.param("token");
            JSONObject member;
            synchronized (es) {
                JSONObject session = backend.find("es", "sessions", "conStr", token);
                member = session == null ? null : backend.find("es", "members", "memberId", session.getString("memberId"));
            }
            if (member == null) {
                return page(401, "Not logged in", "Please log in to see the member area.");
            }
            return page(200, "Member area", "Welcome, " + member.getString("firstName") + " "
                    + member.getString("lastName") + ". Your member number is " + member.getString("memberId") + ".");
        });

        backend.route("GET", "/es/register", request -> page(200, "Become a member",
                "Come to the front desk with your ID; you get your member number and password there."));

        backend.route("GET", "/es/reset-password", request -> page(200, "Reset your password",
                "Call the front desk with your member number; we send a new password to your e-mail address."));

        // ESRegisterUrlRequest and ESResetPasswordUrlRequest: GET /EasySolution/...?moduleId=<id> (+ the common params).
        backend.route("GET", "/EasySolution/getRegisterUrl", request -> esModuleUrl(backend, request.param("moduleId"),
                "registerUrl", "registerUrl"));
        backend.route("GET", "/EasySolution/getResetPasswordUrl", request -> esModuleUrl(backend,
                request.param("moduleId"), "resetPwUrl", "resetPasswordUrl"));

        // GSAddUserAccountApi: links the provider identity of a login to this app installation (uid).
        backend.route("GET", "/endUserIdentity/create", request -> {
            String club = request.param("club");
            String externalId = request.param("externalId");
            String providerId = request.param("providerId");
            if (backend.find("club", "clubs", "id", club) == null) {
                return Backend.Reply.error(404, "CLUB_NOT_FOUND", "No club " + club);
            }
            if (externalId == null || externalId.isEmpty() || providerId == null || providerId.isEmpty()) {
                return Backend.Reply.error(400, "MISSING_FIELD", "externalId and providerId are required");
            }
            JSONObject identity = new JSONObject().put("club", club).put("externalId", externalId)
                    .put("providerId", providerId).putOpt("username", request.param("username"))
                    .putOpt("sourceType", request.param("sourceType")).putOpt("uid", request.param("uid"));
            synchronized (es) {
                JSONArray identities = es.getJSONArray("endUserIdentities");
                for (int i = identities.length() - 1; i >= 0; i--) {
                    JSONObject old = identities.getJSONObject(i);
                    if (old.optString("providerId").equals(providerId) && old.optString("uid").equals(identity.optString("uid"))) {
                        identities.remove(i);
                    }
                }
                identities.put(identity);
            }
            return Backend.Reply.json(200, new JSONObject().put("data", identity));
        });

        // LogGsLoginApi: POST {"data": {club, externalId, providerId, username, sourceType, ...}}.
        backend.route("POST", "/AppLogin/log", request -> {
            JSONObject body = request.json();
            JSONObject data = body == null ? null : body.optJSONObject("data");
            if (data == null || backend.find("club", "clubs", "id", data.optString("club", null)) == null) {
                return Backend.Reply.error(400, "BAD_LOGIN_RECORD", "A data object with a known club is required");
            }
            synchronized (es) {
                es.getJSONArray("appLogins").put(data);
            }
            return Backend.Reply.json(200, new JSONObject().put("data", data));
        });
    }

    /** {"data": {key: the ES module's field}} for an ES web module (type 16); 404 otherwise. */
    private static Backend.Reply esModuleUrl(Backend backend, String moduleId, String field, String key) throws Exception {
        JSONObject module = backend.find("modules", "modules", "id", moduleId);
        if (module == null || module.optInt("type") != 16 || !module.has(field)) {
            return Backend.Reply.error(404, "MODULE_NOT_FOUND", "No ES web module " + moduleId);
        }
        return Backend.Reply.json(200, new JSONObject().put("data",
                new JSONObject().put(key, backend.expand(module).getString(field))));
    }

    private static Backend.Reply page(int status, String title, String text) {
        return new Backend.Reply(status, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>");
    }

    static String md5(String text) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
