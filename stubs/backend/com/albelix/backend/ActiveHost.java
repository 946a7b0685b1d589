/*
 * Registers GET handlers that answer from seed data: each looks up a record with backend.find or
 * scans a seed array, and returns it inside {"data": ...}, or a 404 error reply when it is
 * missing. Module, tag and config objects pass through backend.expand before they are sent.
 * getConfig gathers the clubs and modules for the app's clubIds and adds one beacon region per
 * seed beacon. Pages are sent as HTML, or as a PDF built by pdf() when the name ends in .pdf. The
 * Kinesis POST appends records to the shared seed "records" array while holding a lock on that
 * array.
 */
package com.albelix.backend;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's own backend (the "active host" of Preferences.getActiveHost): served at the root of
 * the stand-in, paths as the app's MFBaseRequest classes build them. MFBaseRequest reads only the
 * status code of an error (404 → API_404). Also serves the static pages of the web modules
 * (/pages) and the Kinesis event stream (/kinesis). Seed: config.json (apps), club.json,
 * modules.json (modules, tags), pages.json; Kinesis records are stored in kinesis.json's "records".
 */
final class ActiveHost {

    private ActiveHost() {
    }

    static void register(final Backend backend) {
        // ConfigSync: GET /AppConfig/getConfig?appid=...&c=...&uid=...
        backend.route("GET", "/AppConfig/getConfig", request -> {
            JSONObject app = backend.find("config", "apps", "appid", request.param("appid"));
            if (app == null) {
                return Backend.Reply.error(404, "APP_NOT_FOUND", "No app " + request.param("appid"));
            }
            JSONArray clubIds = app.getJSONArray("clubIds");
            JSONArray clubs = new JSONArray();
            JSONArray modules = new JSONArray();
            for (int i = 0; i < clubIds.length(); i++) {
                JSONObject club = backend.find("club", "clubs", "id", clubIds.getString(i));
                clubs.put(new JSONObject().put("id", club.getInt("id")).put("name", club.getString("name"))
                        .put("accountId", JSONObject.NULL));
                JSONArray all = backend.seed("modules").getJSONArray("modules");
                for (int j = 0; j < all.length(); j++) {
                    if (all.getJSONObject(j).optInt("clubId") == club.getInt("id")) {
                        modules.put(backend.expand(all.getJSONObject(j)));
                    }
                }
            }
            // The regions of the seed beacons (checkin.json), named after their location.
            JSONArray beacons = backend.seed("checkin").getJSONArray("beacons");
            JSONArray regions = new JSONArray();
            for (int i = 0; i < beacons.length(); i++) {
                JSONObject beacon = beacons.getJSONObject(i);
                regions.put(new JSONObject().put("uuid", beacon.getString("uuid")).put("major", beacon.getInt("major"))
                        .put("name", backend.find("checkin", "locations", "locationId", beacon.getString("locationId")).getString("name")));
            }
            JSONObject data = new JSONObject()
                    .put("config", backend.expand(app.getJSONObject("config")))
                    .put("defaultClubId", app.getInt("defaultClubId"))
                    .put("clubs", clubs)
                    .put("modules", modules)
                    .put("beaconRegions", regions);
            return Backend.Reply.json(200, new JSONObject().put("data", data));
        });

        // ClubRequest: GET /Club/getClub/<clubId>
        backend.route("GET", "/Club/getClub/{clubId}", request -> {
            JSONObject club = backend.find("club", "clubs", "id", request.path("clubId"));
            if (club == null) {
                return Backend.Reply.error(404, "CLUB_NOT_FOUND", "No club " + request.path("clubId"));
            }
            return Backend.Reply.json(200, new JSONObject().put("data", new JSONObject(club.toString())));
        });

        // GetAccountInfoApi: GET /AccountPub/account/<accountId>?appid=...&c=...
        backend.route("GET", "/AccountPub/account/{accountId}", request -> {
            JSONObject account = backend.find("club", "accounts", "id", request.path("accountId"));
            if (account == null) {
                return Backend.Reply.error(404, "ACCOUNT_NOT_FOUND", "No account " + request.path("accountId"));
            }
            return Backend.Reply.json(200, new JSONObject().put("data", new JSONObject(account.toString())));
        });

        // ModuleInfoRequest: GET /Module/getModule/<moduleId>
        backend.route("GET", "/Module/getModule/{moduleId}", request -> {
            JSONObject module = backend.find("modules", "modules", "id", request.path("moduleId"));
            if (module == null) {
                return Backend.Reply.error(404, "MODULE_NOT_FOUND", "No module " + request.path("moduleId"));
            }
            return Backend.Reply.json(200, new JSONObject().put("data", backend.expand(module)));
        });

        // TagApiRequest: GET /Tag/getByDeepLinkURL/?url=<deep link>
        backend.route("GET", "/Tag/getByDeepLinkURL/", request -> {
            JSONArray tags = backend.seed("modules").getJSONArray("tags");
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tag = backend.expand(tags.getJSONObject(i));
                if (tag.getString("deepLinkUrl").equals(request.param("url"))) {
                    return Backend.Reply.json(200, new JSONObject().put("data", new JSONObject().put("tag", tag)));
                }
            }
            return Backend.Reply.error(404, "TAG_NOT_FOUND", "No tag for " + request.param("url"));
        });

        // The pages of the web modules: an HTML page, or a one-page PDF for a name ending in .pdf.
        backend.route("GET", "/pages/{name}", request -> {
            JSONObject page = backend.find("pages", "pages", "name", request.path("name"));
            if (page == null) {
                return new Backend.Reply(404, "text/html; charset=UTF-8", "<html><body>Not found</body></html>");
            }
            if (page.getString("name").endsWith(".pdf")) {
                return new Backend.Reply(200, "application/pdf", pdf(page.getString("title"), page.getString("text")));
            }
            return new Backend.Reply(200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                    + "<title>" + page.getString("title") + "</title></head><body><h1>" + page.getString("title")
                    + "</h1><p>" + page.getString("text") + "</p></body></html>");
        });

        // KinesisEventLog.submit: POST /kinesis with a JSON array of event records.
        backend.route("POST", "/kinesis", request -> {
            JSONArray records;
            try {
                records = new JSONArray(request.body);
            } catch (org.json.JSONException e) {
                return Backend.Reply.error(400, "BAD_RECORDS", "The body is not a JSON array");
            }
            JSONArray stored = backend.seed("kinesis").getJSONArray("records");
            synchronized (stored) {
                for (int i = 0; i < records.length(); i++) {
                    stored.put(records.get(i));
                }
            }
            return Backend.Reply.json(200, new JSONObject().put("accepted", records.length()));
        });
    }

    /** A one-page PDF (A4) showing title and text; ASCII only, byte offsets in its xref table. */
    static String pdf(String title, String text) {
        String content = "BT /F1 18 Tf 50 780 Td (" + escape(title) + ") Tj 0 -30 Td /F1 11 Tf ("
                + escape(text) + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.getBytes(StandardCharsets.US_ASCII).length + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        return pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n").toString();
    }

    private static String escape(String text) {
        return text.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }
}
