/*
 * The Cognito part here is one handler that answers only GetCredentialsForIdentity and reports
 * every other X-Amz-Target, including GetId and GetOpenIdToken that Amazon Cognito serves, as an
 * UnknownOperationException.
 */
package com.albelix.backend;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SL, the club's user service, with its token endpoint (/sl/oauth/token), its public API
 * (/sl/api), the Cognito identity service that turns its developer tokens into AWS credentials
 * (/cognito, AWS JSON 1.1) and its private API (/sl/private, AWS SigV4 signed with those
 * credentials). The client id, secret and esId are those of the app configs in config.json.
 * Everything issued or stored lives in sl.json: publicTokens, devTokens, credentials,
 * installations, users (with their identities), conversations.
 */
final class SL {

    static final String COGNITO_LOGIN = "cognito-identity.amazonaws.com";
    private static final long LIFETIME = 3600;
    private static final Pattern CREDENTIAL = Pattern.compile("^AWS4-HMAC-SHA256 Credential=([^/,\\s]+)/");

    private SL() {
    }

    /** A private API handler: the JSON body and the caller's issued credentials. */
    private interface PrivateHandler {
        Backend.Reply handle(JSONObject body, JSONObject caller) throws Exception;
    }

    static void register(final Backend backend) {
        final JSONObject sl = backend.seed("sl");

        // OAuth client credentials (SLGetPublicToken: url-encoded form; DeveloperAuthenticationProvider: multipart).
        backend.route("POST", "/sl/oauth/token", request -> {
            synchronized (sl) {
                if (appWithClient(backend, request.header("Authorization")) == null) {
                    return Backend.Reply.error(401, "INVALID_CLIENT", "Unknown client or wrong secret");
                }
                if (!"client_credentials".equals(request.param("grant_type"))) {
                    return Backend.Reply.error(400, "UNSUPPORTED_GRANT_TYPE", "Only client_credentials is served");
                }
                String accountId = request.param("accountId");
                if (accountId != null && backend.find("club", "accounts", "id", accountId) == null) {
                    return Backend.Reply.error(400, "INVALID_ACCOUNT", "No account " + accountId);
                }
                long exp = Crypto.nowSeconds() + LIFETIME;
                String token = Crypto.jwt(new JSONObject().putOpt("sub", accountId).put("exp", exp).put("scope", "public"));
                sl.getJSONArray("publicTokens").put(new JSONObject().put("token", token).putOpt("accountId", accountId).put("exp", exp));
                return Backend.Reply.json(200, new JSONObject().put("access_token", token)
                        .put("token_type", "bearer").put("expires_in", LIFETIME));
            }
        });

        // A developer token for a Cognito identity (DeveloperAuthenticationProvider, GetAWSDeveloperToken).
        backend.route("POST", "/sl/api/devToken", request -> {
            synchronized (sl) {
                String token = request.header("Authorization");
                JSONObject claims = Crypto.verifyJwt(token);
                if (claims == null || !"public".equals(claims.optString("scope"))
                        || backend.find("sl", "publicTokens", "token", token) == null) {
                    return Backend.Reply.error(401, "INVALID_TOKEN", "A valid public token is required");
                }
                JSONObject body = request.json();
                String user = body == null ? null : body.optString("userIdentityId", null);
                JSONObject app = appSigning(backend, user, body == null ? null : body.optString("signature", null));
                if (app == null) {
                    return Backend.Reply.error(403, "INVALID_SIGNATURE", "The signature does not match the user identity");
                }
                String identityId = app.getJSONObject("config").getString("appSyncRegion") + ":"
                        + UUID.nameUUIDFromBytes(user.getBytes(StandardCharsets.UTF_8));
                String devToken = Crypto.randomToken(32);
                sl.getJSONArray("devTokens").put(new JSONObject().put("token", devToken).put("identityId", identityId)
                        .put("userIdentityId", user).putOpt("accountId", claims.opt("sub")));
                return Backend.Reply.json(200, new JSONObject().put("identityId", identityId).put("token", devToken));
            }
        });

        // Cognito Identity (the AWS SDK's client): GetCredentialsForIdentity with the developer token.
        Backend.Handler cognito = request -> {
            synchronized (sl) {
                JSONObject body = request.json();
                if (!"AWSCognitoIdentityService.GetCredentialsForIdentity".equals(request.header("X-Amz-Target")) || body == null) {
                    return amzError("UnknownOperationException", "Not served: " + request.header("X-Amz-Target"));
                }
                String identityId = body.optString("IdentityId");
                JSONObject logins = body.optJSONObject("Logins");
                // The login under cognito-identity.amazonaws.com is matched against the opaque
                // developer tokens stored here, whereas Amazon Cognito expects an OpenID token it
                // issued itself and verifies as a signed JWT.
                JSONObject dev = logins == null ? null : backend.find("sl", "devTokens", "token", logins.optString(COGNITO_LOGIN, null));
                if (dev == null || !dev.getString("identityId").equals(identityId)) {
                    return amzError("NotAuthorizedException", "Invalid login token.");
                }
                JSONObject credentials = new JSONObject()
                        .put("AccessKeyId", "ASIA" + Crypto.randomText("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567", 16))
                        .put("SecretKey", Crypto.randomText("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", 40))
                        .put("SessionToken", Crypto.randomToken(96))
                        .put("Expiration", Crypto.nowSeconds() + LIFETIME);
                sl.getJSONArray("credentials").put(new JSONObject(credentials.toString()).put("identityId", identityId)
                        .put("userIdentityId", dev.getString("userIdentityId")));
                return new Backend.Reply(200, "application/x-amz-json-1.1",
                        new JSONObject().put("IdentityId", identityId).put("Credentials", credentials).toString());
            }
        };
        backend.route("POST", "/cognito/", cognito);
        backend.route("POST", "/cognito", cognito);

        // AppInstallationApi
        privateRoute(backend, sl, "/appInstallations", (body, caller) -> {
            if (body.optString("appId", null) == null || body.optString("deviceId", null) == null) {
                return slError(400, "MISSING_FIELD", "Missing field", "appId and deviceId are required.");
            }
            JSONObject installation = new JSONObject(body.toString()).put("id", UUID.randomUUID().toString())
                    .put("identityId", caller.getString("identityId"));
            sl.getJSONArray("installations").put(installation);
            return Backend.Reply.json(200, new JSONObject().put("id", installation.getString("id")));
        });

        // CreateUserApi: an anonymous user of the account.
        privateRoute(backend, sl, "/users", (body, caller) -> {
            String accountId = body.optString("accountId", null);
            if (backend.find("club", "accounts", "id", accountId) == null) {
                return slError(404, "ACCOUNT_NOT_FOUND", "Unknown club", "No account " + accountId + ".");
            }
            if (backend.find("sl", "installations", "id", body.optString("appInstallationId", null)) == null) {
                return slError(404, "INSTALLATION_NOT_FOUND", "Unknown installation",
                        "No app installation " + body.optString("appInstallationId") + ".");
            }
            JSONObject user = new JSONObject().put("id", UUID.randomUUID().toString()).put("accountId", accountId)
                    .put("appInstallationId", body.getString("appInstallationId")).put("identities", new JSONArray());
            sl.getJSONArray("users").put(user);
            return Backend.Reply.json(200, new JSONObject().put("id", user.getString("id")).put("accountId", accountId));
        });

        // CreateMissingConversations: the account's default conversations for the member.
        privateRoute(backend, sl, "/conversations/missing", (body, caller) -> {
            JSONObject user = backend.find("sl", "users", "id", body.optString("memberId", null));
            String accountId = body.optString("accountId", null);
            if (user == null || !user.getString("accountId").equals(accountId)) {
                return userNotFound(body.optString("memberId"));
            }
            JSONArray templates = sl.getJSONArray("conversationTemplates");
            JSONArray conversations = sl.getJSONArray("conversations");
            int created = 0;
            for (int i = 0; i < templates.length(); i++) {
                JSONObject template = templates.getJSONObject(i);
                boolean exists = !accountId.equals(template.getString("accountId"));
                for (int j = 0; !exists && j < conversations.length(); j++) {
                    JSONObject conversation = conversations.getJSONObject(j);
                    exists = conversation.getString("memberId").equals(user.getString("id"))
                            && conversation.getString("templateId").equals(template.getString("templateId"));
                }
                if (!exists) {
                    conversations.put(new JSONObject(template.toString()).put("id", UUID.randomUUID().toString())
                            .put("memberId", user.getString("id")));
                    created++;
                }
            }
            return Backend.Reply.json(200, new JSONObject().put("created", created));
        });

        // SLLoginUserApi: links an external identity (GS, ES... login) to the user.
        privateRoute(backend, sl, "/users/login", (body, caller) -> {
            JSONObject user = backend.find("sl", "users", "id", body.optString("id", null));
            JSONObject identity = body.optJSONObject("externalIdentity");
            if (user == null) {
                return userNotFound(body.optString("id"));
            }
            if (identity == null || identity.optString("providerId", null) == null) {
                return slError(400, "MISSING_FIELD", "Missing field", "externalIdentity.providerId is required.");
            }
            removeIdentities(user, identity.getString("providerId"));
            user.getJSONArray("identities").put(new JSONObject(identity.toString()));
            user.putOpt("profile", body.optJSONObject("profile"));
            return Backend.Reply.json(200, new JSONObject().put("id", user.getString("id")));
        });

        // SLLogoutUserApi: unlinks the provider's identity from the user.
        privateRoute(backend, sl, "/users/logout", (body, caller) -> {
            JSONObject user = backend.find("sl", "users", "id", body.optString("id", null));
            JSONObject identity = body.optJSONObject("externalIdentity");
            if (user == null) {
                return userNotFound(body.optString("id"));
            }
            if (identity != null) {
                removeIdentities(user, identity.optString("providerId"));
            }
            return Backend.Reply.json(200, new JSONObject().put("id", user.getString("id")));
        });
    }

