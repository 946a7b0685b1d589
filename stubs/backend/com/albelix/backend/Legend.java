package com.albelix.backend;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Legend, the booking system of the Legend modules: its OAuth token URL under /legend/oauth and
 * its API under /legend/api (the modules' oAuthAccessTokenUrl and apiUrl), plus the share links
 * the app asks its own backend for (/legend/createDeepLink, /legend/createActivitySlotDeepLink)
 * and the modules' images (/legend/images/..., PNG files in the seed data folder).
 * <ul>
 * <li>POST /legend/oauth/token (form; keys read in any case, as the token server reads them):
 * client_id and client_secret of legend.json "clients"; grant_type "password" checks a member's
 * e-mail (username) and password and issues a JWT whose claims are the member's (sub = contact
 * id, email, given_name, family_name); "client_credentials" issues a public JWT. Both expire
 * after tokenLifetimeSeconds. Wrong credentials: 400 {"error": "invalid_grant"}.</li>
 * <li>Every API call carries "Authorization: Bearer" with a JWT issued here and not expired, else
 * 401; the member's calls need a member's token, else 403. Errors have the Legend error body:
 * code, title, userMessage, developerMessage, requestId.</li>
 * <li>Sessions (classes) are dated relative to today (UTC) when the stand-in starts; their
 * places are taken by the reservations stored in "reservations" (Confirmed, or Reserved while in
 * an unpaid order); a full session takes a waiting list, whose first member gets a place that is
 * given up. Facility uses (courts) have a slot every slotMinutes between firstHour and lastHour
 * of each day, one place per facility.</li>
 * <li>The basket is the member's order in status Draft ("orders"): adding a session or slot to it
 * reserves the place; PATCH orderStatus Active places an order with nothing to pay.</li>
 * <li>Stored cards ("paymentCards") are the member's own: a capture link (one use) opens the
 * add-card page under /legend/paymentmethods/capture/, whose form stores a valid card and sends
 * the browser on to the link's redirectUrl. Paying the basket with a stored card needs that
 * card's security code and the basket's total; it confirms the basket's reservations and places
 * the order ("payments" records it).</li>
 * <li>The current contact is the member with their home site and membership; their reservations
 * are listed by the start of what they book.</li>
 * </ul>
 */
final class Legend {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final DateTimeFormatter NO_COLON = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final DateTimeFormatter SLOT_KEY = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    /** The add-card page of a capture link: CARD_PAGE + the link's token. */
    private static final String CARD_PAGE = "/legend/paymentmethods/capture/";

    private Legend() {
    }

    private interface MemberCall {
        Backend.Reply handle(Backend.Request request, JSONObject legend, String contactId) throws Exception;
    }

    private interface TokenCall {
        Backend.Reply handle(Backend.Request request, JSONObject legend, JSONObject claims) throws Exception;
    }

