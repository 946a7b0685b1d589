package com.albelix.backend;

import org.json.JSONObject;

/**
 * The account's identity providers on the app's backend (the active host), and the club's member
 * page that signs in through them. Seed: providers.json "providers" (id, type "bl"/"legend"/"gs",
 * moduleId: the module in modules.json whose settings the provider publishes).
 * <ul>
 * <li>GET /AccountPub/providerSettings/&lt;providerId&gt; (GetAccountProviderSettings): {"data": the
 * provider's module JSON}; an unknown provider gets 404.</li>
 * <li>GET /sso/&lt;providerId&gt;/member?token=... (the SSO web modules' page): checks the token at
 * the provider that issued it (BL: an issued, unexpired token of bl.json "tokens"; Legend: a
 * member's JWT signed here and not expired); an "Authorization: Bearer" header, when sent, must
 * carry the same token. It shows the member and the token; a token it refuses gets 401.</li>
 * </ul>
 */
final class Providers {

    private Providers() {
    }

    static void register(final Backend backend) {
        backend.route("GET", "/AccountPub/providerSettings/{providerId}", request -> {
            JSONObject provider = backend.find("providers", "providers", "id", request.path("providerId"));
            if (provider == null) {
                return Backend.Reply.error(404, "PROVIDER_NOT_FOUND", "No provider " + request.path("providerId"));
            }
            JSONObject module = backend.find("modules", "modules", "id", provider.getString("moduleId"));
            return Backend.Reply.json(200, new JSONObject().put("data", backend.expand(module)));
        });

        backend.route("GET", "/sso/{providerId}/member", request -> {
            JSONObject provider = backend.find("providers", "providers", "id", request.path("providerId"));
            if (provider == null) {
                return page(404, "Not found", "There is no such sign-in.");
            }
            String token = request.param("token");
            String authorization = request.header("Authorization");
            if (authorization != null && !authorization.equals("Bearer " + token)) {
                return page(401, "Not signed in", "The token of the header and of the address differ.");
            }
            String member = member(backend, provider.getString("type"), token);
            if (member == null) {
                return page(401, "Not signed in", "The token was not accepted. Please log in again.");
            }
            return page(200, "Member page", "Signed in as " + member + " with the token " + token + ".");
        });
    }

    /** The name of the member whom the provider issued the token to; null when it did not or it expired. */
    private static String member(Backend backend, String type, String token) throws Exception {
        if (token == null) {
            return null;
        }
        if (type.equals("bl")) {
            JSONObject bl = backend.seed("bl");
            synchronized (bl) {
                JSONObject issued = backend.find("bl", "tokens", "token", token);
                if (issued == null || issued.getLong("exp") <= Crypto.nowSeconds()) {
                    return null;
                }
                JSONObject member = backend.find("bl", "members", "memberId", issued.getString("memberId"));
                return member.getString("firstName") + " " + member.getString("lastName");
            }
        }
        if (type.equals("legend")) {
            JSONObject claims = Crypto.verifyJwt(token);
            return claims != null && "member".equals(claims.optString("token_use"))
                    ? claims.optString("given_name") + " " + claims.optString("family_name") : null;
        }
        return null;
    }

    private static Backend.Reply page(int status, String title, String text) {
        return new Backend.Reply(status, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>");
    }
}
