package com.albelix.backend;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GS, the club's booking system, under /gs (the config's gsApi). Every API call carries the
 * AuthenticationKey header (the config's gsApiKey). Answers carry apiVer and responseDocType; an
 * error is an ERROR_RESPONSE document, sent with status 200 as GSBaseRequest and GSLogin read it
 * (INVALID_LOGIN for wrong credentials, which logs the app out). Members with passwords are
 * users.json "gsMembers"; issued access tokens (JWTs with exp, as GSBaseRequest reads them) are
 * kept in users.json "gsTokens". A call is the member's when it carries "Authorisation: Bearer
 * <token>" or the user and pw headers.
 *
 * The rest is gs.json: sites, types and the class sessions (dated relative to today: "day" from
 * today and "time" in the site's time zone; each of a scope, the GS_LIST module's param1), the
 * bookings (capacity, party add-ons, waiting list, paid or not), each member's cashless credit
 * and loyalty points ("accounts"), the top-ups on offer, the open payments of the payment page
 * and the share links made. The activities (the GS_ACTIVITY module) are booked by the slot: each
 * has its bookable items (a court, the sauna) with a capacity per slot (the first of several, with
 * none, stands for them all and has no slots of its own), its slot times on each of
 * its bookable days from today (in its site's zone), a price (a peak price from peakFrom on);
 * their bookings ("activityBookings") hold a startTime, or for seed ones a "day" and a "time". The payment page ({gs}/payment) is paid or cancelled through its
 * links; its last page calls the app's NativeBridge.paymentResult(status, title, message).
 *
 * On the active host: the GS settings of a club (GET /gsSettings/config) and the share links of
 * classes and activities (GET /Gladstone/createDeepLink/), which open their module as tags.
 */
final class GS {

    static final String API_VER = "2.0";

    /** A Bearer token this server did not issue, or one past its exp. */
    private static final class TokenRejected extends Exception {
    }

    private GS() {
    }

    static void register(final Backend backend) {
        final JSONObject gs = backend.seed("gs");

        // GSLogin: GET /gs/api/validateLogin, user and pw as headers or as query params.
        backend.route("GET", "/gs/api/validateLogin", request -> {
            if (!validKey(backend, request.header("AuthenticationKey"))) {
                return Backend.Reply.json(401, error("INVALID_API_KEY", "Access denied", "The API key is not valid.").body);
            }
            String user = request.header("user") != null ? request.header("user") : request.param("user");
            String pw = request.header("pw") != null ? request.header("pw") : request.param("pw");
            JSONObject member = memberWith(backend, user, pw);
            if (member == null) {
                return invalidLogin();
            }
            return ok("VALIDATE_LOGIN_RESPONSE")
                    .put("memberId", member.getString("memberId"))
                    .put("accessToken", issueToken(backend, gs, member))
                    .put("firstName", member.getString("firstName"))
                    .put("lastName", member.getString("lastName"))
                    .put("email", member.getString("email"))
                    .toReply();
        });

        // GSGetToken: GET /gs/api/token with the user and pw headers: a new access token.
        api(backend, "/gs/api/token", request -> {
            JSONObject member = memberWith(backend, request.header("user"), request.header("pw"));
            if (member == null) {
                return invalidLogin();
            }
            String token = issueToken(backend, gs, member);
            return ok("TOKEN_RESPONSE").put("jwtToken", token)
                    .put("timeValidUntil", Crypto.verifyJwt(token).getLong("exp")).toReply();
        });

        // GSGlobalInfoApi: GET /gs/api/globalInfo, no login.
        api(backend, "/gs/api/globalInfo", request ->
                ok("GLOBAL_INFO_RESPONSE").put("globalInfo", gs.getJSONObject("globalInfo")).toReply());

        // GSClassRequest: GET /gs/api/session with scopeIds (comma separated; upcoming sessions)
        // or sessionId (that one), globalInfo=1 for the settings; the member's view when logged in.
        api(backend, "/gs/api/session", request -> {
            JSONObject member = member(backend, request);
            JSONArray sessions = new JSONArray();
            synchronized (gs) {
                String sessionId = request.param("sessionId");
                String scopes = "," + (request.param("scopeIds") == null ? "" : request.param("scopeIds")) + ",";
                for (JSONObject session : sorted(gs)) {
                    boolean wanted = sessionId != null ? session.getString("id").equals(sessionId)
                            : scopes.contains("," + session.getString("scopeId") + ",") && start(gs, session) > Crypto.nowSeconds();
                    if (wanted) {
                        sessions.put(session(gs, session, member));
                    }
                }
            }
            Json answer = ok("SESSION_LIST").put("sessions", sessions);
            if ("1".equals(request.param("globalInfo"))) {
                answer.put("globalInfo", gs.getJSONObject("globalInfo"));
            }
            return answer.toReply();
        });

        // GSBookingRequest: GET /gs/api/Book?sessionId=, or POST /gs/api/Book with
        // {"items": [{"sessionId", "includeKeyBookee", "addons": [{"id", "count"}], "type": "class"}]}.
        api(backend, "/gs/api/Book", request -> {
            JSONObject member = requireMember(backend, request);
            return book(gs, member, request.param("sessionId"), true, new JSONArray());
        });
        backend.route("POST", "/gs/api/Book", request -> guarded(backend, request, () -> {
            JSONObject member = requireMember(backend, request);
            JSONObject body = request.json();
            JSONObject item = body != null && body.optJSONArray("items") != null ? body.getJSONArray("items").optJSONObject(0) : null;
            if (item == null || !"class".equals(item.optString("type"))) {
                return error("BAD_REQUEST", "Booking failed", "The booking names no class.").toReply();
            }
            return book(gs, member, item.optString("sessionId", null), item.optBoolean("includeKeyBookee", true),
                    item.optJSONArray("addons") != null ? item.getJSONArray("addons") : new JSONArray());
        }));

        // GSCancelRequest: GET /gs/api/cancel?sessionId=: cancels the member's booking, pays back
        // what was paid as cashless credit and gives free places to the waiting list.
        api(backend, "/gs/api/cancel", request -> {
            JSONObject member = requireMember(backend, request);
            synchronized (gs) {
                JSONObject session = backend.find("gs", "sessions", "id", request.param("sessionId"));
                JSONObject booking = session == null ? null : booking(gs, session, member.getString("memberId"));
                if (booking == null) {
                    return error("NOT_BOOKED", "Cancelling failed", "You have no booking for this class.").toReply();
                }
                if (start(gs, session) <= Crypto.nowSeconds()) {
                    return error("SESSION_STARTED", "Cancelling failed", "The class has already started.").toReply();
                }
                booking.put("status", "Cancelled");
                if (booking.optBoolean("paid") && booking.optDouble("amount") > 0) {
                    JSONObject account = account(gs, member.getString("memberId"));
                    account.put("cashless", round(account.getDouble("cashless") + booking.getDouble("paidCard")
                            + booking.getDouble("paidCashless")));
                    account.put("points", account.getInt("points") + booking.getInt("paidPoints"));
                }
                promoteWaitingList(gs, session);
            }
            return ok("CANCEL_SUCCESS").toReply();
        });

        // MyBookingsRequest and GSMyBookingsApi: GET /gs/api/booking/list (includePast, globalInfo).
        api(backend, "/gs/api/booking/list", request -> {
            JSONObject member = requireMember(backend, request);
            JSONArray list = new JSONArray();
            synchronized (gs) {
                JSONArray bookings = gs.getJSONArray("bookings");
                for (int i = 0; i < bookings.length(); i++) {
                    JSONObject booking = bookings.getJSONObject(i);
                    JSONObject session = backend.find("gs", "sessions", "id", booking.getString("sessionId"));
                    if (booking.getString("memberId").equals(member.getString("memberId"))
                            && !booking.getString("status").equals("Cancelled")
                            && ("1".equals(request.param("includePast")) || start(gs, session) > Crypto.nowSeconds())) {
                        list.put(new JSONObject().put("bookingRef", booking.getInt("bookingRef")).put("categoryType", 1)
                                .put("status", booking.getString("status")).put("activity", session(gs, session, member)));
                    }
                }
                JSONArray activityBookings = gs.getJSONArray("activityBookings");
                for (int i = 0; i < activityBookings.length(); i++) {
                    JSONObject booking = activityBookings.getJSONObject(i);
                    if (booking.getString("memberId").equals(member.getString("memberId"))
                            && !booking.getString("status").equals("Cancelled")
                            && ("1".equals(request.param("includePast")) || activityBookingStart(gs, booking) > Crypto.nowSeconds())) {
                        list.put(new JSONObject().put("bookingRef", booking.getInt("bookingRef")).put("categoryType", 2)
                                .put("status", booking.getString("status")).put("activity", activityBooking(gs, booking, member)));
                    }
                }
            }
            Json answer = ok("BOOKING_LIST").put("bookings", list);
            if ("1".equals(request.param("globalInfo"))) {
                answer.put("globalInfo", gs.getJSONObject("globalInfo"));
            }
            return answer.toReply();
        });

        // ActivityList: GET /gs/api/activity/list: the activities with their sites and types.
        api(backend, "/gs/api/activity/list", request -> {
            member(backend, request);
            JSONArray activities = new JSONArray();
            JSONArray sites = new JSONArray();
            JSONArray types = new JSONArray();
            synchronized (gs) {
                for (int i = 0; i < gs.getJSONArray("activities").length(); i++) {
                    JSONObject activity = gs.getJSONArray("activities").getJSONObject(i);
                    activities.put(activity(gs, activity, false));
                    addOnce(sites, byId(gs.getJSONArray("sites"), activity.getString("siteId")));
                    addOnce(types, byId(gs.getJSONArray("types"), activity.getString("typeId")));
                }
            }
            return ok("ACTIVITY_LIST").put("sites", sites).put("types", types).put("activities", activities)
                    .put("globalInfo", gs.getJSONObject("globalInfo")).toReply();
        });

        // ActivityInfo: GET /gs/api/activity/info?activityId=&globalInfo=1: one activity with its
        // bookable items.
        api(backend, "/gs/api/activity/info", request -> {
            member(backend, request);
            JSONObject activity = byId(gs.getJSONArray("activities"), String.valueOf(request.param("activityId")));
            if (activity == null) {
                return error("NOT_FOUND", "Not found", "This activity is no longer offered.").toReply();
            }
            Json answer = ok("ACTIVITY_INFO").put("activity", activity(gs, activity, true));
            if ("1".equals(request.param("globalInfo"))) {
                answer.put("globalInfo", gs.getJSONObject("globalInfo"));
            }
            return answer.toReply();
        });

        // GSActivityAvailabilityApi: GET /gs/api/activity/availability?activityId=&fromUTC=&toUTC=:
        // the slots of each bookable item that start in the window, with the spaces left and, for
        // the member of the call, the slots the member booked. A window outside the bookable days
        // has no bookable items.
        api(backend, "/gs/api/activity/availability", request -> {
            JSONObject member = member(backend, request);
            JSONObject activity = byId(gs.getJSONArray("activities"), String.valueOf(request.param("activityId")));
            if (activity == null) {
                return error("NOT_FOUND", "Not found", "This activity is no longer offered.").toReply();
            }
            long from = (long) parse(request.param("fromUTC"));
            long to = (long) parse(request.param("toUTC"));
            ZoneId zone = zone(gs, activity);
            LocalDate today = LocalDate.now(zone);
            long first = today.atStartOfDay(zone).toEpochSecond();
            long last = today.plusDays(activity.getInt("bookableDays")).atStartOfDay(zone).toEpochSecond();
            JSONArray items = new JSONArray();
            synchronized (gs) {
                if (from < last && to > first) {
                    JSONArray bookable = activity.getJSONArray("bookableItems");
                    for (int i = 0; i < bookable.length(); i++) {
                        JSONObject item = bookable.getJSONObject(i);
                        if (!item.has("capacity")) {
                            continue;
                        }
                        JSONArray slots = new JSONArray();
                        for (long start : slotStarts(gs, activity)) {
                            if (start >= from && start < to) {
                                slots.put(slot(gs, activity, item, start, member));
                            }
                        }
                        items.put(bookableItem(item).put("slots", slots));
                    }
                }
            }
            return ok("AVAILABILITY_RESPONSE").put("currency", gs.getString("currency")).put("maxBookableTime", last - 1)
                    .put("bookableItems", items).toReply();
        });

        // UpdatePrice: GET /gs/api/activity/price?activityId=&bookableItemId=&startTimeUTC=: the
        // slot's price for the member, with the points and credit the member can spend on it.
        api(backend, "/gs/api/activity/price", request -> {
            JSONObject member = requireMember(backend, request);
            synchronized (gs) {
                JSONObject activity = byId(gs.getJSONArray("activities"), String.valueOf(request.param("activityId")));
                long start = (long) parse(request.param("startTimeUTC"));
                Json problem = slotProblem(gs, activity, request.param("bookableItemId"), start, "Price unknown");
                if (problem != null) {
                    return problem.toReply();
                }
                double price = price(gs, activity, start);
                Json answer = ok("GET_PRICE_OK").put("price", String.format(java.util.Locale.US, "%.2f", price))
                        .put("priceDescription", activity.optString("priceDescription", null));
                if (price > 0) {
                    answer.put("payOption", payOption(gs, member, price));
                }
                return answer.toReply();
            }
        });

        // ActivityBookApi: GET /gs/api/activity/book?activityId=&bookableItemId=&startTimeUTC=:
        // books a space of the slot, when one is left.
        api(backend, "/gs/api/activity/book", request -> {
            JSONObject member = requireMember(backend, request);
            synchronized (gs) {
                JSONObject activity = byId(gs.getJSONArray("activities"), String.valueOf(request.param("activityId")));
                String itemId = request.param("bookableItemId");
                long start = (long) parse(request.param("startTimeUTC"));
                Json problem = slotProblem(gs, activity, itemId, start, "Booking failed");
                if (problem != null) {
                    return problem.toReply();
                }
                if (start <= Crypto.nowSeconds()) {
                    return error("SLOT_STARTED", "Booking failed", "This time has already begun.").toReply();
                }
                JSONObject item = byId(activity.getJSONArray("bookableItems"), itemId);
                java.util.List<JSONObject> taken = slotBookings(gs, activity, itemId, start);
                for (JSONObject booking : taken) {
                    if (booking.getString("memberId").equals(member.getString("memberId"))) {
                        return error("ALREADY_BOOKED", "Already booked", "You have already booked this time.").toReply();
                    }
                }
                if (taken.size() >= item.getInt("capacity")) {
                    return error("SLOT_FULL", "Fully booked", "This time is already taken. Please pick another one.").toReply();
                }
                double amount = price(gs, activity, start);
                int bookingRef = gs.getInt("nextBookingRef");
                gs.put("nextBookingRef", bookingRef + 1);
                gs.getJSONArray("activityBookings").put(new JSONObject().put("bookingRef", bookingRef)
                        .put("memberId", member.getString("memberId")).put("activityId", activity.getString("id"))
                        .put("bookableItemId", itemId).put("startTime", start).put("status", "Booked")
                        .put("amount", round(amount)).put("paid", false).put("bookedAt", System.currentTimeMillis()));
                return ok("BOOKING_SUCCESS").put("bookingRef", bookingRef).put("status", "Booked")
                        .put("paymentRequired", amount > 0).toReply();
            }
        });

        // GSGetProfile: GET /gs/api/GetProfile.
        api(backend, "/gs/api/GetProfile", request -> {
            JSONObject member = requireMember(backend, request);
            JSONObject account = account(gs, member.getString("memberId"));
            return ok("GETPROFILE_RESPONSE").put("memberId", member.getString("memberId"))
                    .put("firstName", member.getString("firstName")).put("lastName", member.getString("lastName"))
                    .put("email", member.getString("email")).put("cashlessBalance", account.getDouble("cashless"))
                    .put("loyaltyPoints", account.getInt("points")).put("currency", gs.getString("currency")).toReply();
        });

        // GSGetTopUpListApi: GET /gs/api/gettopups.
        api(backend, "/gs/api/gettopups", request -> {
            requireMember(backend, request);
            JSONArray topUps = new JSONArray();
            for (int i = 0; i < gs.getJSONArray("topUps").length(); i++) {
                topUps.put(new JSONObject(gs.getJSONArray("topUps").getJSONObject(i).toString()).put("currency", gs.getString("currency")));
            }
            return ok("GETTOPUPS_RESPONSE").put("topUps", topUps).toReply();
        });

        // The payment page (Config.getGSPaymentUrl): bookingRef or topUpId, useCashless, usePoints.
        backend.route("GET", "/gs/payment", request -> {
            if (!validKey(backend, request.header("AuthenticationKey"))) {
                return paymentResult("FAILED", "Payment failed", "The payment page was opened without the club's key.");
            }
            JSONObject member;
            try {
                member = member(backend, request);
            } catch (TokenRejected e) {
                member = null;
            }
            if (member == null) {
                return paymentResult("FAILED", "Payment failed", "You are not logged in.");
            }
            synchronized (gs) {
                return openPayment(backend, gs, member, request);
            }
        });

        // The payment page's links: action=pay pays, action=abort cancels; payment names the open payment.
        backend.route("GET", "/gs/payment/complete", request -> {
            synchronized (gs) {
                return completePayment(backend, gs, request.param("payment"), request.param("action"));
            }
        });

        // GSModuleTypeApi: GET /gsSettings/config?c=<club id>: the identity provider of the club's GS logins
        // (the provider of type "gs" in providers.json).
        backend.route("GET", "/gsSettings/config", request -> {
            JSONObject club = backend.find("club", "clubs", "id", request.param("c"));
            JSONObject provider = backend.find("providers", "providers", "type", "gs");
            if (club == null || provider == null) {
                return Backend.Reply.error(404, "CLUB_NOT_FOUND", "No GS settings for club " + request.param("c"));
            }
            return Backend.Reply.json(200, new JSONObject().put("data",
                    new JSONObject().put("identityProviderId", provider.getInt("id"))));
        });

        // GetShareUrl: GET /Gladstone/createDeepLink/?moduleId&typeId(1 activity, 2 class)&sessionId|activityId:
        // a link that opens the module (kept as a tag of modules.json).
        backend.route("GET", "/Gladstone/createDeepLink/", request -> {
            JSONObject module = backend.find("modules", "modules", "id", request.param("moduleId"));
            String type = request.param("typeId");
            String item = "2".equals(type) ? request.param("sessionId") : "1".equals(type) ? request.param("activityId") : null;
            if (module == null || item == null || item.isEmpty()) {
                return Backend.Reply.error(400, "BAD_LINK_REQUEST", "A known moduleId, typeId and item id are required");
            }
            String link = "{host}/link/" + module.getLong("id") + "/" + type + "/" + item;
            JSONArray tags = backend.seed("modules").getJSONArray("tags");
            synchronized (tags) {
                if (backend.find("modules", "tags", "deepLinkUrl", link) == null) {
                    tags.put(new JSONObject().put("id", tags.length() + 1).put("moduleId", module.getLong("id"))
                            .put("deepLinkUrl", link).put("typeId", type).put("itemId", item));
                }
            }
            return Backend.Reply.json(200, new JSONObject().put("url", link.replace("{host}", backend.url())));
        });
    }

    /* Calls */

    private interface ApiHandler {
        Backend.Reply handle(Backend.Request request) throws Exception;
    }

    /** A GET route of the GS API: the API key is checked and a rejected token is answered. */
    private static void api(final Backend backend, String path, final ApiHandler handler) {
        backend.route("GET", path, request -> guarded(backend, request, () -> handler.handle(request)));
    }

    private interface Call {
        Backend.Reply run() throws Exception;
    }

    private static Backend.Reply guarded(Backend backend, Backend.Request request, Call call) throws Exception {
        if (!validKey(backend, request.header("AuthenticationKey"))) {
            return Backend.Reply.json(401, error("INVALID_API_KEY", "Access denied", "The API key is not valid.").body);
        }
        try {
            return call.run();
        } catch (TokenRejected e) {
            return error("TOKEN_EXPIRED", "Session expired", "Your session has expired. Please try again.").toReply();
        } catch (NotLoggedIn e) {
            return invalidLogin();
        }
    }

    private static final class NotLoggedIn extends Exception {
    }

    /** The member of the call: by its Bearer token, else by its user and pw headers; null for none. */
    private static JSONObject member(Backend backend, Backend.Request request) throws Exception {
        String auth = request.header("Authorisation");
        if (auth != null && auth.startsWith("Bearer ")) {
            String token = auth.substring(7).trim();
            JSONObject payload = Crypto.verifyJwt(token);
            if (payload == null || backend.find("users", "gsTokens", "token", token) == null) {
                throw new TokenRejected();
            }
            return backend.find("users", "gsMembers", "memberId", payload.getString("sub"));
        }
        if (request.header("user") != null) {
            JSONObject member = memberWith(backend, request.header("user"), request.header("pw"));
            if (member == null) {
                throw new NotLoggedIn();
            }
            return member;
        }
        return null;
    }

    private static JSONObject requireMember(Backend backend, Backend.Request request) throws Exception {
        JSONObject member = member(backend, request);
        if (member == null) {
            throw new NotLoggedIn();
        }
        return member;
    }

    private static JSONObject memberWith(Backend backend, String user, String pw) throws Exception {
        JSONObject member = backend.find("users", "gsMembers", "username", user);
        return member != null && member.getString("password").equals(pw) ? member : null;
    }

    /** A JWT for the member (sub, exp after gs.json's tokenLifetime seconds), kept in gsTokens. */
    private static String issueToken(Backend backend, JSONObject gs, JSONObject member) throws Exception {
        long exp = Crypto.nowSeconds() + gs.getLong("tokenLifetime");
        String token = Crypto.jwt(new JSONObject().put("sub", member.getString("memberId")).put("exp", exp)
                .put("jti", Crypto.randomToken(8)).put("scope", "gs"));
        JSONArray tokens = backend.seed("users").getJSONArray("gsTokens");
        synchronized (tokens) {
            tokens.put(new JSONObject().put("token", token).put("memberId", member.getString("memberId")).put("exp", exp));
        }
        return token;
    }

    /* Sessions and bookings */

    /** The session's start (epoch seconds): its "day" from today at its "time" in the site's zone. */
    static long start(JSONObject gs, JSONObject session) throws Exception {
        ZoneId zone = ZoneId.of(site(gs, session).getString("timeZone"));
        return LocalDate.now(zone).plusDays(session.getInt("day")).atTime(LocalTime.parse(session.getString("time")))
                .atZone(zone).toEpochSecond();
    }

    private static JSONObject site(JSONObject gs, JSONObject session) throws Exception {
        return byId(gs.getJSONArray("sites"), session.getString("siteId"));
    }

    private static JSONObject byId(JSONArray list, String id) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static java.util.List<JSONObject> sorted(JSONObject gs) throws Exception {
        java.util.List<JSONObject> sessions = new java.util.ArrayList<>();
        for (int i = 0; i < gs.getJSONArray("sessions").length(); i++) {
            sessions.add(gs.getJSONArray("sessions").getJSONObject(i));
        }
        java.util.Map<JSONObject, Long> starts = new java.util.HashMap<>();
        for (JSONObject session : sessions) {
            starts.put(session, start(gs, session));
        }
        sessions.sort((a, b) -> Long.compare(starts.get(a), starts.get(b)));
        return sessions;
    }

    /** The session's bookings of a status, in the order they were made. */
    private static java.util.List<JSONObject> bookings(JSONObject gs, JSONObject session, String status) throws Exception {
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        JSONArray bookings = gs.getJSONArray("bookings");
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject booking = bookings.getJSONObject(i);
            if (booking.getString("sessionId").equals(session.getString("id")) && booking.getString("status").equals(status)) {
                list.add(booking);
            }
        }
        list.sort((a, b) -> Long.compare(a.optLong("bookedAt"), b.optLong("bookedAt")));
        return list;
    }

    private static int freePlaces(JSONObject gs, JSONObject session) throws Exception {
        int taken = 0;
        for (JSONObject booking : bookings(gs, session, "Booked")) {
            taken += booking.getInt("partySize");
        }
        return Math.max(0, session.getInt("capacity") - taken);
    }

    /** The member's booking of the session (booked or waiting); null when none. */
    private static JSONObject booking(JSONObject gs, JSONObject session, String memberId) throws Exception {
        for (String status : new String[]{"Booked", "BookedOnWaitingList"}) {
            for (JSONObject booking : bookings(gs, session, status)) {
                if (booking.getString("memberId").equals(memberId)) {
                    return booking;
                }
            }
        }
        return null;
    }

    private static JSONObject account(JSONObject gs, String memberId) throws Exception {
        JSONArray accounts = gs.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("memberId").equals(memberId)) {
                return accounts.getJSONObject(i);
            }
        }
        JSONObject account = new JSONObject().put("memberId", memberId).put("cashless", 0.0).put("points", 0);
        accounts.put(account);
        return account;
    }

    /**
     * The session document GSScheduleItem reads; with the member's booking, what the member may
     * do and, for a priced class not yet paid, what points and credit the member can spend on it.
     */
    private static JSONObject session(JSONObject gs, JSONObject session, JSONObject member) throws Exception {
        long start = start(gs, session);
        JSONObject site = site(gs, session);
        boolean waitList = session.optBoolean("waitList");
        int free = freePlaces(gs, session);
        double price = session.getDouble("price");
        JSONObject doc = new JSONObject().put("id", session.getString("id")).put("categoryType", 1)
                .put("title", session.getString("title")).put("description", session.optString("description"))
                .put("resourceName", session.optString("resourceName")).put("reservationId", session.optString("reservationId", null))
                .put("type", byId(gs.getJSONArray("types"), session.getString("typeId")))
                .put("site", site).put("startTime", start).put("endTime", start + session.getLong("duration"))
                .put("duration", session.getLong("duration")).put("price", price).put("currency", gs.getString("currency"))
                .put("priceDescription", session.optString("priceDescription", null))
                .put("slotsTotal", session.getInt("capacity")).put("slotsAvailable", free)
                .put("waitListCount", waitList ? bookings(gs, session, "BookedOnWaitingList").size() : -1)
                .put("addonOptions", session.optJSONArray("addons") != null ? session.getJSONArray("addons") : new JSONArray());
        boolean future = start > Crypto.nowSeconds();
        JSONObject booking = member == null ? null : booking(gs, session, member.getString("memberId"));
        boolean unpaid = false;
        if (booking != null) {
            doc.put("bookingRef", booking.getInt("bookingRef"));
            if (booking.getString("status").equals("BookedOnWaitingList")) {
                int position = bookings(gs, session, "BookedOnWaitingList").indexOf(booking) + 1;
                doc.put("bookingStatus", "BOOKED_WAITLIST").put("waitListPos", position)
                        .put("statusDesc", "You are number " + position + " on the waiting list.");
            } else if (booking.optBoolean("paid") || booking.getDouble("amount") == 0) {
                doc.put("bookingStatus", "BOOKED_PAID").put("statusDesc", "You are booked. See you there!");
            } else {
                unpaid = true;
                doc.put("bookingStatus", "BOOKED_UNPAID").put("statusDesc",
                        String.format(java.util.Locale.US, "Please pay %.2f %s to keep your place.", booking.getDouble("amount"), gs.getString("currency")));
            }
        }
        doc.put("showBook", future && booking == null && (free > 0 || waitList));
        doc.put("showPay", future && unpaid);
        doc.put("showCancel", future && booking != null);
        if (member != null && price > 0 && (booking == null || unpaid)) {
            doc.put("payOption", payOption(gs, member, booking != null ? booking.getDouble("amount") : price));
        }
        return doc;
    }

    /** What points and cashless credit the member can spend on an amount (GSPayOption). */
    private static JSONObject payOption(JSONObject gs, JSONObject member, double amount) throws Exception {
        JSONObject account = account(gs, member.getString("memberId"));
        double pointValue = gs.getDouble("pointValue");
        return new JSONObject().put("totalPoints", account.getInt("points"))
                .put("spendablePoints", Math.min(account.getInt("points"), (int) Math.floor(amount / pointValue + 1e-9)))
                .put("pointValue", pointValue).put("cashlessBalance", account.getDouble("cashless"))
                .put("spendableCashlessValue", Math.min(account.getDouble("cashless"), amount));
    }

    /** Books the member (when included) and the add-ons: a place, the waiting list, or an error. */
    private static Backend.Reply book(JSONObject gs, JSONObject member, String sessionId, boolean includeMe, JSONArray addons) throws Exception {
        synchronized (gs) {
            JSONObject session = byId(gs.getJSONArray("sessions"), String.valueOf(sessionId));
            if (session == null) {
                return error("NOT_FOUND", "Booking failed", "This class is not on the timetable.").toReply();
            }
            if (start(gs, session) <= Crypto.nowSeconds()) {
                return error("SESSION_STARTED", "Booking failed", "The class has already started.").toReply();
            }
            if (booking(gs, session, member.getString("memberId")) != null) {
                return error("ALREADY_BOOKED", "Already booked", "You have already booked this class.").toReply();
            }
            int party = includeMe ? 1 : 0;
            double amount = includeMe ? session.getDouble("price") : 0;
            JSONArray offered = session.optJSONArray("addons") != null ? session.getJSONArray("addons") : new JSONArray();
            for (int i = 0; i < addons.length(); i++) {
                JSONObject addon = byId(offered, addons.getJSONObject(i).optString("id"));
                int count = addons.getJSONObject(i).optInt("count");
                if (addon == null || count < 0) {
                    return error("UNKNOWN_ADDON", "Booking failed", "This class does not offer that add-on.").toReply();
                }
                party += count;
                amount += addon.getDouble("cost") * count;
            }
            if (party < 1) {
                return error("NO_PLACES", "Booking failed", "Please choose at least one place.").toReply();
            }
            String status;
            if (freePlaces(gs, session) >= party) {
                status = "Booked";
            } else if (session.optBoolean("waitList") && party == 1) {
                status = "BookedOnWaitingList";
            } else {
                return error("CLASS_FULL", "Fully booked", "There are not enough places left in this class.").toReply();
            }
            int bookingRef = gs.getInt("nextBookingRef");
            gs.put("nextBookingRef", bookingRef + 1);
            gs.getJSONArray("bookings").put(new JSONObject().put("bookingRef", bookingRef)
                    .put("memberId", member.getString("memberId")).put("sessionId", session.getString("id"))
                    .put("status", status).put("includeMe", includeMe).put("addons", addons).put("partySize", party)
                    .put("amount", round(amount)).put("paid", false).put("bookedAt", System.currentTimeMillis()));
            return ok("BOOKING_SUCCESS").put("bookingRef", bookingRef).put("status", status)
                    .put("paymentRequired", status.equals("Booked") && amount > 0).toReply();
        }
    }

    /** Gives free places to the waiting list in order, as far as each party fits. */
    private static void promoteWaitingList(JSONObject gs, JSONObject session) throws Exception {
        for (JSONObject waiting : bookings(gs, session, "BookedOnWaitingList")) {
            if (freePlaces(gs, session) >= waiting.getInt("partySize")) {
                waiting.put("status", "Booked");
            }
        }
    }

    /* Activities */

    private static ZoneId zone(JSONObject gs, JSONObject activity) throws Exception {
        return ZoneId.of(byId(gs.getJSONArray("sites"), activity.getString("siteId")).getString("timeZone"));
    }

    /** The starts (epoch seconds) of the activity's slots: its times on each bookable day from today. */
    private static java.util.List<Long> slotStarts(JSONObject gs, JSONObject activity) throws Exception {
        ZoneId zone = zone(gs, activity);
        LocalDate today = LocalDate.now(zone);
        JSONArray times = activity.getJSONArray("times");
        java.util.List<Long> starts = new java.util.ArrayList<>();
        for (int day = 0; day < activity.getInt("bookableDays"); day++) {
            for (int i = 0; i < times.length(); i++) {
                starts.add(today.plusDays(day).atTime(LocalTime.parse(times.getString(i))).atZone(zone).toEpochSecond());
            }
        }
        return starts;
    }

    /** The price of a slot: the peak price from the activity's peakFrom time of day on. */
    private static double price(JSONObject gs, JSONObject activity, long start) throws Exception {
        if (activity.has("peakFrom")) {
            LocalTime time = java.time.Instant.ofEpochSecond(start).atZone(zone(gs, activity)).toLocalTime();
            if (!time.isBefore(LocalTime.parse(activity.getString("peakFrom")))) {
                return activity.getDouble("peakPrice");
            }
        }
        return activity.getDouble("price");
    }

    /** The error document when no such slot is offered; null when it is. */
    private static Json slotProblem(JSONObject gs, JSONObject activity, String itemId, long start, String title) throws Exception {
        JSONObject item = activity == null || itemId == null ? null : byId(activity.getJSONArray("bookableItems"), itemId);
        if (item == null || !item.has("capacity")) {
            return error("NOT_FOUND", title, "This activity is no longer offered.");
        }
        if (!slotStarts(gs, activity).contains(start)) {
            return error("NO_SUCH_SLOT", title, "This time cannot be booked.");
        }
        return null;
    }

    /** A booking's start: its startTime, or for a seed booking its "day" from today at its "time". */
    private static long activityBookingStart(JSONObject gs, JSONObject booking) throws Exception {
        if (booking.has("startTime")) {
            return booking.getLong("startTime");
        }
        JSONObject activity = byId(gs.getJSONArray("activities"), booking.getString("activityId"));
        ZoneId zone = zone(gs, activity);
        return LocalDate.now(zone).plusDays(booking.getInt("day")).atTime(LocalTime.parse(booking.getString("time")))
                .atZone(zone).toEpochSecond();
    }

    /** The booked spaces of a slot. */
    private static java.util.List<JSONObject> slotBookings(JSONObject gs, JSONObject activity, String itemId, long start) throws Exception {
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        JSONArray bookings = gs.getJSONArray("activityBookings");
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject booking = bookings.getJSONObject(i);
            if (booking.getString("activityId").equals(activity.getString("id")) && booking.getString("bookableItemId").equals(itemId)
                    && booking.getString("status").equals("Booked") && activityBookingStart(gs, booking) == start) {
                list.add(booking);
            }
        }
        return list;
    }

    private static JSONObject bookableItem(JSONObject item) throws Exception {
        return new JSONObject().put("id", item.getString("id")).put("name", item.getString("name"))
                .put("singleDay", item.optBoolean("singleDay"));
    }

    /** A slot of the availability answer (GSSlot): its state for the member and the spaces left. */
    private static JSONObject slot(JSONObject gs, JSONObject activity, JSONObject item, long start, JSONObject member) throws Exception {
        java.util.List<JSONObject> taken = slotBookings(gs, activity, item.getString("id"), start);
        int spaces = Math.max(0, item.getInt("capacity") - taken.size());
        boolean mine = false;
        for (JSONObject booking : taken) {
            mine |= member != null && booking.getString("memberId").equals(member.getString("memberId"));
        }
        String status = start <= Crypto.nowSeconds() ? "UNAVAILABLE" : mine ? "BOOKED_BY_ME" : spaces == 0 ? "FULL" : "AVAILABLE";
        return new JSONObject().put("startTime", start).put("endTime", start + activity.getLong("slotDuration"))
                .put("price", price(gs, activity, start)).put("status", status).put("spaces", spaces);
    }

    /** The activity document GSScheduleItem reads (categoryType 2); with its bookable items when asked. */
    private static JSONObject activity(JSONObject gs, JSONObject activity, boolean withItems) throws Exception {
        JSONObject doc = new JSONObject().put("id", activity.getString("id")).put("activityId", activity.getString("id"))
                .put("categoryType", 2).put("title", activity.getString("title"))
                .put("description", activity.optString("description"))
                .put("site", byId(gs.getJSONArray("sites"), activity.getString("siteId")))
                .put("type", byId(gs.getJSONArray("types"), activity.getString("typeId")))
                .put("duration", activity.getLong("slotDuration")).put("price", activity.getDouble("price"))
                .put("currency", gs.getString("currency")).put("priceDescription", activity.optString("priceDescription", null))
                .put("allowMultiDayView", activity.optBoolean("allowMultiDayView")).put("showBook", true);
        if (withItems) {
            JSONArray items = new JSONArray();
            for (int i = 0; i < activity.getJSONArray("bookableItems").length(); i++) {
                items.put(bookableItem(activity.getJSONArray("bookableItems").getJSONObject(i)));
            }
            doc.put("bookableItems", items);
        }
        return doc;
    }

    /** A booked slot as the booking list shows it: the activity at the slot's time, with the booking. */
    private static JSONObject activityBooking(JSONObject gs, JSONObject booking, JSONObject member) throws Exception {
        JSONObject activity = byId(gs.getJSONArray("activities"), booking.getString("activityId"));
        JSONObject item = byId(activity.getJSONArray("bookableItems"), booking.getString("bookableItemId"));
        long start = activityBookingStart(gs, booking);
        double amount = booking.getDouble("amount");
        boolean unpaid = !booking.optBoolean("paid") && amount > 0;
        boolean future = start > Crypto.nowSeconds();
        JSONObject doc = activity(gs, activity, false).put("resourceName", item.getString("name"))
                .put("bookableItems", new JSONArray().put(bookableItem(item)))
                .put("startTime", start).put("endTime", start + activity.getLong("slotDuration")).put("price", amount)
                .put("bookingRef", booking.getInt("bookingRef")).put("showBook", false)
                .put("showPay", future && unpaid).put("showCancel", false);
        if (unpaid) {
            doc.put("bookingStatus", "BOOKED_UNPAID").put("statusDesc",
                    String.format(java.util.Locale.US, "Please pay %.2f %s to keep your place.", amount, gs.getString("currency")));
            doc.put("payOption", payOption(gs, member, amount));
        } else {
            doc.put("bookingStatus", "BOOKED_PAID").put("statusDesc", "You are booked. See you there!");
        }
        return doc;
    }

    private static void addOnce(JSONArray list, JSONObject item) throws Exception {
        if (byId(list, item.getString("id")) == null) {
            list.put(item);
        }
    }

    /* The payment page */

    private static Backend.Reply openPayment(Backend backend, JSONObject gs, JSONObject member, Backend.Request request) throws Exception {
        String memberId = member.getString("memberId");
        JSONObject account = account(gs, memberId);
        double cashless = parse(request.param("useCashless"));
        int points = (int) parse(request.param("usePoints"));
        JSONObject payment = new JSONObject().put("id", Crypto.randomToken(16)).put("memberId", memberId);
        String what;
        double amount;
        if (request.param("topUpId") != null) {
            JSONObject topUp = byId(gs.getJSONArray("topUps"), request.param("topUpId"));
            if (topUp == null || cashless > 0 || points > 0) {
                return paymentResult("FAILED", "Payment failed", "This top-up is not on offer.");
            }
            payment.put("topUpId", topUp.getString("id"));
            what = topUp.getString("name");
            amount = topUp.getDouble("price");
        } else {
            JSONObject booking = bookingByRef(gs, (int) parse(request.param("bookingRef")));
            if (booking == null || !booking.getString("memberId").equals(memberId) || !booking.getString("status").equals("Booked")
                    || booking.optBoolean("paid")) {
                return paymentResult("FAILED", "Payment failed", "There is nothing to pay for this booking.");
            }
            amount = booking.getDouble("amount");
            double pointsWorth = points * gs.getDouble("pointValue");
            if (points < 0 || points > account.getInt("points") || pointsWorth > amount + 1e-9
                    || cashless < 0 || cashless > account.getDouble("cashless") + 1e-9 || pointsWorth + cashless > amount + 1e-9) {
                return paymentResult("FAILED", "Payment failed", "You do not have that many points or that much credit.");
            }
            payment.put("bookingRef", booking.getInt("bookingRef")).put("points", points).put("cashless", cashless);
            what = booking.has("sessionId") ? byId(gs.getJSONArray("sessions"), booking.getString("sessionId")).getString("title")
                    : byId(gs.getJSONArray("activities"), booking.getString("activityId")).getString("title");
            amount = round(amount - pointsWorth - cashless);
        }
        payment.put("card", amount);
        gs.getJSONArray("payments").put(payment);
        String link = backend.url() + "/gs/payment/complete?payment=" + payment.getString("id") + "&action=";
        String due = String.format(java.util.Locale.US, "%.2f %s", amount, gs.getString("currency"));
        return new Backend.Reply(200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>Payment</title></head><body><h1>Payment</h1><p>" + what + "</p><p>To pay by card: " + due + "</p>"
                + "<p><a id=\"pay\" href=\"" + link + "pay\">Pay " + due + "</a></p>"
                + "<p><a id=\"cancel\" href=\"" + link + "abort\">Cancel</a></p></body></html>");
    }

    private static Backend.Reply completePayment(Backend backend, JSONObject gs, String paymentId, String action) throws Exception {
        JSONArray payments = gs.getJSONArray("payments");
        JSONObject payment = null;
        for (int i = 0; i < payments.length(); i++) {
            if (payments.getJSONObject(i).getString("id").equals(paymentId)) {
                payment = payments.getJSONObject(i);
                payments.remove(i);
                break;
            }
        }
        if (payment == null) {
            return paymentResult("FAILED", "Payment failed", "This payment is no longer open.");
        }
        if (!"pay".equals(action)) {
            return paymentResult("ABORTED", "Payment cancelled", "Nothing was charged.");
        }
        JSONObject account = account(gs, payment.getString("memberId"));
        if (payment.has("topUpId")) {
            JSONObject topUp = byId(gs.getJSONArray("topUps"), payment.getString("topUpId"));
            account.put("cashless", round(account.getDouble("cashless") + topUp.getDouble("credit")));
            return paymentResult("SUCCESS", "Credit topped up", topUp.getString("name") + " was added to your cashless credit.");
        }
        JSONObject booking = bookingByRef(gs, payment.getInt("bookingRef"));
        int points = payment.getInt("points");
        double cashless = payment.getDouble("cashless");
        if (booking == null || booking.optBoolean("paid") || !booking.getString("status").equals("Booked")
                || points > account.getInt("points") || cashless > account.getDouble("cashless") + 1e-9) {
            return paymentResult("FAILED", "Payment failed", "The booking or your balance changed; nothing was charged.");
        }
        account.put("points", account.getInt("points") - points);
        account.put("cashless", round(account.getDouble("cashless") - cashless));
        booking.put("paid", true).put("paidPoints", points).put("paidCashless", cashless).put("paidCard", payment.getDouble("card"));
        return paymentResult("SUCCESS", "Payment received", "Your place is paid. See you there!");
    }

    /** The class or activity booking with that reference; null when none. */
    private static JSONObject bookingByRef(JSONObject gs, int bookingRef) throws Exception {
        for (String list : new String[]{"bookings", "activityBookings"}) {
            JSONArray bookings = gs.getJSONArray(list);
            for (int i = 0; i < bookings.length(); i++) {
                if (bookings.getJSONObject(i).getInt("bookingRef") == bookingRef) {
                    return bookings.getJSONObject(i);
                }
            }
        }
        return null;
    }

    /** The page that ends a payment: it hands its status, title and message to the app's NativeBridge. */
    private static Backend.Reply paymentResult(String status, String title, String message) {
        String args = JSONObject.quote(status) + ", " + JSONObject.quote(title) + ", " + JSONObject.quote(message);
        return new Backend.Reply(200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + message + "</p>"
                + "<script>NativeBridge.paymentResult(" + args + ");</script></body></html>");
    }

    private static double parse(String number) {
        try {
            return number == null ? 0 : Double.parseDouble(number);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    /* Answers */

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

    /** A JSON answer being built, sent with status 200. */
    private static final class Json {
        final JSONObject body;

        Json(JSONObject body) {
            this.body = body;
        }

        Json put(String key, Object value) throws Exception {
            body.put(key, value);
            return this;
        }

        Backend.Reply toReply() {
            return Backend.Reply.json(200, body);
        }
    }

    private static Json ok(String docType) throws Exception {
        return new Json(new JSONObject().put("apiVer", API_VER).put("responseDocType", docType));
    }

    private static Backend.Reply invalidLogin() throws Exception {
        return error("INVALID_LOGIN", "Login failed", "The username or password is wrong.").toReply();
    }

    /** The ERROR_RESPONSE document that GSBaseRequest and GSLogin read. */
    static Json error(String code, String title, String description) throws Exception {
        return new Json(new JSONObject().put("apiVer", API_VER).put("responseDocType", "ERROR_RESPONSE")
                .put("errorCode", code).put("errorTitle", title).put("errorDescription", description));
    }
}