    static void register(final Backend backend) {
        AndroidHttpMethods.allowPatch();
        final JSONObject legend = backend.seed("legend");
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        try {
            for (JSONObject session : list(legend.getJSONArray("sessions"))) {
                OffsetDateTime start = today.plusDays(session.getInt("dayOffset"))
                        .atTime(LocalTime.parse(session.getString("time"))).atOffset(ZoneOffset.UTC);
                session.put("startDate", ISO.format(start))
                        .put("endDate", ISO.format(start.plusMinutes(session.getInt("duration"))));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Bad seed file legend.json", e);
        }

        backend.route("POST", "/legend/oauth/token", request -> {
            synchronized (legend) {
                return token(legend, request);
            }
        });

        api(backend, legend, "POST", "/sessions", (request, data, claims) -> {
            JSONObject body = body(request);
            OffsetDateTime from = date(body.optString("dateFrom", null));
            OffsetDateTime end = date(body.optString("dateEnd", null));
            JSONArray locations = body.optJSONArray("locationIds");
            JSONArray activityIds = body.optJSONArray("activityIds");
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject session : list(data.getJSONArray("sessions"))) {
                OffsetDateTime start = date(session.getString("startDate"));
                if ((from == null || !start.isBefore(from)) && (end == null || !start.isAfter(end))
                        && (locations == null || contains(locations, session.getString("site")))
                        && (activityIds == null || contains(activityIds, session.getString("activity")))) {
                    found.add(session);
                }
            }
            found.sort(Comparator.comparing(s -> s.optString("startDate")));
            return Backend.Reply.json(200, page(found, body, s -> session(data, s, member(claims))));
        });

        api(backend, legend, "GET", "/sessions/{id}", (request, data, claims) -> {
            JSONObject session = find(data.getJSONArray("sessions"), "identifier", request.path("id"));
            if (session == null) {
                return error(404, "SESSION_NOT_FOUND", "Class not found", "This class is no longer on the timetable.");
            }
            return Backend.Reply.json(200, session(data, session, member(claims)));
        });

        memberApi(backend, legend, "POST", "/sessions/{id}/reservations", (request, data, contactId) -> {
            JSONObject session = find(data.getJSONArray("sessions"), "identifier", request.path("id"));
            if (session == null) {
                return error(404, "SESSION_NOT_FOUND", "Class not found", "This class is no longer on the timetable.");
            }
            if (!"Active".equals(body(request).optString("orderStatus"))) {
                return error(400, "BAD_REQUEST", "Not booked", "A reservation is made with orderStatus Active.");
            }
            if (session.getDouble("price") > 0) {
                return error(400, "PAYMENT_REQUIRED", "Payment needed", "This class has to be paid for: add it to your basket.");
            }
            Backend.Reply refused = refuseBooking(data, session, contactId);
            if (refused != null) {
                return refused;
            }
            JSONObject reservation = reservation(data, contactId, "Confirmed").put("sessionId", session.getString("identifier"));
            return Backend.Reply.json(200, reservationJson(data, reservation));
        });

        memberApi(backend, legend, "POST", "/sessions/{id}/waitinglist", (request, data, contactId) -> {
            JSONObject session = find(data.getJSONArray("sessions"), "identifier", request.path("id"));
            if (session == null) {
                return error(404, "SESSION_NOT_FOUND", "Class not found", "This class is no longer on the timetable.");
            }
            if (reservationOf(data, session.getString("identifier"), contactId) != null) {
                return error(409, "ALREADY_BOOKED", "Already booked", "You have already booked this class or are on its waiting list.");
            }
            if (placesLeft(data, session) > 0) {
                return error(409, "PLACES_LEFT", "Places left", "This class still has places: book one.");
            }
            if (waiting(data, session.getString("identifier")).size() >= session.getInt("waitingListCapacity")) {
                return error(409, "WAITING_LIST_FULL", "Waiting list full", "The waiting list of this class is full.");
            }
            JSONObject reservation = reservation(data, contactId, "OnWaitingList").put("sessionId", session.getString("identifier"));
            return Backend.Reply.json(200, reservationJson(data, reservation));
        });

        memberApi(backend, legend, "DELETE", "/sessions/{id}/waitinglist/{reservationId}", (request, data, contactId) -> {
            JSONObject reservation = find(data.getJSONArray("reservations"), "identifier", request.path("reservationId"));
            if (reservation == null || !reservation.getString("contactId").equals(contactId)
                    || !request.path("id").equals(reservation.optString("sessionId"))
                    || !"OnWaitingList".equals(reservation.getString("status"))) {
                return error(404, "NOT_ON_WAITING_LIST", "Not on the waiting list", "You are not on the waiting list of this class.");
            }
            reservation.put("status", "Cancelled");
            return Backend.Reply.json(200, new JSONObject().put("identifier", reservation.getString("identifier")));
        });

        memberApi(backend, legend, "GET", "/contacts/current/reservations/{id}", (request, data, contactId) -> {
            JSONObject reservation = find(data.getJSONArray("reservations"), "identifier", request.path("id"));
            if (reservation == null || !reservation.getString("contactId").equals(contactId)) {
                return error(404, "RESERVATION_NOT_FOUND", "Booking not found", "You have no such booking.");
            }
            return Backend.Reply.json(200, reservationJson(data, reservation));
        });

        memberApi(backend, legend, "PATCH", "/contacts/current/reservations/{id}", (request, data, contactId) -> {
            JSONObject reservation = find(data.getJSONArray("reservations"), "identifier", request.path("id"));
            if (reservation == null || !reservation.getString("contactId").equals(contactId)) {
                return error(404, "RESERVATION_NOT_FOUND", "Booking not found", "You have no such booking.");
            }
            if (!"Cancelled".equals(body(request).optString("reservationStatus"))) {
                return error(400, "BAD_REQUEST", "Not changed", "A booking can only be cancelled.");
            }
            if (reservation.getString("status").equals("Cancelled")) {
                return error(409, "ALREADY_CANCELLED", "Already cancelled", "This booking is already cancelled.");
            }
            cancel(data, reservation);
            return Backend.Reply.json(200, reservationJson(data, reservation));
        });

        memberApi(backend, legend, "GET", "/contacts/current", (request, data, contactId) -> {
            JSONObject member = find(data.getJSONArray("members"), "contactId", contactId);
            return Backend.Reply.json(200, new JSONObject().put("identifier", contactId)
                    .put("firstName", member.getString("firstName")).put("lastName", member.getString("lastName"))
                    .put("email", member.getString("email"))
                    .put("location", find(data.getJSONArray("sites"), "identifier", member.getString("location")))
                    .put("membership", member.getJSONObject("membership")));
        });

        memberApi(backend, legend, "GET", "/contacts/current/reservations", (request, data, contactId) -> {
            OffsetDateTime from = date(request.param("startDateTime"));
            OffsetDateTime to = date(request.param("endDateTime"));
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject reservation : list(data.getJSONArray("reservations"))) {
                JSONObject json = reservation.getString("contactId").equals(contactId) ? reservationJson(data, reservation) : null;
                OffsetDateTime start = json != null && json.has("reservationFor")
                        ? date(json.getJSONObject("reservationFor").getString("startDate")) : null;
                if (start != null && (from == null || !start.isBefore(from)) && (to == null || !start.isAfter(to))) {
                    found.add(json);
                }
            }
            found.sort(Comparator.comparing(r -> r.optJSONObject("reservationFor").optString("startDate")));
            int size = request.param("pageSize") != null ? Integer.parseInt(request.param("pageSize")) : found.size();
            return Backend.Reply.json(200, new JSONObject().put("data", new JSONArray(found.subList(0, Math.min(size, found.size())))));
        });

        memberApi(backend, legend, "GET", "/contacts/current/paymentmethods", (request, data, contactId) -> {
            JSONArray cards = new JSONArray();
            for (JSONObject card : list(data.getJSONArray("paymentCards"))) {
                if (card.getString("contactId").equals(contactId)) {
                    cards.put(new JSONObject().put("identifier", card.getString("identifier")).put("name", card.getString("name"))
                            .put("expiry", card.getString("expiry")));
                }
            }
            return Backend.Reply.json(200, cards);
        });

        memberApi(backend, legend, "DELETE", "/contacts/current/paymentmethods/{id}", (request, data, contactId) -> {
            JSONArray cards = data.getJSONArray("paymentCards");
            for (int i = 0; i < cards.length(); i++) {
                if (cards.getJSONObject(i).getString("identifier").equals(request.path("id"))
                        && cards.getJSONObject(i).getString("contactId").equals(contactId)) {
                    cards.remove(i);
                    return Backend.Reply.json(200, new JSONObject().put("identifier", request.path("id")));
                }
            }
            return error(404, "CARD_NOT_FOUND", "Card not found", "This card is no longer stored.");
        });

