/*
 * Registers six handlers that each lock the shared bl seed object, so the key and token checks,
 * the capacity count and the booking write happen as one step per request. A start time is today's
 * UTC date plus the slot's dayOffset, at its time, so the same seed always gives a timetable that
 * moves with the current day. Place and waiting counts add the slot's seeded otherBookings or
 * otherWaiting to the stored bookings. A waiting-list position counts the seeded waiters first.
 * Cancelling a Booked place promotes the earliest stored waiting booking for that slot, and
 * cancelling a waiting spot promotes no one.
 */
package com.albelix.backend;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BL, the class booking system of the BL modules, under /bl (the modules' baseUrl). Every call
 * carries the module's key in the apikey header (bl.json "apiKeys"; else 403). POST /bl/auth
 * checks a member's e-mail and password (bl.json "members") and issues a token (stored in
 * "tokens", with its expiry) that the other calls carry in the token header; a token that was not
 * issued or has expired gets 401. /bl/classes lists the timetable (dated relative to today, UTC)
 * for the filter's siteIds, with the caller's own bookings when a token comes with it; /bl/book
 * takes a place, or a waiting-list spot when the class is full and has a waiting list;
 * /bl/cancel gives it up (the first on the waiting list then gets the place); /bl/mybookings and
 * /bl/profile answer for the token's member. Bookings are stored in "bookings". POST bodies are
 * {"data": {...}}; a refused request answers {"Success": false, "ErrorCode", "ErrorTitle",
 * "ErrorDescription"}.
 */
final class BL {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    private BL() {
    }

    static void register(final Backend backend) {
        final JSONObject bl = backend.seed("bl");

        backend.route("POST", "/bl/auth", request -> {
            synchronized (bl) {
                if (!validKey(bl, request)) {
                    return badKey();
                }
                JSONObject data = data(request);
                JSONObject member = member(bl, "email", data.optString("email"));
                if (member == null || !member.getString("password").equals(data.optString("password"))) {
                    return Backend.Reply.json(200, failure("INVALID_LOGIN", "Login failed",
                            "The e-mail address or the password is wrong."));
                }
                String token = Crypto.randomToken(32);
                bl.getJSONArray("tokens").put(new JSONObject().put("token", token)
                        .put("memberId", member.getString("memberId"))
                        .put("exp", Crypto.nowSeconds() + bl.getLong("tokenLifetimeSeconds")));
                return Backend.Reply.json(200, new JSONObject().put("Success", true)
                        .put("User", user(member, token)).put("Config", bl.getJSONObject("config")));
            }
        });

        backend.route("POST", "/bl/classes", request -> {
            synchronized (bl) {
                if (!validKey(bl, request)) {
                    return badKey();
                }
                String memberId = null;
                if (request.header("token") != null) {
                    memberId = memberOfToken(bl, request.header("token"));
                    if (memberId == null) {
                        return refusedToken();
                    }
                }
                JSONObject filters = data(request).optJSONObject("filters");
                List<String> sites = filters != null && filters.has("siteIds")
                        ? Arrays.asList(filters.getString("siteIds").split("\\s*,\\s*")) : null;
                JSONArray sessions = new JSONArray();
                for (JSONObject slot : sorted(bl.getJSONArray("timetable"))) {
                    if ((sites == null || sites.contains(slot.getString("clubId"))) && !isPast(slot)) {
                        sessions.put(session(bl, slot, memberId));
                    }
                }
                return Backend.Reply.json(200, new JSONObject().put("Success", true).put("Sessions", sessions));
            }
        });

        backend.route("POST", "/bl/book", request -> {
            synchronized (bl) {
                if (!validKey(bl, request)) {
                    return badKey();
                }
                String memberId = memberOfToken(bl, request.header("token"));
                if (memberId == null) {
                    return refusedToken();
                }
                JSONObject slot = find(bl.getJSONArray("timetable"), "timeslotId", data(request).optString("TimeslotID"));
                if (slot == null) {
                    return Backend.Reply.json(200, failure("CLASS_NOT_FOUND", "Class not found", "This class is not on the timetable."));
                }
                if (isPast(slot)) {
                    return Backend.Reply.json(200, failure("CLASS_STARTED", "Too late", "This class has already started."));
                }
                if (bookingOf(bl, slot, memberId) != null) {
                    return Backend.Reply.json(200, failure("ALREADY_BOOKED", "Already booked", "You have already booked this class."));
                }
                String status;
                if (count(bl, slot, "Booked") < slot.getInt("capacity")) {
                    status = "Booked";
                } else if (slot.getBoolean("waitingListEnabled")) {
                    status = "BookedOnWaitingList";
                } else {
                    return Backend.Reply.json(200, failure("CLASS_FULL", "Class full", "There are no places left in this class."));
                }
                String bookingId = "B-" + Crypto.randomText("0123456789", 8);
                bl.getJSONArray("bookings").put(new JSONObject().put("bookingId", bookingId)
                        .put("timeslotId", slot.getString("timeslotId")).put("memberId", memberId).put("status", status));
                String name = activity(bl, slot).getString("name");
                JSONObject reply = new JSONObject().put("Success", true).put("BookingId", bookingId)
                        .put("Status", status).put("PaymentRequired", false);
                if (status.equals("Booked")) {
                    reply.put("statusTitle", "Booked").put("statusMsg", "You are booked on " + name + ".");
                } else {
                    reply.put("statusTitle", "On the waiting list").put("statusMsg", "The class is full: you are number "
                            + waitingPosition(bl, slot, memberId) + " on the waiting list for " + name + ".");
                }
                return Backend.Reply.json(200, reply);
            }
        });

        backend.route("POST", "/bl/cancel", request -> {
            synchronized (bl) {
                if (!validKey(bl, request)) {
                    return badKey();
                }
                String memberId = memberOfToken(bl, request.header("token"));
                if (memberId == null) {
                    return refusedToken();
                }
                JSONArray bookings = bl.getJSONArray("bookings");
                String bookingId = data(request).optString("BookingId");
                for (int i = 0; i < bookings.length(); i++) {
                    JSONObject booking = bookings.getJSONObject(i);
                    if (booking.getString("bookingId").equals(bookingId) && booking.getString("memberId").equals(memberId)) {
                        JSONObject slot = find(bl.getJSONArray("timetable"), "timeslotId", booking.getString("timeslotId"));
                        if (isPast(slot)) {
                            return Backend.Reply.json(200, failure("CLASS_STARTED", "Too late", "This class has already started."));
                        }
                        bookings.remove(i);
                        if (booking.getString("status").equals("Booked")) {
                            promoteFirstWaiting(bl, slot);
                        }
                        return Backend.Reply.json(200, new JSONObject().put("Success", true)
                                .put("statusTitle", "Booking cancelled")
                                .put("statusMsg", "Your booking for " + activity(bl, slot).getString("name") + " is cancelled."));
                    }
                }
                return Backend.Reply.json(200, failure("BOOKING_NOT_FOUND", "Booking not found", "You have no such booking."));
            }
        });

        backend.route("GET", "/bl/mybookings", request -> {
            synchronized (bl) {
                if (!validKey(bl, request)) {
                    return badKey();
                }
                String memberId = memberOfToken(bl, request.header("token"));
                if (memberId == null) {
                    return refusedToken();
                }
                JSONArray sessions = new JSONArray();
                for (JSONObject slot : sorted(bl.getJSONArray("timetable"))) {
                    if (bookingOf(bl, slot, memberId) != null) {
                        sessions.put(session(bl, slot, memberId));
                    }
                }
                return Backend.Reply.json(200, new JSONObject().put("Success", true).put("Sessions", sessions));
            }
        });

        backend.route("GET", "/bl/profile", request -> {
            synchronized (bl) {
                if (!validKey(bl, request)) {
                    return badKey();
                }
                String memberId = memberOfToken(bl, request.header("token"));
                if (memberId == null) {
                    return refusedToken();
                }
                return Backend.Reply.json(200, new JSONObject().put("Success", true)
                        .put("User", user(member(bl, "memberId", memberId), request.header("token")))
                        .put("Config", bl.getJSONObject("config")));
            }
        });
    }