    /**
     * The credentials (as stored in sl.json "credentials": AccessKeyId, SecretKey, SessionToken,
     * Expiration, identityId, userIdentityId) that signed a SigV4 request: the access key of its
     * Authorization header must be one issued by Cognito here, with the matching
     * X-Amz-Security-Token, not expired. Null otherwise. The signature itself is not recomputed.
     */
    static JSONObject caller(Backend backend, Backend.Request request) throws Exception {
        Matcher m = CREDENTIAL.matcher(String.valueOf(request.header("Authorization")));
        JSONObject sl = backend.seed("sl");
        synchronized (sl) {
            // Only the access key, session token and expiry are compared; the X-Amz-Date header
            // and the credential scope's date, region and service go unchecked, whereas AWS also
            // rejects a request signed too far from its own clock or with a scope that does not
            // match.
            JSONObject issued = m.find() ? backend.find("sl", "credentials", "AccessKeyId", m.group(1)) : null;
            return issued != null && issued.getString("SessionToken").equals(request.header("X-Amz-Security-Token"))
                    && issued.getLong("Expiration") > Crypto.nowSeconds() ? issued : null;
        }
    }

    private static void privateRoute(final Backend backend, final JSONObject sl, String path, final PrivateHandler handler) {
        backend.route("POST", "/sl/private" + path, request -> {
            synchronized (sl) {
                JSONObject caller = caller(backend, request);
                if (caller == null) {
                    return Backend.Reply.json(403, new JSONObject().put("message", "Forbidden"));
                }
                JSONObject body = request.json();
                if (body == null) {
                    return slError(400, "BAD_REQUEST", "Bad request", "The body is not a JSON object.");
                }
                return handler.handle(body, caller);
            }
        });
    }