        memberApi(backend, legend, "POST", "/contacts/current/paymentmethodcapturelink", (request, data, contactId) -> {
            String redirect = body(request).optString("redirectUrl", "");
            if (redirect.isEmpty()) {
                return error(400, "BAD_REQUEST", "No return address", "redirectUrl is required.");
            }
            String token = Crypto.randomToken(16);
            data.getJSONArray("captureLinks").put(new JSONObject().put("token", token).put("contactId", contactId)
                    .put("redirectUrl", redirect));
            return Backend.Reply.json(200, new JSONObject().put("redirectUrl", backend.url() + CARD_PAGE + token));
        });

        backend.route("GET", CARD_PAGE + "{token}", request -> {
            synchronized (legend) {
                JSONObject link = find(legend.getJSONArray("captureLinks"), "token", request.path("token"));
                return link == null ? page(404, "<h1>Link expired</h1><p>Ask the app for a new one.</p>") : cardForm(200, "");
            }
        });

        backend.route("POST", CARD_PAGE + "{token}", request -> {
            synchronized (legend) {
                return storeCard(legend, request);
            }
        });

        memberApi(backend, legend, "POST", "/orders", (request, data, contactId) ->
                Backend.Reply.json(200, orderJson(data, basket(data, contactId, true))));

        memberApi(backend, legend, "GET", "/orders/active/orderitems/count", (request, data, contactId) -> {
            JSONObject order = basket(data, contactId, false);
            if (order == null) {
                return error(404, "NO_ACTIVE_ORDER", "No basket", "You have nothing in your basket.");
            }
            return Backend.Reply.json(200, new JSONObject().put("identifier", order.getString("identifier"))
                    .put("itemCount", order.getJSONArray("items").length()));
        });

        memberApi(backend, legend, "POST", "/orders/{id}/orderitems/session", (request, data, contactId) -> {
            JSONObject order = draftOrder(data, request.path("id"), contactId);
            if (order == null) {
                return error(404, "ORDER_NOT_FOUND", "Basket not found", "This basket is no longer open.");
            }
            JSONObject wrapped = body(request).optJSONObject("Session");
            JSONObject session = wrapped == null ? null
                    : find(data.getJSONArray("sessions"), "identifier", wrapped.optString("identifier", null));
            if (session == null) {
                return error(404, "SESSION_NOT_FOUND", "Class not found", "This class is no longer on the timetable.");
            }
            Backend.Reply refused = refuseBooking(data, session, contactId);
            if (refused != null) {
                return refused;
            }
            JSONObject reservation = reservation(data, contactId, "Reserved").put("sessionId", session.getString("identifier"))
                    .put("orderId", order.getString("identifier"));
            JSONObject item = new JSONObject().put("identifier", "LOI-" + Crypto.randomText("0123456789", 8))
                    .put("itemType", "Session").put("itemId", session.getString("identifier"))
                    .put("reservationId", reservation.getString("identifier")).put("price", session.getDouble("price"));
            order.getJSONArray("items").put(item);
            return Backend.Reply.json(200, orderItemJson(data, item));
        });

        memberApi(backend, legend, "POST", "/orders/{id}/orderitems/facility-use", (request, data, contactId) -> {
            JSONObject order = draftOrder(data, request.path("id"), contactId);
            if (order == null) {
                return error(404, "ORDER_NOT_FOUND", "Basket not found", "This basket is no longer open.");
            }
            JSONObject slotRequest = body(request).optJSONObject("slot");
            JSONObject slot = slotRequest == null ? null : slot(data, slotRequest.optString("identifier", null));
            if (slot == null) {
                return error(404, "SLOT_NOT_FOUND", "Time not found", "This time can no longer be booked.");
            }
            JSONArray wanted = slotRequest.optJSONArray("facility");
            String facilityId = wanted != null && wanted.length() > 0 ? wanted.getJSONObject(0).optString("identifier", "0") : "0";
            List<String> free = freeFacilities(data, slot);
            if (facilityId.equals("0") && !free.isEmpty()) {
                facilityId = free.get(0);
            }
            if (!free.contains(facilityId)) {
                return error(409, "FACILITY_TAKEN", "Already taken", "This time is no longer free.");
            }
            JSONObject reservation = reservation(data, contactId, "Reserved").put("slotId", slot.getString("identifier"))
                    .put("facilityId", facilityId).put("orderId", order.getString("identifier"));
            JSONObject item = new JSONObject().put("identifier", "LOI-" + Crypto.randomText("0123456789", 8))
                    .put("itemType", "FacilityUse").put("itemId", slot.getString("identifier"))
                    .put("reservationId", reservation.getString("identifier")).put("price", slot.getDouble("price"));
            order.getJSONArray("items").put(item);
            return Backend.Reply.json(200, orderItemJson(data, item));
        });

        memberApi(backend, legend, "DELETE", "/orders/{id}/orderitems/{itemId}", (request, data, contactId) -> {
            JSONObject order = draftOrder(data, request.path("id"), contactId);
            JSONObject item = order == null ? null : find(order.getJSONArray("items"), "identifier", request.path("itemId"));
            if (item == null) {
                return error(404, "ORDER_ITEM_NOT_FOUND", "Not in your basket", "This is no longer in your basket.");
            }
            cancel(data, find(data.getJSONArray("reservations"), "identifier", item.getString("reservationId")));
            return Backend.Reply.json(200, orderJson(data, order));
        });