    private static JSONObject data(Backend.Request request) {
        JSONObject body = request.json();
        JSONObject data = body == null ? null : body.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    private static boolean validKey(JSONObject bl, Backend.Request request) throws Exception {
        JSONArray keys = bl.getJSONArray("apiKeys");
        for (int i = 0; i < keys.length(); i++) {
            if (keys.getString(i).equals(request.header("apikey"))) {
                return true;
            }
        }
        return false;
    }

    /** The member of an issued, unexpired token; null otherwise. */
    private static String memberOfToken(JSONObject bl, String token) throws Exception {
        JSONObject issued = token == null ? null : find(bl.getJSONArray("tokens"), "token", token);
        return issued != null && issued.getLong("exp") > Crypto.nowSeconds() ? issued.getString("memberId") : null;
    }

    private static JSONObject member(JSONObject bl, String field, String value) throws Exception {
        JSONArray members = bl.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getString(field).equalsIgnoreCase(value)) {
                return members.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject user(JSONObject member, String token) throws Exception {
        return new JSONObject().put("MemberId", member.getString("memberId"))
                .put("FirstName", member.getString("firstName")).put("LastName", member.getString("lastName"))
                .put("Email", member.getString("email")).put("Token", token)
                .put("CardId", member.getString("cardId")).put("AccessId", member.getString("accessId"))
                .put("LocationId", member.getString("locationId"));
    }

    private static JSONObject find(JSONArray items, String field, String value) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString(field).equals(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject activity(JSONObject bl, JSONObject slot) throws Exception {
        return find(bl.getJSONArray("activities"), "id", slot.getString("activityId"));
    }

    private static OffsetDateTime start(JSONObject slot) throws Exception {
        return LocalDate.now(ZoneOffset.UTC).plusDays(slot.getInt("dayOffset"))
                .atTime(LocalTime.parse(slot.getString("time"))).atOffset(ZoneOffset.UTC);
    }

    private static boolean isPast(JSONObject slot) throws Exception {
        return start(slot).isBefore(OffsetDateTime.now(ZoneOffset.UTC));
    }

    private static List<JSONObject> sorted(JSONArray timetable) throws Exception {
        List<JSONObject> slots = new ArrayList<>();
        for (int i = 0; i < timetable.length(); i++) {
            slots.add(timetable.getJSONObject(i));
        }
        slots.sort((a, b) -> {
            try {
                return start(a).compareTo(start(b));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return slots;
    }

    private static JSONObject bookingOf(JSONObject bl, JSONObject slot, String memberId) throws Exception {
        JSONArray bookings = bl.getJSONArray("bookings");
        for (int i = 0; memberId != null && i < bookings.length(); i++) {
            JSONObject booking = bookings.getJSONObject(i);
            if (booking.getString("timeslotId").equals(slot.getString("timeslotId")) && booking.getString("memberId").equals(memberId)) {
                return booking;
            }
        }
        return null;
    }

    /** Places taken ("Booked") or waiting-list spots ("BookedOnWaitingList"), others' included. */
    private static int count(JSONObject bl, JSONObject slot, String status) throws Exception {
        int count = slot.getInt(status.equals("Booked") ? "otherBookings" : "otherWaiting");
        JSONArray bookings = bl.getJSONArray("bookings");
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject booking = bookings.getJSONObject(i);
            if (booking.getString("timeslotId").equals(slot.getString("timeslotId")) && booking.getString("status").equals(status)) {
                count++;
            }
        }
        return count;
    }

    /** The member's place on the waiting list (others seeded as waiting come first); 0 if not on it. */
    private static int waitingPosition(JSONObject bl, JSONObject slot, String memberId) throws Exception {
        int position = slot.getInt("otherWaiting");
        JSONArray bookings = bl.getJSONArray("bookings");
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject booking = bookings.getJSONObject(i);
            if (booking.getString("timeslotId").equals(slot.getString("timeslotId")) && booking.getString("status").equals("BookedOnWaitingList")) {
                position++;
                if (booking.getString("memberId").equals(memberId)) {
                    return position;
                }
            }
        }
        return 0;
    }

    private static void promoteFirstWaiting(JSONObject bl, JSONObject slot) throws Exception {
        JSONArray bookings = bl.getJSONArray("bookings");
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject booking = bookings.getJSONObject(i);
            if (booking.getString("timeslotId").equals(slot.getString("timeslotId")) && booking.getString("status").equals("BookedOnWaitingList")) {
                booking.put("status", "Booked");
                return;
            }
        }
    }

    private static JSONObject session(JSONObject bl, JSONObject slot, String memberId) throws Exception {
        JSONObject activity = activity(bl, slot);
        JSONObject club = find(bl.getJSONArray("clubs"), "id", slot.getString("clubId"));
        JSONObject booking = bookingOf(bl, slot, memberId);
        return new JSONObject().put("TimeslotID", slot.getString("timeslotId"))
                .put("ActivityID", activity.getString("id")).put("ActivityName", activity.getString("name"))
                .put("Description", activity.getString("description")).put("Instructor", activity.getString("instructor"))
                .put("ClubID", club.getString("id")).put("ClubName", club.getString("name"))
                .put("StartTimeUTC", start(slot).format(ISO)).put("DurationMinutes", slot.getInt("durationMinutes"))
                .put("Capacity", slot.getInt("capacity")).put("NumberOfBookings", count(bl, slot, "Booked"))
                .put("NumberOnWaitingList", count(bl, slot, "BookedOnWaitingList"))
                .put("WaitingListEnabled", slot.getBoolean("waitingListEnabled"))
                .put("WaitingListPosition", waitingPosition(bl, slot, memberId))
                .put("UserBookingStatus", booking == null ? "None" : booking.getString("status"))
                .put("UserBookingId", booking == null ? "" : booking.getString("bookingId"))
                .put("Price", slot.getDouble("price"));
    }

    private static JSONObject failure(String code, String title, String description) throws Exception {
        return new JSONObject().put("Success", false).put("ErrorCode", code)
                .put("ErrorTitle", title).put("ErrorDescription", description);
    }

    private static Backend.Reply badKey() throws Exception {
        return Backend.Reply.json(403, failure("INVALID_API_KEY", "Access denied", "The API key is not valid."));
    }

    private static Backend.Reply refusedToken() throws Exception {
        return Backend.Reply.json(401, failure("INVALID_TOKEN", "Session expired", "The token is not valid. Please log in again."));
    }
}
