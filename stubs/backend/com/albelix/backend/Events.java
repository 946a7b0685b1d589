package com.albelix.backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app backend's event logs and push consent, at the active host's root: the usage events of
 * ServerLogRequest (GET /logEvent/logAppEventV2), the GS call log of GSErrorLog and GSLogApi
 * (GET /events/gslog.php, which GSErrorLog's MFRequest asks for with a trailing "/") and
 * UserConsent (POST /AppInstallation/addSubscription). Each call must name an app of config.json.
 * Stored in events.json: appEvents and gsEvents (one record per call, its parameters as sent)
 * and subscriptions (one per device uid, the latest consent).
 */
final class Events {

    private Events() {
    }

    static void register(final Backend backend) {
        final JSONObject events = backend.seed("events");

        backend.route("GET", "/logEvent/logAppEventV2", request -> {
            if (!knownApp(backend, request.param("app"))) {
                return Backend.Reply.error(404, "APP_NOT_FOUND", "No app " + request.param("app"));
            }
            if (request.param("deviceId") == null || request.param("eventType") == null) {
                return Backend.Reply.error(400, "MISSING_FIELD", "deviceId and eventType are required");
            }
            store(events, "appEvents", new JSONObject(request.query));
            return Backend.Reply.json(200, new JSONObject().put("success", true));
        });

        Backend.Handler gsLog = request -> {
            if (!knownApp(backend, request.param("appid"))) {
                return Backend.Reply.error(404, "APP_NOT_FOUND", "No app " + request.param("appid"));
            }
            if (request.param("evtType") == null) {
                return Backend.Reply.error(400, "MISSING_FIELD", "evtType is required");
            }
            store(events, "gsEvents", new JSONObject(request.query));
            return Backend.Reply.json(200, new JSONObject().put("success", true));
        };
        backend.route("GET", "/events/gslog.php", gsLog);
        backend.route("GET", "/events/gslog.php/", gsLog);

        backend.route("POST", "/AppInstallation/addSubscription", request -> {
            JSONObject body = request.json();
            JSONObject data = body != null ? body.optJSONObject("data") : null;
            if (data == null || !knownApp(backend, data.optString("appid", null))) {
                return Backend.Reply.error(404, "APP_NOT_FOUND", "No app in the request");
            }
            if (data.optString("uid", null) == null || !(data.opt("subscribed") instanceof Boolean)) {
                return Backend.Reply.error(400, "MISSING_FIELD", "uid and subscribed are required");
            }
            JSONObject subscription = new JSONObject().put("uid", data.getString("uid"))
                    .put("appid", data.getString("appid")).put("subscribed", data.getBoolean("subscribed"))
                    .putOpt("appInstallationId", data.opt("appInstallationId"));
            synchronized (events) {
                JSONArray subscriptions = events.getJSONArray("subscriptions");
                for (int i = subscriptions.length() - 1; i >= 0; i--) {
                    if (subscriptions.getJSONObject(i).getString("uid").equals(subscription.getString("uid"))) {
                        subscriptions.remove(i);
                    }
                }
                subscriptions.put(subscription);
            }
            return Backend.Reply.json(200, new JSONObject().put("data", subscription));
        });
    }

    private static boolean knownApp(Backend backend, String appid) {
        return appid != null && backend.find("config", "apps", "appid", appid) != null;
    }

    private static void store(JSONObject events, String list, JSONObject record) throws Exception {
        synchronized (events) {
            events.getJSONArray(list).put(record.put("receivedAt", System.currentTimeMillis()));
        }
    }
}