        memberApi(backend, legend, "PATCH", "/orders/{id}", (request, data, contactId) -> {
            JSONObject order = draftOrder(data, request.path("id"), contactId);
            if (order == null) {
                return error(404, "ORDER_NOT_FOUND", "Basket not found", "This basket is no longer open.");
            }
            if (!"Active".equals(body(request).optString("orderStatus"))) {
                return error(400, "BAD_REQUEST", "Not placed", "An order is placed with orderStatus Active.");
            }
            if (order.getJSONArray("items").length() == 0) {
                return error(400, "ORDER_EMPTY", "Basket empty", "There is nothing in your basket.");
            }
            if (total(order) > 0) {
                return error(400, "PAYMENT_REQUIRED", "Payment needed", "This order has to be paid for.");
            }
            for (JSONObject item : list(order.getJSONArray("items"))) {
                find(data.getJSONArray("reservations"), "identifier", item.getString("reservationId")).put("status", "Confirmed");
            }
            order.put("status", "Active");
            return Backend.Reply.json(200, orderJson(data, order));
        });

        memberApi(backend, legend, "POST", "/orders/{id}/payments/storedcard", (request, data, contactId) -> {
            JSONObject order = draftOrder(data, request.path("id"), contactId);
            if (order == null) {
                return error(404, "ORDER_NOT_FOUND", "Basket not found", "This basket is no longer open.");
            }
            if (order.getJSONArray("items").length() == 0) {
                return error(400, "ORDER_EMPTY", "Basket empty", "There is nothing in your basket.");
            }
            JSONObject body = body(request);
            JSONObject card = find(data.getJSONArray("paymentCards"), "identifier", body.optString("identifier", null));
            if (card == null || !card.getString("contactId").equals(contactId)) {
                return error(404, "CARD_NOT_FOUND", "Card not found", "This card is no longer stored.");
            }
            if (!card.getString("securityCode").equals(body.optString("securityCode"))) {
                return error(402, "PAYMENT_DECLINED", "Payment declined", "The card's security code is wrong.");
            }
            if (Math.abs(body.optDouble("amount", -1) - total(order)) > 0.00005) {
                return error(400, "AMOUNT_MISMATCH", "Total changed", "The basket total has changed: check it and pay again.");
            }
            for (JSONObject item : list(order.getJSONArray("items"))) {
                find(data.getJSONArray("reservations"), "identifier", item.getString("reservationId")).put("status", "Confirmed");
            }
            order.put("status", "Active");
            JSONObject payment = new JSONObject().put("identifier", "LP-" + Crypto.randomText("0123456789", 8))
                    .put("orderId", order.getString("identifier")).put("cardId", card.getString("identifier"))
                    .put("amount", total(order));
            data.getJSONArray("payments").put(payment);
            return Backend.Reply.json(200, new JSONObject().put("identifier", payment.getString("identifier"))
                    .put("orderIdentifier", order.getString("identifier")).put("amount", payment.getDouble("amount"))
                    .put("priceCurrency", "GBP"));
        });

        api(backend, legend, "POST", "/facility-uses/activities", (request, data, claims) -> {
            JSONArray locations = body(request).optJSONArray("locationIds");
            JSONArray activityIds = body(request).optJSONArray("activityIds");
            JSONArray items = new JSONArray();
            for (JSONObject use : list(data.getJSONArray("facilityUses"))) {
                if ((locations == null || contains(locations, use.getString("site")))
                        && (activityIds == null || contains(activityIds, use.getString("activity")))) {
                    items.put(new JSONObject().put("@type", "FacilityUse").put("identifier", use.getString("identifier"))
                            .put("name", use.getString("name")).put("description", use.optString("description"))
                            .put("activity", find(data.getJSONArray("activities"), "identifier", use.getString("activity")))
                            .put("activityType", find(data.getJSONArray("activityTypes"), "identifier", use.getString("activityType")))
                            .put("location", find(data.getJSONArray("sites"), "identifier", use.getString("site")))
                            .put("price", use.getDouble("price")).put("priceCurrency", "GBP"));
                }
            }
            return Backend.Reply.json(200, new JSONObject().put("sites", data.getJSONArray("sites"))
                    .put("activityTypes", data.getJSONArray("activityTypes")).put("items", items));
        });

