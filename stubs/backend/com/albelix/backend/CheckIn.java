/*
 * Registers every check-in route on one Backend, and all of them share the live checkin.json
 * object, whose sessions, checkIns and passes lists and nextCheckInId counter grow as calls
 * arrive. Registration first turns each seed pass's issuedDaysAgo into timeIssued and validUntil,
 * so seed passes stay dated relative to the current day. A member must first authenticate through
 * the servlet, which needs a type-14 module account from modules.json, to get a random session
 * token; the other two servlet actions work only when that token and the given memberId match. A
 * check-in then records a six-digit code valid for passValidityMinutes, and only that recorded
 * check-in, matched on id, code, member and site, can later be saved as a pass, at most once per
 * checkInId. The servlet and pass routes lock the shared object, while the two beacon routes read
 * it without locking.
 */
package com.albelix.backend;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Check-in. The partner's (InterFit's) servlet under /checkin (the CHECK_IN module's baseUrl): a
 * form POST whose servletAction is authenticateAction (the module's service account and the
 * member's credentials give a session token), memberDataAction or chekinAction (a session gives
 * the member's data, or an entry pass for a site); a refused login or session is HTTP 401.
 * /checkin/register is its registration page. On the app's own backend: the pass store
 * (/CheckInPass/save takes only passes the servlet issued to that member; /CheckInPass/getMyPasses,
 * 404 when there are none) and the beacon configs (GET /beacon/config/ for one beacon, POST
 * /beacon/configs for ranged ones). Seed and state: checkin.json (members, locations, sessions,
 * checkIns, passes, beacons); the CHECK_IN modules of modules.json hold the service accounts.
 */
final class CheckIn {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    private CheckIn() {
    }

    static void register(final Backend backend) {
        final JSONObject data = backend.seed("checkin");
        seedPassDates(data);

        backend.route("POST", "/checkin", request -> {
            synchronized (data) {
                String action = String.valueOf(request.param("servletAction"));
                switch (action) {
                    case "authenticateAction":
                        return authenticate(backend, data, request);
                    case "memberDataAction": {
                        JSONObject member = sessionMember(data, request);
                        if (member == null) {
                            return Backend.Reply.error(401, "INVALID_SESSION", "Unknown or ended session");
                        }
                        return Backend.Reply.json(200, new JSONObject().put("memberId", member.getInt("memberId"))
                                .put("firstName", member.getString("firstName")).put("lastName", member.getString("lastName"))
                                .put("birthDay", member.getString("birthDay")));
                    }
                    case "chekinAction":
                        return checkIn(data, request);
                    default:
                        return Backend.Reply.error(400, "UNKNOWN_ACTION", "No servlet action " + action);
                }
            }
        });

        backend.route("GET", "/checkin/register", request -> new Backend.Reply(200, "text/html; charset=UTF-8",
                "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Become an InterFit member</title></head>"
                        + "<body><h1>Become an InterFit member</h1><p>Train at every InterFit partner gym with one"
                        + " membership. Ask at the front desk of your club to sign up.</p></body></html>"));

        // SavePass: POST /CheckInPass/save, body {"data": {externalId, providerId, checkInId, entryPassCode, locationId, validUntil, ...}}
        backend.route("POST", "/CheckInPass/save", request -> {
            synchronized (data) {
                JSONObject body = request.json();
                JSONObject pass = body == null ? null : body.optJSONObject("data");
                if (pass == null) {
                    return Backend.Reply.error(400, "BAD_REQUEST", "The body has no data");
                }
                JSONObject issued = null;
                JSONArray checkIns = data.getJSONArray("checkIns");
                for (int i = 0; i < checkIns.length(); i++) {
                    JSONObject c = checkIns.getJSONObject(i);
                    if (c.getInt("checkInId") == pass.optInt("checkInId", -1)
                            && c.getString("entryPassCode").equals(pass.optString("entryPassCode"))
                            && String.valueOf(c.getInt("memberId")).equals(pass.optString("externalId"))
                            && c.getString("siteId").equals(pass.optString("locationId"))) {
                        issued = c;
                    }
                }
                if (issued == null || !isDate(pass.optString("validUntil"))) {
                    return Backend.Reply.error(400, "INVALID_PASS", "No such pass was issued to this member");
                }
                JSONObject stored = find(data.getJSONArray("passes"), "checkInId", issued.getInt("checkInId"));
                if (stored == null) {
                    stored = new JSONObject().put("externalId", pass.optString("externalId"))
                            .put("providerId", pass.optString("providerId")).put("checkInId", issued.getInt("checkInId"))
                            .put("entryPassCode", issued.getString("entryPassCode")).put("locationId", issued.getString("siteId"))
                            .put("validUntil", pass.getString("validUntil")).put("timeIssued", issued.getString("timeIssued"));
                    data.getJSONArray("passes").put(stored);
                }
                return Backend.Reply.json(200, new JSONObject().put("data", withLocation(data, stored)));
            }
        });

        // GetMyPasses: GET /CheckInPass/getMyPasses?externalId=..&providerId=..
        backend.route("GET", "/CheckInPass/getMyPasses", request -> {
            synchronized (data) {
                JSONArray mine = new JSONArray();
                JSONArray passes = data.getJSONArray("passes");
                for (int i = 0; i < passes.length(); i++) {
                    JSONObject pass = passes.getJSONObject(i);
                    if (pass.getString("externalId").equals(request.param("externalId"))
                            && pass.getString("providerId").equals(request.param("providerId"))) {
                        mine.put(withLocation(data, pass));
                    }
                }
                if (mine.length() == 0) {
                    return Backend.Reply.error(404, "NO_PASSES", "No passes for this member");
                }
                return Backend.Reply.json(200, new JSONObject().put("data", mine));
            }
        });

        // BeaconConfigRequest: GET /beacon/config/?uuid=..&major=..&minor=..
        backend.route("GET", "/beacon/config/", request -> {
            JSONObject beacon = beacon(data, request.param("uuid"), request.param("major"), request.param("minor"));
            if (beacon == null) {
                return Backend.Reply.error(404, "BEACON_NOT_FOUND", "No beacon " + request.param("uuid"));
            }
            return Backend.Reply.json(200, beacon);
        });

        // GetBeaconConfig: POST /beacon/configs, body {"data": {"beacons": [{uuid, major, minor}], "sourceType": ...}}
        backend.route("POST", "/beacon/configs", request -> {
            JSONObject body = request.json();
            JSONArray ranged = body == null || body.optJSONObject("data") == null ? null
                    : body.getJSONObject("data").optJSONArray("beacons");
            if (ranged == null) {
                return Backend.Reply.error(400, "BAD_REQUEST", "No beacons");
            }
            JSONArray configs = new JSONArray();
            for (int i = 0; i < ranged.length(); i++) {
                JSONObject b = ranged.getJSONObject(i);
                JSONObject beacon = beacon(data, b.optString("uuid"), b.optString("major"), b.optString("minor"));
                if (beacon != null && find(configs, "id", beacon.getString("id")) == null) {
                    configs.put(beacon);
                }
            }
            return Backend.Reply.json(200, new JSONObject().put("data", configs));
        });
    }

    private static Backend.Reply authenticate(Backend backend, JSONObject data, Backend.Request request) throws Exception {
        boolean client = false;
        JSONArray modules = backend.seed("modules").getJSONArray("modules");
        for (int i = 0; i < modules.length(); i++) {
            JSONObject module = modules.getJSONObject(i);
            client |= module.optInt("type") == 14 && module.optString("username").equals(request.param("user"))
                    && module.optString("password").equals(request.param("password"));
        }
        if (!client) {
            return Backend.Reply.error(401, "INVALID_CLIENT", "Unknown partner account");
        }
        JSONObject member = find(data.getJSONArray("members"), "username", request.param("memberUser"));
        if (member == null || !member.getString("password").equals(request.param("memberPassword"))) {
            return Backend.Reply.error(401, "INVALID_LOGIN", "Wrong member name or password");
        }
        String token = Crypto.randomToken(32);
        data.getJSONArray("sessions").put(new JSONObject().put("authToken", token).put("memberId", member.getInt("memberId")));
        return Backend.Reply.json(200, new JSONObject().put("authToken", token).put("memberId", member.getInt("memberId")));
    }

    private static Backend.Reply checkIn(JSONObject data, Backend.Request request) throws Exception {
        JSONObject member = sessionMember(data, request);
        if (member == null) {
            return Backend.Reply.error(401, "INVALID_SESSION", "Unknown or ended session");
        }
        JSONObject site = find(data.getJSONArray("locations"), "locationId", request.param("siteId"));
        if (site == null) {
            return Backend.Reply.error(404, "SITE_NOT_FOUND", "No site " + request.param("siteId"));
        }
        int id = data.getInt("nextCheckInId");
        data.put("nextCheckInId", id + 1);
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
        JSONObject checkIn = new JSONObject().put("checkInId", id).put("memberId", member.getInt("memberId"))
                .put("siteId", site.getString("locationId"))
                .put("entryPassCode", Crypto.randomText("0123456789", 6))
                .put("timeIssued", ISO.format(now))
                .put("validUntil", ISO.format(now.plusMinutes(data.getInt("passValidityMinutes"))));
        data.getJSONArray("checkIns").put(checkIn);
        return Backend.Reply.json(200, new JSONObject().put("checkInId", id)
                .put("entryPassCode", checkIn.getString("entryPassCode"))
                .put("timeIssued", checkIn.getString("timeIssued")).put("validUntil", checkIn.getString("validUntil")));
    }

    /** The member of the session that authToken names, when memberId is that session's; else null. */
    private static JSONObject sessionMember(JSONObject data, Backend.Request request) throws Exception {
        JSONObject session = find(data.getJSONArray("sessions"), "authToken", request.param("authToken"));
        if (session == null || !String.valueOf(session.getInt("memberId")).equals(request.param("memberId"))) {
            return null;
        }
        return find(data.getJSONArray("members"), "memberId", session.getInt("memberId"));
    }

    /** The seed beacon with that uuid (any case), major and minor; null when none. */
    private static JSONObject beacon(JSONObject data, String uuid, String major, String minor) throws Exception {
        JSONArray beacons = data.getJSONArray("beacons");
        for (int i = 0; i < beacons.length(); i++) {
            JSONObject beacon = beacons.getJSONObject(i);
            if (beacon.getString("uuid").equalsIgnoreCase(uuid) && String.valueOf(beacon.getInt("major")).equals(major)
                    && String.valueOf(beacon.getInt("minor")).equals(minor)) {
                return beacon;
            }
        }
        return null;
    }

    private static JSONObject withLocation(JSONObject data, JSONObject pass) throws Exception {
        return new JSONObject(pass.toString())
                .put("location", find(data.getJSONArray("locations"), "locationId", pass.getString("locationId")));
    }

    /** The first object of the list whose field equals value (compared as text); else null. */
    private static JSONObject find(JSONArray list, String field, Object value) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            if (String.valueOf(value).equals(item.optString(field, null))) {
                return item;
            }
        }
        return null;
    }

    private static boolean isDate(String text) {
        try {
            ISO.parse(text);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /** Seed passes are dated relative to today: issuedDaysAgo gives timeIssued and validUntil. */
    private static void seedPassDates(JSONObject data) {
        try {
            JSONArray passes = data.getJSONArray("passes");
            for (int i = 0; i < passes.length(); i++) {
                JSONObject pass = passes.getJSONObject(i);
                if (pass.has("issuedDaysAgo")) {
                    OffsetDateTime issued = OffsetDateTime.now(ZoneOffset.UTC)
                            .truncatedTo(ChronoUnit.SECONDS).minusDays(pass.getInt("issuedDaysAgo"));
                    pass.put("timeIssued", ISO.format(issued))
                            .put("validUntil", ISO.format(issued.plusMinutes(data.getInt("passValidityMinutes"))));
                    pass.remove("issuedDaysAgo");
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Bad seed file checkin.json: " + e.getMessage(), e);
        }
    }
}