    /** The app config whose slClientId:slClientSecret the Basic Authorization header carries; else null. */
    private static JSONObject appWithClient(Backend backend, String authorization) throws Exception {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        JSONArray apps = backend.seed("config").getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject config = apps.getJSONObject(i).getJSONObject("config");
            if (pair.equals(config.getString("slClientId") + ":" + config.getString("slClientSecret"))) {
                return apps.getJSONObject(i);
            }
        }
        return null;
    }

    /** The app config whose esId signs user: signature == Base64(HMAC-SHA256(user, esId)); else null. */
    private static JSONObject appSigning(Backend backend, String user, String signature) throws Exception {
        JSONArray apps = backend.seed("config").getJSONArray("apps");
        for (int i = 0; user != null && signature != null && i < apps.length(); i++) {
            String esId = apps.getJSONObject(i).getJSONObject("config").getString("esId");
            if (signature.equals(Base64.getEncoder().encodeToString(Crypto.hmac(esId, user)))) {
                return apps.getJSONObject(i);
            }
        }
        return null;
    }

    private static void removeIdentities(JSONObject user, String providerId) throws Exception {
        JSONArray identities = user.getJSONArray("identities");
        for (int i = identities.length() - 1; i >= 0; i--) {
            if (identities.getJSONObject(i).optString("providerId").equals(providerId)) {
                identities.remove(i);
            }
        }
    }

    private static Backend.Reply userNotFound(String memberId) throws Exception {
        return slError(404, "USER_NOT_FOUND", "User not found", "No user " + memberId + ".");
    }

    /** The error document that SLApiClient reads. */
    private static Backend.Reply slError(int status, String code, String title, String description) throws Exception {
        return Backend.Reply.json(status, new JSONObject().put("responseDocType", "ERROR_RESPONSE")
                .put("errorCode", code).put("errorTitle", title).put("errorDescription", description));
    }

    /** An AWS JSON 1.1 error, as the SDK reads it (__type, message). */
    private static Backend.Reply amzError(String type, String message) throws Exception {
        return new Backend.Reply(400, "application/x-amz-json-1.1",
                new JSONObject().put("__type", type).put("message", message).toString());
    }
}