        api(backend, legend, "POST", "/facility-uses/slots", (request, data, claims) -> {
            JSONObject body = body(request);
            OffsetDateTime from = date(body.optString("dateFrom", null));
            OffsetDateTime end = date(body.optString("dateEnd", null));
            if (from == null || end == null) {
                return error(400, "BAD_REQUEST", "Times not loaded", "dateFrom and dateEnd are required.");
            }
            JSONArray locations = body.optJSONArray("locationIds");
            JSONArray activityIds = body.optJSONArray("activityIds");
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject use : list(data.getJSONArray("facilityUses"))) {
                if ((locations != null && !contains(locations, use.getString("site")))
                        || (activityIds != null && !contains(activityIds, use.getString("activity")))) {
                    continue;
                }
                for (LocalDate day = from.atZoneSameInstant(ZoneOffset.UTC).toLocalDate();
                     !day.isAfter(end.atZoneSameInstant(ZoneOffset.UTC).toLocalDate()); day = day.plusDays(1)) {
                    for (OffsetDateTime start = day.atTime(use.getInt("firstHour"), 0).atOffset(ZoneOffset.UTC);
                         start.getHour() < use.getInt("lastHour") && start.toLocalDate().equals(day);
                         start = start.plusMinutes(use.getInt("slotMinutes"))) {
                        if (!start.isBefore(from) && !start.isAfter(end)) {
                            found.add(slot(data, use.getString("identifier") + "-" + SLOT_KEY.format(start)));
                        }
                    }
                }
            }
            return Backend.Reply.json(200, page(found, body, s -> s));
        });

        api(backend, legend, "GET", "/facility-uses/slots/{id}", (request, data, claims) -> {
            JSONObject slot = slot(data, request.path("id"));
            if (slot == null) {
                return error(404, "SLOT_NOT_FOUND", "Time not found", "This time can no longer be booked.");
            }
            return Backend.Reply.json(200, slot);
        });

        // GetShareUrl (the app's backend): a link to the session, or to the slot of an activity.
        Backend.Handler deepLink = request -> {
            JSONObject module = backend.find("modules", "modules", "id", request.param("moduleId"));
            String item = request.path.endsWith("SlotDeepLink") ? request.param("slotId") : request.param("instanceId");
            if (module == null || item == null || item.isEmpty()) {
                return Backend.Reply.error(400, "BAD_LINK_REQUEST", "A known moduleId and an item id are required");
            }
            String link = backend.url() + "/link/" + module.getLong("id") + "/legend/" + item;
            synchronized (legend) {
                legend.getJSONArray("deepLinks").put(new JSONObject().put("moduleId", module.getLong("id"))
                        .put("itemId", item).put("url", link));
            }
            return Backend.Reply.json(200, new JSONObject().put("url", link));
        };
        backend.route("GET", "/legend/createDeepLink", deepLink);
        backend.route("GET", "/legend/createActivitySlotDeepLink", deepLink);

        // The images the Legend modules name ("image", a path on the app's host).
        backend.route("GET", "/legend/images/{name}", request -> {
            File image = new File(Backend.DATA_DIR, request.path("name"));
            if (!image.getName().endsWith(".png") || !image.isFile()) {
                return Backend.Reply.error(404, "NOT_FOUND", "No image " + request.path("name"));
            }
            return new Backend.Reply(200, "image/png", Files.readAllBytes(image.toPath()));
        });
    }

    /* OAuth */

    private static Backend.Reply token(JSONObject legend, Backend.Request request) throws Exception {
        String clientId = form(request, "client_id");
        String secret = form(request, "client_secret");
        String basic = request.header("Authorization");
        if (clientId == null && basic != null && basic.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            clientId = pair[0];
            secret = pair.length > 1 ? pair[1] : null;
        }
        JSONObject client = find(legend.getJSONArray("clients"), "clientId", clientId);
        if (client == null || !client.getString("clientSecret").equals(secret)) {
            return Backend.Reply.json(401, new JSONObject().put("error", "invalid_client"));
        }
        long now = Crypto.nowSeconds();
        JSONObject claims = new JSONObject().put("client_id", clientId).put("scope", form(request, "scope"))
                .put("iat", now).put("exp", now + legend.getLong("tokenLifetimeSeconds"));
        String grant = form(request, "grant_type");
        if ("password".equals(grant)) {
            JSONObject member = find(legend.getJSONArray("members"), "email", form(request, "username"));
            if (member == null || !member.getString("password").equals(form(request, "password"))) {
                return Backend.Reply.json(400, new JSONObject().put("error", "invalid_grant")
                        .put("error_description", "The e-mail address or the password is wrong."));
            }
            claims.put("token_use", "member").put("sub", member.getString("contactId")).put("email", member.getString("email"))
                    .put("given_name", member.getString("firstName")).put("family_name", member.getString("lastName"));
        } else if ("client_credentials".equals(grant)) {
            claims.put("token_use", "public");
        } else {
            return Backend.Reply.json(400, new JSONObject().put("error", "unsupported_grant_type"));
        }
        return Backend.Reply.json(200, new JSONObject().put("access_token", Crypto.jwt(claims))
                .put("token_type", "Bearer").put("expires_in", legend.getLong("tokenLifetimeSeconds")));
    }

    /** A form value by its name in any case (the token server reads Grant_Type as grant_type). */
    private static String form(Backend.Request request, String name) {
        for (Map.Entry<String, String> entry : request.form.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /* Calls */

    /** An API route that any token issued here may call. */
    private static void api(Backend backend, final JSONObject legend, String method, String path, final TokenCall call) {
        backend.route(method, "/legend/api" + path, request -> {
            synchronized (legend) {
                JSONObject claims = claims(request);
                if (claims == null) {
                    return error(401, "UNAUTHORIZED", "Login expired", "Please log in again.");
                }
                return call.handle(request, legend, claims);
            }
        });
    }

    /** An API route of the member: a member's token only. */
    private static void memberApi(Backend backend, JSONObject legend, String method, String path, final MemberCall call) {
        api(backend, legend, method, path, (request, data, claims) -> {
            String contactId = member(claims);
            if (contactId == null) {
                return error(403, "MEMBER_REQUIRED", "Login required", "Please log in to do this.");
            }
            return call.handle(request, data, contactId);
        });
    }

    /** The claims of the request's bearer JWT when this server issued it and it has not expired. */
    private static JSONObject claims(Backend.Request request) {
        String authorization = request.header("Authorization");
        return authorization != null && authorization.startsWith("Bearer ")
                ? Crypto.verifyJwt(authorization.substring(7).trim()) : null;
    }

    private static String member(JSONObject claims) {
        return "member".equals(claims.optString("token_use")) ? claims.optString("sub", null) : null;
    }

    private static JSONObject body(Backend.Request request) {
        JSONObject body = request.json();
        return body != null ? body : new JSONObject();
    }

    private static Backend.Reply error(int status, String code, String title, String message) throws Exception {
        return Backend.Reply.json(status, new JSONObject().put("code", code).put("title", title).put("userMessage", message)
                .put("developerMessage", code).put("requestId", Crypto.randomToken(8)));
    }

    /* Sessions and reservations */

    private static Backend.Reply refuseBooking(JSONObject data, JSONObject session, String contactId) throws Exception {
        if (reservationOf(data, session.getString("identifier"), contactId) != null) {
            return error(409, "ALREADY_BOOKED", "Already booked", "You have already booked this class.");
        }
        if (!date(session.getString("startDate")).isAfter(OffsetDateTime.now(ZoneOffset.UTC))) {
            return error(409, "SESSION_STARTED", "Too late", "This class has already started.");
        }
        if (placesLeft(data, session) <= 0) {
            return error(409, "SESSION_FULL", "Class full", "There are no places left in this class.");
        }
        return null;
    }

    /** A new reservation of the member, stored. */
    private static JSONObject reservation(JSONObject data, String contactId, String status) throws Exception {
        JSONObject reservation = new JSONObject().put("identifier", "LR-" + Crypto.randomText("0123456789", 8))
                .put("contactId", contactId).put("status", status);
        data.getJSONArray("reservations").put(reservation);
        return reservation;
    }

    /** The member's reservation (not cancelled) of the session; null when none. */
    private static JSONObject reservationOf(JSONObject data, String sessionId, String contactId) throws Exception {
        for (JSONObject reservation : list(data.getJSONArray("reservations"))) {
            if (sessionId.equals(reservation.optString("sessionId")) && reservation.getString("contactId").equals(contactId)
                    && !reservation.getString("status").equals("Cancelled")) {
                return reservation;
            }
        }
        return null;
    }

    private static List<JSONObject> waiting(JSONObject data, String sessionId) throws Exception {
        List<JSONObject> waiting = new ArrayList<>();
        for (JSONObject reservation : list(data.getJSONArray("reservations"))) {
            if (sessionId.equals(reservation.optString("sessionId")) && reservation.getString("status").equals("OnWaitingList")) {
                waiting.add(reservation);
            }
        }
        return waiting;
    }

    private static int placesLeft(JSONObject data, JSONObject session) throws Exception {
        int taken = 0;
        for (JSONObject reservation : list(data.getJSONArray("reservations"))) {
            String status = reservation.getString("status");
            if (session.getString("identifier").equals(reservation.optString("sessionId"))
                    && (status.equals("Confirmed") || status.equals("Reserved"))) {
                taken++;
            }
        }
        return session.getInt("capacity") - taken;
    }

    /**
     * Cancels the reservation: it leaves its order when it was in one, and a place it held goes to
     * the first on the session's waiting list.
     */
    private static void cancel(JSONObject data, JSONObject reservation) throws Exception {
        String was = reservation.getString("status");
        reservation.put("status", "Cancelled");
        JSONObject order = reservation.has("orderId") ? find(data.getJSONArray("orders"), "identifier", reservation.getString("orderId")) : null;
        if (order != null && order.getString("status").equals("Draft")) {
            JSONArray items = order.getJSONArray("items");
            for (int i = items.length() - 1; i >= 0; i--) {
                if (items.getJSONObject(i).getString("reservationId").equals(reservation.getString("identifier"))) {
                    items.remove(i);
                }
            }
        }
        if (reservation.has("sessionId") && (was.equals("Confirmed") || was.equals("Reserved"))) {
            List<JSONObject> waiting = waiting(data, reservation.getString("sessionId"));
            if (!waiting.isEmpty()) {
                waiting.get(0).put("status", "Confirmed");
            }
        }
    }

    /** The session as the API shows it, with the member's reservation and actions when a member asks. */
    private static JSONObject session(JSONObject data, JSONObject session, String contactId) throws Exception {
        String id = session.getString("identifier");
        int left = placesLeft(data, session);
        List<JSONObject> waiting = waiting(data, id);
        JSONArray leaders = new JSONArray();
        for (int i = 0; i < session.getJSONArray("leaders").length(); i++) {
            leaders.put(new JSONObject().put("name", session.getJSONArray("leaders").getString(i)));
        }
        JSONObject json = new JSONObject().put("@type", "ScheduledSession").put("identifier", id)
                .put("name", session.getString("name")).put("description", session.optString("description"))
                .put("startDate", session.getString("startDate")).put("endDate", session.getString("endDate"))
                .put("duration", session.getInt("duration"))
                .put("activity", find(data.getJSONArray("activities"), "identifier", session.getString("activity")))
                .put("activityType", find(data.getJSONArray("activityTypes"), "identifier", session.getString("activityType")))
                .put("facility", find(data.getJSONArray("facilities"), "identifier", session.getString("facility")))
                .put("location", find(data.getJSONArray("sites"), "identifier", session.getString("site")))
                .put("leaders", leaders).put("price", session.getDouble("price")).put("priceCurrency", "GBP")
                .put("maximumAttendeeCapacity", session.getInt("capacity")).put("remainingAttendeeCapacity", Math.max(left, 0))
                .put("maximumWaitingListCapacity", session.getInt("waitingListCapacity")).put("waitingListCount", waiting.size());
        JSONObject mine = contactId != null ? reservationOf(data, id, contactId) : null;
        JSONArray actions = new JSONArray();
        if (mine != null) {
            String status = mine.getString("status");
            json.put("reservationIdentifier", mine.getString("identifier")).put("reservationStatus", status);
            if (status.equals("OnWaitingList")) {
                json.put("waitingListPosition", waiting.indexOf(mine) + 1);
                actions.put("ShowRemoveFromWaitingList");
            } else {
                actions.put("ShowCancelBooking");
            }
            if (status.equals("Reserved")) {
                json.put("activeOrderIdentifier", mine.getString("orderId"));
            }
        } else if (date(session.getString("startDate")).isAfter(OffsetDateTime.now(ZoneOffset.UTC))) {
            if (left > 0) {
                actions.put("ShowBook");
            } else if (waiting.size() < session.getInt("waitingListCapacity")) {
                actions.put("ShowAddToWaitingList");
            }
        }
        return json.put("potentialAction", actions);
    }

    /** A reservation as the API shows it: what it is for, its state, actions and cancellation terms. */
    private static JSONObject reservationJson(JSONObject data, JSONObject reservation) throws Exception {
        String status = reservation.getString("status");
        JSONObject json = new JSONObject().put("identifier", reservation.getString("identifier")).put("reservationStatus", status);
        JSONObject session = reservation.has("sessionId")
                ? find(data.getJSONArray("sessions"), "identifier", reservation.getString("sessionId")) : null;
        JSONObject item = session != null ? session(data, session, null) : slot(data, reservation.getString("slotId"));
        if (item == null) {
            return json;
        }
        JSONArray actions = new JSONArray();
        if (status.equals("OnWaitingList")) {
            actions.put("ShowRemoveFromWaitingList");
            json.put("waitingListPosition", waiting(data, reservation.getString("sessionId")).indexOf(reservation) + 1);
        } else if (!status.equals("Cancelled")) {
            actions.put("ShowCancelBooking");
        }
        if (status.equals("Reserved")) {
            json.put("activeOrderIdentifier", reservation.getString("orderId"));
        }
        double price = item.optDouble("price", 0);
        boolean late = date(item.getString("startDate")).isBefore(OffsetDateTime.now(ZoneOffset.UTC).plusHours(24));
        JSONObject terms = new JSONObject();
        if (price > 0 && late && status.equals("Confirmed")) {
            terms.put("userMessage", String.format(Locale.UK, "This starts within 24 hours: the fee of £%.2f is not refunded.", price))
                    .put("results", new JSONArray().put(new JSONObject().put("@type", "Charge").put("price", price)));
        } else {
            terms.put("userMessage", "You can cancel free of charge.").put("results", new JSONArray());
        }
        item.put("potentialAction", new JSONArray());
        return json.put("reservationFor", item).put("potentialAction", actions).put("cancellationAction", terms);
    }

    /* Facility uses */

    /** The slot its id names ("facility use id-yyyyMMddHHmm", UTC), when it is one of the use's; else null. */
    private static JSONObject slot(JSONObject data, String slotId) throws Exception {
        int split = slotId == null ? -1 : slotId.lastIndexOf('-');
        if (split < 0) {
            return null;
        }
        JSONObject use = find(data.getJSONArray("facilityUses"), "identifier", slotId.substring(0, split));
        OffsetDateTime start;
        try {
            start = java.time.LocalDateTime.parse(slotId.substring(split + 1), SLOT_KEY).atOffset(ZoneOffset.UTC);
        } catch (DateTimeParseException e) {
            return null;
        }
        int minutes = use == null ? 0 : (start.getHour() - use.getInt("firstHour")) * 60 + start.getMinute();
        if (use == null || minutes < 0 || minutes % use.getInt("slotMinutes") != 0 || start.getHour() >= use.getInt("lastHour")) {
            return null;
        }
        JSONObject json = new JSONObject().put("@type", "Slot").put("identifier", slotId)
                .put("startDate", ISO.format(start)).put("endDate", ISO.format(start.plusMinutes(use.getInt("slotMinutes"))))
                .put("duration", use.getInt("slotMinutes"))
                .put("facilityUse", new JSONObject().put("identifier", use.getString("identifier")).put("name", use.getString("name")))
                .put("description", use.optString("description"))
                .put("activity", find(data.getJSONArray("activities"), "identifier", use.getString("activity")))
                .put("activityType", find(data.getJSONArray("activityTypes"), "identifier", use.getString("activityType")))
                .put("location", find(data.getJSONArray("sites"), "identifier", use.getString("site")))
                .put("price", use.getDouble("price")).put("priceCurrency", "GBP");
        List<String> free = freeFacilities(data, json);
        JSONArray available = new JSONArray().put(new JSONObject().put("identifier", "0").put("name", "Any"));
        for (String facilityId : free) {
            available.put(find(data.getJSONArray("facilities"), "identifier", facilityId));
        }
        return json.put("maximumAttendeeCapacity", use.getJSONArray("facilities").length())
                .put("remainingAttendeeCapacity", free.size()).put("availableFacilities", available)
                .put("potentialAction", free.isEmpty() || !start.isAfter(OffsetDateTime.now(ZoneOffset.UTC))
                        ? new JSONArray() : new JSONArray().put("ShowBook"));
    }

    /** The facilities of the slot's facility use that no reservation holds at its time. */
    private static List<String> freeFacilities(JSONObject data, JSONObject slot) throws Exception {
        JSONObject use = find(data.getJSONArray("facilityUses"), "identifier", slot.getJSONObject("facilityUse").getString("identifier"));
        List<String> free = new ArrayList<>();
        for (int i = 0; i < use.getJSONArray("facilities").length(); i++) {
            free.add(use.getJSONArray("facilities").getString(i));
        }
        for (JSONObject reservation : list(data.getJSONArray("reservations"))) {
            String status = reservation.getString("status");
            if (slot.getString("identifier").equals(reservation.optString("slotId"))
                    && (status.equals("Confirmed") || status.equals("Reserved"))) {
                free.remove(reservation.getString("facilityId"));
            }
        }
        return free;
    }

    /* Stored cards */

    private static Backend.Reply page(int status, String body) {
        return new Backend.Reply(status, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>Add a card</title></head><body>" + body + "</body></html>");
    }

    /** The add-card form (posted back to the page's own address), with the message above it. */
    private static Backend.Reply cardForm(int status, String message) {
        return page(status, "<h1>Add a card</h1>" + (message.isEmpty() ? "" : "<p id=\"error\">" + message + "</p>")
                + "<form id=\"card\" method=\"post\">"
                + "<label>Card number <input name=\"number\" inputmode=\"numeric\"></label>"
                + "<label>Expiry (MM/YY) <input name=\"expiry\"></label>"
                + "<label>Security code <input name=\"securityCode\" inputmode=\"numeric\"></label>"
                + "<button type=\"submit\">Save card</button></form>");
    }

    /**
     * The posted add-card form: a card number that passes the Luhn check, an expiry month not
     * past and a 3- or 4-digit security code store the card for the link's member; the link is
     * then used up and the page sends the browser to the link's redirectUrl.
     */
    private static Backend.Reply storeCard(JSONObject legend, Backend.Request request) throws Exception {
        JSONObject link = find(legend.getJSONArray("captureLinks"), "token", request.path("token"));
        if (link == null) {
            return page(404, "<h1>Link expired</h1><p>Ask the app for a new one.</p>");
        }
        String number = request.form.containsKey("number") ? request.form.get("number").replaceAll("[ -]", "") : "";
        String code = request.form.containsKey("securityCode") ? request.form.get("securityCode").trim() : "";
        YearMonth expiry;
        try {
            expiry = YearMonth.parse(String.valueOf(request.form.get("expiry")).trim(), DateTimeFormatter.ofPattern("MM/yy"));
        } catch (DateTimeParseException e) {
            expiry = null;
        }
        if (!number.matches("[0-9]{12,19}") || !luhn(number)) {
            return cardForm(400, "The card number is not valid.");
        }
        if (expiry == null || expiry.isBefore(YearMonth.now(ZoneOffset.UTC))) {
            return cardForm(400, "The expiry date is not valid.");
        }
        if (!code.matches("[0-9]{3,4}")) {
            return cardForm(400, "The security code is not valid.");
        }
        String brand = number.startsWith("4") ? "Visa" : number.startsWith("5") ? "Mastercard"
                : number.startsWith("3") ? "American Express" : "Card";
        legend.getJSONArray("paymentCards").put(new JSONObject().put("identifier", "PM-" + Crypto.randomText("0123456789", 6))
                .put("contactId", link.getString("contactId")).put("name", brand + " ending " + number.substring(number.length() - 4))
                .put("expiry", expiry.format(DateTimeFormatter.ofPattern("MM/yy"))).put("securityCode", code));
        JSONArray links = legend.getJSONArray("captureLinks");
        for (int i = links.length() - 1; i >= 0; i--) {
            if (links.getJSONObject(i) == link) {
                links.remove(i);
            }
        }
        String redirect = link.getString("redirectUrl").replace("&", "&amp;").replace("\"", "&quot;");
        return page(200, "<meta http-equiv=\"refresh\" content=\"0; url=" + redirect + "\">"
                + "<h1>Card saved</h1><p><a id=\"close\" href=\"" + redirect + "\">Back to the app</a></p>");
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /* Orders */

    /** The member's open (Draft) order; a new empty one when create is set and there is none. */
    private static JSONObject basket(JSONObject data, String contactId, boolean create) throws Exception {
        for (JSONObject order : list(data.getJSONArray("orders"))) {
            if (order.getString("contactId").equals(contactId) && order.getString("status").equals("Draft")) {
                return order;
            }
        }
        if (!create) {
            return null;
        }
        JSONObject order = new JSONObject().put("identifier", "LO-" + Crypto.randomText("0123456789", 8))
                .put("contactId", contactId).put("status", "Draft").put("items", new JSONArray());
        data.getJSONArray("orders").put(order);
        return order;
    }

    private static JSONObject draftOrder(JSONObject data, String orderId, String contactId) throws Exception {
        JSONObject order = find(data.getJSONArray("orders"), "identifier", orderId);
        return order != null && order.getString("contactId").equals(contactId) && order.getString("status").equals("Draft")
                ? order : null;
    }

    private static double total(JSONObject order) throws Exception {
        double total = 0;
        for (JSONObject item : list(order.getJSONArray("items"))) {
            total += item.getDouble("price");
        }
        return total;
    }

    private static JSONObject orderJson(JSONObject data, JSONObject order) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject item : list(order.getJSONArray("items"))) {
            items.put(orderItemJson(data, item));
        }
        return new JSONObject().put("identifier", order.getString("identifier")).put("orderStatus", order.getString("status"))
                .put("orderItems", items)
                .put("totalPaymentDue", new JSONObject().put("price", total(order)).put("priceCurrency", "GBP"));
    }

    private static JSONObject orderItemJson(JSONObject data, JSONObject item) throws Exception {
        JSONObject booked = item.getString("itemType").equals("Session")
                ? find(data.getJSONArray("sessions"), "identifier", item.getString("itemId"))
                : slot(data, item.getString("itemId"));
        String name = item.getString("itemType").equals("Session") ? booked.getString("name")
                : booked.getJSONObject("facilityUse").getString("name");
        return new JSONObject().put("identifier", item.getString("identifier")).put("itemType", item.getString("itemType"))
                .put("price", item.getDouble("price"))
                .put("orderedItem", new JSONObject().put("identifier", item.getString("itemId")).put("name", name)
                        .put("startDate", booked.getString("startDate")).put("reservationIdentifier", item.getString("reservationId")));
    }

    /* Helpers */

    private interface Shape {
        JSONObject apply(JSONObject item) throws Exception;
    }

    /** {"totalRecords", "currentPage", "items"}: page pageNo (from 1) of pageSize items (all without). */
    private static JSONObject page(List<JSONObject> items, JSONObject body, Shape shape) throws Exception {
        int size = body.optInt("pageSize", items.size() == 0 ? 1 : items.size());
        int number = body.optInt("pageNo", 1);
        JSONArray page = new JSONArray();
        for (int i = (number - 1) * size; i >= 0 && i < Math.min(items.size(), number * size); i++) {
            page.put(shape.apply(items.get(i)));
        }
        return new JSONObject().put("totalRecords", items.size()).put("currentPage", number).put("items", page);
    }

    /** A date the app sends: ISO 8601 with "Z" or an offset, with or without its colon; null for none. */
    private static OffsetDateTime date(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return OffsetDateTime.parse(text);
        } catch (DateTimeParseException e) {
            return OffsetDateTime.parse(text, NO_COLON);
        }
    }

    private static boolean contains(JSONArray values, String value) {
        for (int i = 0; i < values.length(); i++) {
            if (value.equals(values.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static List<JSONObject> list(JSONArray array) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static JSONObject find(JSONArray items, String field, String value) throws Exception {
        for (int i = 0; value != null && i < items.length(); i++) {
            if (value.equals(items.getJSONObject(i).optString(field, null))) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }
}
