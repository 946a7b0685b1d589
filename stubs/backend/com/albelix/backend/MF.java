/*
 * Registers routes on the shared Backend that serve a class timetable and its bookings from the
 * seeded mf document. The SL private routes pass through privateRoute, which answers 403 when
 * SL.caller finds no credentials and otherwise runs the handler under the mf lock. The booking
 * routes take that lock themselves, so the lists are read and changed one request at a time. Login
 * stores a token with an expiry, which booking, cancelling and the payment page check through
 * memberOfToken. Free places and waiting-list numbers are recounted from the bookings list on each
 * call.
 */
package com.albelix.backend;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MF, the club's own class timetable and its booking system.
 *
 * The timetable is served by the SL private API (AWS SigV4 credentials issued by /cognito, as
 * SL.caller checks; else 403): the event types of a club (POST /sl/private/eventTypes, body
 * {"clubId"}) and one of them (GET /sl/private/eventTypes/{id}), answered as {"config": {baseUrl,
 * defaultCssUrl}, "data"}; the events of the MF class modules (POST /sl/private/events, body
 * {"filters": {"clubId"}}), the times of one event type (GET /sl/private/events?eventTypeId=...,
 * the query of the type's eventTypeUrl) and one event (GET /sl/private/events/{id}), answered as
 * {"result": [...], "meta": {"total"}} or {"data": event}. Events are dated relative to today in
 * their location's time zone. An event carries the caller's own booking (userStatus, the actions
 * allowed) when the booking system's member is linked to the caller's app installation: the
 * member's login synced its id with the installation's device (GSAddUserAccountApi: es.json
 * "endUserIdentities", uid = the device id of sl.json "installations").
 *
 * The booking system sits at the MF modules' baseUrl (/mf), in the BL protocol: POST /mf/auth
 * checks a member's e-mail and password and issues a token (stored in "tokens", with its
 * expiry) that /mf/book and /mf/cancel carry in the token header (401 without a valid one);
 * POST bodies are {"data": {...}} and a refused request answers {"Success": false, "ErrorCode",
 * "ErrorTitle", "ErrorDescription"}. Booking a priced event leaves it to be paid on the payment
 * page (GET /mf/payment?eventId&token, whose links end in /mf/payment/complete and whose last page
 * calls the app's NativeBridge.paymentResult(status, title, message)).
 *
 * On the active host: the share links of events (GET /event/createDeepLink?externalId=<event
 * id>&moduleId=<MF module>), which open their module as tags of modules.json.
 *
 * Seed and stored state: mf.json (members, locations, rooms, event types, types, events;
 * bookings, tokens and payments as they are made).
 */
final class MF {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final String BOOKED = "BOOKED";
    private static final String WAITING = "BOOKED_WAITLIST";
    private static final String CANCELLED = "CANCELLED";

    private MF() {
    }

    /** An SL private API handler: the request and the caller's issued credentials. */
    private interface PrivateHandler {
        Backend.Reply handle(Backend.Request request, JSONObject caller) throws Exception;
    }

    static void register(final Backend backend) {
        final JSONObject mf = backend.seed("mf");

        privateRoute(backend, mf, "POST", "/sl/private/eventTypes", (request, caller) -> {
            JSONObject body = request.json();
            Object club = body == null ? null : body.opt("clubId");
            JSONArray types = new JSONArray();
            for (JSONObject type : list(mf, "eventTypes")) {
                if (club == null || String.valueOf(club).equals(type.getString("clubId"))) {
                    types.put(eventType(backend, type));
                }
            }
            return Backend.Reply.json(200, new JSONObject().put("config", contentConfig(backend)).put("data", types));
        });

        privateRoute(backend, mf, "GET", "/sl/private/eventTypes/{id}", (request, caller) -> {
            JSONObject type = find(mf, "eventTypes", "id", request.path("id"));
            if (type == null) {
                return slError(404, "EVENT_TYPE_NOT_FOUND", "Not found", "No event type " + request.path("id") + ".");
            }
            return Backend.Reply.json(200, new JSONObject().put("config", contentConfig(backend))
                    .put("data", eventType(backend, type)));
        });

        privateRoute(backend, mf, "POST", "/sl/private/events", (request, caller) -> {
            JSONObject body = request.json();
            JSONObject filters = body == null ? null : body.optJSONObject("filters");
            String club = filters != null && filters.has("clubId") ? String.valueOf(filters.get("clubId")) : null;
            List<JSONObject> events = new ArrayList<>();
            for (JSONObject event : upcoming(mf)) {
                if (club == null || club.equals(find(mf, "locations", "locationId", event.getString("locationId")).getString("clubId"))) {
                    events.add(event);
                }
            }
            return eventList(backend, mf, caller, events);
        });

        privateRoute(backend, mf, "GET", "/sl/private/events", (request, caller) -> {
            String eventType = request.param("eventTypeId");
            if (eventType == null || find(mf, "eventTypes", "id", eventType) == null) {
                return slError(400, "UNKNOWN_EVENT_TYPE", "Bad request", "A known eventTypeId is required.");
            }
            List<JSONObject> events = new ArrayList<>();
            for (JSONObject event : upcoming(mf)) {
                if (eventType.equals(find(mf, "types", "id", event.getString("typeId")).optString("eventTypeId"))) {
                    events.add(event);
                }
            }
            return eventList(backend, mf, caller, events);
        });

        privateRoute(backend, mf, "GET", "/sl/private/events/{id}", (request, caller) -> {
            JSONObject event = find(mf, "events", "id", request.path("id"));
            if (event == null) {
                return slError(404, "EVENT_NOT_FOUND", "Not found", "No event " + request.path("id") + ".");
            }
            return Backend.Reply.json(200, new JSONObject().put("data",
                    event(backend, mf, event, linkedMember(backend, mf, caller))));
        });

        backend.route("POST", "/mf/auth", request -> {
            synchronized (mf) {
                JSONObject data = data(request);
                JSONObject member = find(mf, "members", "email", data.optString("email").toLowerCase());
                if (member == null || !member.getString("password").equals(data.optString("password"))) {
                    return Backend.Reply.json(200, failure("INVALID_LOGIN", "Login failed",
                            "The e-mail address or the password is wrong."));
                }
                String token = Crypto.randomToken(32);
                mf.getJSONArray("tokens").put(new JSONObject().put("token", token)
                        .put("memberId", member.getString("memberId"))
                        .put("exp", Crypto.nowSeconds() + mf.getLong("tokenLifetimeSeconds")));
                return Backend.Reply.json(200, new JSONObject().put("Success", true)
                        .put("User", user(member, token)).put("Config", mf.getJSONObject("config")));
            }
        });

        backend.route("POST", "/mf/book", request -> {
            synchronized (mf) {
                String memberId = memberOfToken(mf, request.header("token"));
                if (memberId == null) {
                    return refusedToken();
                }
                JSONObject event = find(mf, "events", "id", data(request).optString("EventId"));
                if (event == null) {
                    return Backend.Reply.json(200, failure("EVENT_NOT_FOUND", "Class not found", "This class is not on the timetable."));
                }
                String name = type(mf, event).getString("name");
                if (event.getString("status").equals(CANCELLED)) {
                    return Backend.Reply.json(200, failure("EVENT_CANCELLED", "Class cancelled", name + " does not take place."));
                }
                if (isPast(mf, event)) {
                    return Backend.Reply.json(200, failure("EVENT_STARTED", "Too late", "This class has already started."));
                }
                if (bookingOf(mf, event, memberId) != null) {
                    return Backend.Reply.json(200, failure("ALREADY_BOOKED", "Already booked", "You have already booked " + name + "."));
                }
                String status;
                if (free(mf, event) > 0) {
                    status = BOOKED;
                } else if (event.getBoolean("waitingList")) {
                    status = WAITING;
                } else {
                    return Backend.Reply.json(200, failure("EVENT_FULL", "Class full", "There are no places left in " + name + "."));
                }
                boolean payment = status.equals(BOOKED) && event.getDouble("price") > 0;
                String bookingId = "MB-" + Crypto.randomText("0123456789", 8);
                mf.getJSONArray("bookings").put(new JSONObject().put("bookingId", bookingId)
                        .put("eventId", event.getString("id")).put("memberId", memberId).put("status", status)
                        .put("paid", !payment));
                JSONObject reply = new JSONObject().put("Success", true).put("BookingId", bookingId)
                        .put("Status", status.equals(BOOKED) ? "Booked" : "BookedOnWaitingList").put("PaymentRequired", payment);
                if (status.equals(WAITING)) {
                    reply.put("statusTitle", "On the waiting list").put("statusMsg", "The class is full: you are number "
                            + waitingPosition(mf, event, memberId) + " on the waiting list for " + name + ".");
                } else if (payment) {
                    reply.put("statusTitle", "Reserved").put("statusMsg", "Your place in " + name + " is kept until you pay.");
                } else {
                    reply.put("statusTitle", "Booked").put("statusMsg", "You are booked on " + name + ".");
                }
                return Backend.Reply.json(200, reply);
            }
        });

        backend.route("POST", "/mf/cancel", request -> {
            synchronized (mf) {
                String memberId = memberOfToken(mf, request.header("token"));
                if (memberId == null) {
                    return refusedToken();
                }
                JSONObject event = find(mf, "events", "id", data(request).optString("EventId"));
                JSONObject booking = event == null ? null : bookingOf(mf, event, memberId);
                if (booking == null) {
                    return Backend.Reply.json(200, failure("BOOKING_NOT_FOUND", "Booking not found", "You have no booking for this class."));
                }
                if (isPast(mf, event)) {
                    return Backend.Reply.json(200, failure("EVENT_STARTED", "Too late", "This class has already started."));
                }
                boolean hadPlace = booking.getString("status").equals(BOOKED);
                booking.put("status", CANCELLED);
                if (hadPlace) {
                    promoteFirstWaiting(mf, event);
                }
                return Backend.Reply.json(200, new JSONObject().put("Success", true).put("statusTitle", "Booking cancelled")
                        .put("statusMsg", "Your booking for " + type(mf, event).getString("name") + " is cancelled."));
            }
        });

        backend.route("GET", "/mf/payment", request -> {
            synchronized (mf) {
                String memberId = memberOfToken(mf, request.param("token"));
                if (memberId == null) {
                    return paymentResult("FAILED", "Payment failed", "You are not logged in.");
                }
                JSONObject event = find(mf, "events", "id", request.param("eventId"));
                JSONObject booking = event == null ? null : bookingOf(mf, event, memberId);
                if (booking == null || booking.getBoolean("paid")) {
                    return paymentResult("FAILED", "Payment failed", "There is nothing to pay for this class.");
                }
                JSONObject payment = new JSONObject().put("id", Crypto.randomToken(16))
                        .put("bookingId", booking.getString("bookingId")).put("amount", event.getDouble("price"));
                mf.getJSONArray("payments").put(payment);
                String link = backend.url() + "/mf/payment/complete?payment=" + payment.getString("id") + "&amp;action=";
                return page("Pay for " + type(mf, event).getString("name"), "<p>Amount due: "
                        + String.format(java.util.Locale.US, "%.2f %s", event.getDouble("price"), mf.getString("currency"))
                        + "</p><p><a id=\"pay\" href=\"" + link + "pay\">Pay now</a></p>"
                        + "<p><a id=\"cancel\" href=\"" + link + "abort\">Cancel</a></p>");
            }
        });

        backend.route("GET", "/mf/payment/complete", request -> {
            synchronized (mf) {
                JSONObject payment = find(mf, "payments", "id", request.param("payment"));
                if (payment == null || payment.has("result")) {
                    return paymentResult("FAILED", "Payment failed", "This payment is not open.");
                }
                if (!"pay".equals(request.param("action"))) {
                    payment.put("result", "ABORTED");
                    return paymentResult("ABORTED", "Payment cancelled", "You cancelled the payment. Your place is kept; you can pay later.");
                }
                payment.put("result", "SUCCESS");
                find(mf, "bookings", "bookingId", payment.getString("bookingId")).put("paid", true);
                return paymentResult("SUCCESS", "Paid", "Your payment was received. You are booked.");
            }
        });

        // GetShareUrl("/event/createDeepLink"): a link to the event that opens its MF class module.
        backend.route("GET", "/event/createDeepLink", request -> {
            JSONObject module = backend.find("modules", "modules", "id", request.param("moduleId"));
            String eventId = request.param("externalId");
            synchronized (mf) {
                if (module == null || module.optInt("type") != 25 || find(mf, "events", "id", eventId) == null) {
                    return Backend.Reply.error(400, "BAD_LINK_REQUEST", "A known MF class moduleId and event externalId are required");
                }
            }
            String link = "{host}/link/" + module.getLong("id") + "/event/" + eventId;
            JSONArray tags = backend.seed("modules").getJSONArray("tags");
            synchronized (tags) {
                if (backend.find("modules", "tags", "deepLinkUrl", link) == null) {
                    tags.put(new JSONObject().put("id", tags.length() + 1).put("moduleId", module.getLong("id"))
                            .put("deepLinkUrl", link).put("typeId", "event").put("itemId", eventId));
                }
            }
            return Backend.Reply.json(200, new JSONObject().put("url", link.replace("{host}", backend.url())));
        });
    }

    private static void privateRoute(final Backend backend, final JSONObject mf, String method, String path,
                                     final PrivateHandler handler) {
        backend.route(method, path, request -> {
            JSONObject caller = SL.caller(backend, request);
            if (caller == null) {
                return Backend.Reply.json(403, new JSONObject().put("message", "Forbidden"));
            }
            synchronized (mf) {
                return handler.handle(request, caller);
            }
        });
    }

    /* The timetable */

    private static Backend.Reply eventList(Backend backend, JSONObject mf, JSONObject caller, List<JSONObject> events) throws Exception {
        String memberId = linkedMember(backend, mf, caller);
        JSONArray result = new JSONArray();
        for (JSONObject event : events) {
            result.put(event(backend, mf, event, memberId));
        }
        return Backend.Reply.json(200, new JSONObject().put("result", result)
                .put("meta", new JSONObject().put("total", result.length())));
    }

    /** The event document that MFScheduleItem reads, with the member's booking when one is given. */
    private static JSONObject event(Backend backend, JSONObject mf, JSONObject event, String memberId) throws Exception {
        JSONObject type = type(mf, event);
        JSONObject booking = memberId == null ? null : lastBookingOf(mf, event, memberId);
        int free = free(mf, event);
        int waiting = waiting(mf, event);
        String status = event.getString("status");
        boolean open = !status.equals(CANCELLED) && !isPast(mf, event);

        String userStatus;
        String userStatusMsg;
        JSONArray actions = new JSONArray();
        if (memberId == null) {
            userStatus = "NONE";
            userStatusMsg = "Log in to book.";
        } else if (booking == null) {
            userStatus = "UNBOOKED";
            userStatusMsg = free > 0 ? "Places are free." : "The class is full.";
        } else {
            userStatus = booking.getString("status");
            userStatusMsg = userStatus.equals(BOOKED) ? (booking.getBoolean("paid") ? "You have a place in this class."
                    : "Your place is kept until you pay.")
                    : userStatus.equals(WAITING) ? "You are number " + waitingPosition(mf, event, memberId) + " on the waiting list."
                    : "You cancelled your booking.";
        }
        if (open && booking != null && !userStatus.equals(CANCELLED)) {
            if (!booking.getBoolean("paid")) {
                actions.put("PAY");
            }
            actions.put("CANCEL");
        } else if (open && (free > 0 || event.getBoolean("waitingList"))) {
            actions.put("BOOK");
        }

        JSONObject statusObject = new JSONObject().put("id", status)
                .put("name", status.equals(CANCELLED) ? "Cancelled" : status.equals("CHANGED") ? "Changed" : "Scheduled");
        if (event.has("statusMsg")) {
            statusObject.put("msg", event.getString("statusMsg"));
        }
        return new JSONObject()
                .put("id", event.getString("id"))
                .put("start", start(mf, event).format(ISO))
                .put("durationMinutes", event.getInt("durationMinutes"))
                .put("maximumAttendeeCapacity", event.getInt("capacity"))
                .put("remainingAttendeeCount", free)
                .put("attendeeCount", event.getInt("capacity") - free)
                .put("location", find(mf, "locations", "locationId", event.getString("locationId")))
                .put("subLocation", find(mf, "rooms", "locationId", event.getString("roomId")))
                .put("typeDetail", new JSONObject().put("id", type.getString("id")).put("name", type.getString("name"))
                        .put("imageUrl", "").put("description", type.getString("description"))
                        .put("isShowFavourite", type.getBoolean("isShowFavourite")))
                .put("type", new JSONObject().put("id", type.getString("id")).put("name", type.getString("name"))
                        .put("categories", new JSONArray().put(new JSONObject().put("name", type.getString("category")))))
                .put("leader", new JSONObject().put("name", event.getString("leader")))
                .put("level", new JSONObject().put("name", event.getString("level")))
                .put("reservation", new JSONObject().put("enabled", true).put("availability", new JSONObject()
                        .put("available", free).put("capacity", event.getInt("capacity"))
                        .put("attendees", event.getInt("capacity") - free).put("waitlist", waiting)))
                .put("status", statusObject)
                .put("userStatus", userStatus)
                .put("userStatusMsg", userStatusMsg)
                .put("offers", new JSONArray().put(new JSONObject().put("price", event.getDouble("price"))
                        .put("currency", mf.getString("currency"))))
                .put("allowedActions", actions);
    }

    private static JSONObject eventType(Backend backend, JSONObject type) throws Exception {
        return backend.expand(new JSONObject(type.toString()).put("eventTypeUrl",
                "{host}/sl/private/events?eventTypeId=" + type.getString("id")));
    }

    private static JSONObject contentConfig(Backend backend) throws Exception {
        return backend.expand(new JSONObject().put("baseUrl", "{host}").put("defaultCssUrl", "{host}/content/article.css"));
    }

    private static ZonedDateTime start(JSONObject mf, JSONObject event) throws Exception {
        ZoneId zone = ZoneId.of(find(mf, "locations", "locationId", event.getString("locationId")).getString("timeZone"));
        return LocalDate.now(zone).plusDays(event.getInt("dayOffset")).atTime(LocalTime.parse(event.getString("time"))).atZone(zone);
    }

    private static boolean isPast(JSONObject mf, JSONObject event) throws Exception {
        return start(mf, event).isBefore(ZonedDateTime.now());
    }

    /** The events still to come, soonest first. */
    private static List<JSONObject> upcoming(JSONObject mf) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject event : list(mf, "events")) {
            if (!isPast(mf, event)) {
                events.add(event);
            }
        }
        events.sort((a, b) -> {
            try {
                return start(mf, a).compareTo(start(mf, b));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return events;
    }

    private static JSONObject type(JSONObject mf, JSONObject event) throws Exception {
        return find(mf, "types", "id", event.getString("typeId"));
    }

    /* Bookings */

    /** Places left: capacity less the others' seeded attendees and the places booked here. */
    private static int free(JSONObject mf, JSONObject event) throws Exception {
        return event.getInt("capacity") - event.getInt("otherAttendees") - count(mf, event, BOOKED);
    }

    private static int waiting(JSONObject mf, JSONObject event) throws Exception {
        return event.getInt("otherWaiting") + count(mf, event, WAITING);
    }

    private static int count(JSONObject mf, JSONObject event, String status) throws Exception {
        int count = 0;
        for (JSONObject booking : list(mf, "bookings")) {
            if (booking.getString("eventId").equals(event.getString("id")) && booking.getString("status").equals(status)) {
                count++;
            }
        }
        return count;
    }

    /** The member's place or waiting-list spot on the event; null when it has none (or cancelled it). */
    private static JSONObject bookingOf(JSONObject mf, JSONObject event, String memberId) throws Exception {
        JSONObject booking = lastBookingOf(mf, event, memberId);
        return booking == null || booking.getString("status").equals(CANCELLED) ? null : booking;
    }

    /** The member's latest booking of the event, cancelled ones included; null when none. */
    private static JSONObject lastBookingOf(JSONObject mf, JSONObject event, String memberId) throws Exception {
        JSONObject last = null;
        for (JSONObject booking : list(mf, "bookings")) {
            if (booking.getString("eventId").equals(event.getString("id")) && booking.getString("memberId").equals(memberId)) {
                last = booking;
            }
        }
        return last;
    }

    /** The member's place on the waiting list (others seeded as waiting come first); 0 if not on it. */
    private static int waitingPosition(JSONObject mf, JSONObject event, String memberId) throws Exception {
        int position = event.getInt("otherWaiting");
        for (JSONObject booking : list(mf, "bookings")) {
            if (booking.getString("eventId").equals(event.getString("id")) && booking.getString("status").equals(WAITING)) {
                position++;
                if (booking.getString("memberId").equals(memberId)) {
                    return position;
                }
            }
        }
        return 0;
    }

    private static void promoteFirstWaiting(JSONObject mf, JSONObject event) throws Exception {
        for (JSONObject booking : list(mf, "bookings")) {
            if (booking.getString("eventId").equals(event.getString("id")) && booking.getString("status").equals(WAITING)) {
                booking.put("status", BOOKED).put("paid", !(event.getDouble("price") > 0));
                return;
            }
        }
    }

    /* Members */

    /** The member of an issued, unexpired token; null otherwise. */
    private static String memberOfToken(JSONObject mf, String token) throws Exception {
        JSONObject issued = token == null ? null : find(mf, "tokens", "token", token);
        return issued != null && issued.getLong("exp") > Crypto.nowSeconds() ? issued.getString("memberId") : null;
    }

    /**
     * The booking system's member linked to the SL caller: the devices of the caller's app
     * installations (made with its identity, or the installation of its SL user) and the latest
     * identity sync of this provider from one of those devices. Null when there is none.
     */
    private static String linkedMember(Backend backend, JSONObject mf, JSONObject caller) throws Exception {
        Set<String> devices = new HashSet<>();
        JSONObject sl = backend.seed("sl");
        synchronized (sl) {
            JSONObject user = backend.find("sl", "users", "id", caller.optString("userIdentityId", null));
            JSONArray installations = sl.getJSONArray("installations");
            for (int i = 0; i < installations.length(); i++) {
                JSONObject installation = installations.getJSONObject(i);
                if (installation.optString("identityId").equals(caller.getString("identityId"))
                        || (user != null && installation.getString("id").equals(user.optString("appInstallationId")))) {
                    devices.add(installation.optString("deviceId"));
                }
            }
        }
        String memberId = null;
        JSONObject es = backend.seed("es");
        synchronized (es) {
            JSONArray identities = es.getJSONArray("endUserIdentities");
            for (int i = 0; i < identities.length(); i++) {
                JSONObject identity = identities.getJSONObject(i);
                if (identity.optString("providerId").equals(mf.getString("providerId")) && devices.contains(identity.optString("uid"))) {
                    memberId = identity.getString("externalId");
                }
            }
        }
        return memberId != null && find(mf, "members", "memberId", memberId) != null ? memberId : null;
    }

    private static JSONObject user(JSONObject member, String token) throws Exception {
        return new JSONObject().put("MemberId", member.getString("memberId"))
                .put("FirstName", member.getString("firstName")).put("LastName", member.getString("lastName"))
                .put("Email", member.getString("email")).put("Token", token)
                .put("CardId", member.getString("cardId")).put("AccessId", member.getString("accessId"))
                .put("LocationId", member.getString("locationId"));
    }

    /* Helpers */

    private static JSONObject data(Backend.Request request) {
        JSONObject body = request.json();
        JSONObject data = body == null ? null : body.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    private static List<JSONObject> list(JSONObject mf, String name) throws Exception {
        JSONArray items = mf.getJSONArray(name);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            list.add(items.getJSONObject(i));
        }
        return list;
    }

    /** The first item of mf.json's list whose field (as text) equals value; else null. */
    private static JSONObject find(JSONObject mf, String name, String field, String value) throws Exception {
        for (JSONObject item : list(mf, name)) {
            if (value != null && value.equals(item.optString(field, null))) {
                return item;
            }
        }
        return null;
    }

    private static JSONObject failure(String code, String title, String description) throws Exception {
        return new JSONObject().put("Success", false).put("ErrorCode", code)
                .put("ErrorTitle", title).put("ErrorDescription", description);
    }

    private static Backend.Reply refusedToken() throws Exception {
        return Backend.Reply.json(401, failure("INVALID_TOKEN", "Session expired", "The token is not valid. Please log in again."));
    }

    /** The error document that SLApiClient reads. */
    private static Backend.Reply slError(int status, String code, String title, String description) throws Exception {
        return Backend.Reply.json(status, new JSONObject().put("responseDocType", "ERROR_RESPONSE")
                .put("errorCode", code).put("errorTitle", title).put("errorDescription", description));
    }

    private static Backend.Reply page(String title, String body) {
        return new Backend.Reply(200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    /** The payment page's last page: it hands the outcome to the app. */
    private static Backend.Reply paymentResult(String status, String title, String message) throws Exception {
        return page(title, "<p>" + message + "</p><script>NativeBridge.paymentResult("
                + JSONObject.quote(status) + ", " + JSONObject.quote(title) + ", " + JSONObject.quote(message) + ");</script>");
    }
}
