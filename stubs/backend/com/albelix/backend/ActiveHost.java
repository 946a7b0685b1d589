package com.albelix.backend;

import org.json.JSONObject;

/**
 * The app's own backend (the "active host" of Preferences.getActiveHost): served at the root of
 * the stand-in, paths as the app's MFBaseRequest classes build them. MFBaseRequest reads only the
 * status code of an error (404 → API_404).
 */
final class ActiveHost {

    private ActiveHost() {
    }

    static void register(final Backend backend) {
        // GetAccountInfoApi: GET /AccountPub/account/<accountId>?appid=...&c=...
        backend.route("GET", "/AccountPub/account/{accountId}", request -> {
            JSONObject account = backend.find("club", "accounts", "id", request.path("accountId"));
            if (account == null) {
                return Backend.Reply.error(404, "ACCOUNT_NOT_FOUND", "No account " + request.path("accountId"));
            }
            return Backend.Reply.json(200, new JSONObject().put("data", new JSONObject(account.toString())));
        });
    }
}
