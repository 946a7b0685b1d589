package com.albelix.backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The content modules of the app's own backend (the active host): the info lists (InfoRequest,
 * GET /info/list/<moduleId>), the news lists (NewsRequest, GET /news/list/<moduleId>), the course
 * lists (CoursesRequest, GET /json/courseItems/<moduleId>) and the article style sheet
 * (/content/article.css). Each list answers only for a module of its type that belongs to the
 * club the app names in its "c" parameter. Seed: content.json, lists keyed by module id.
 */
final class Content {

    private static final int COURSE_LIST = 1;
    private static final int NEWS_LIST = 2;
    private static final int INFO_LIST = 3;

    private Content() {
    }

    static void register(final Backend backend) {
        backend.route("GET", "/info/list/{moduleId}", request -> {
            JSONObject entry = entry(backend, request, "info", INFO_LIST);
            if (entry == null) {
                return notFound(request);
            }
            return Backend.Reply.json(200, new JSONObject()
                    .put("config", config(backend))
                    .put("data", entry.getJSONArray("categories")));
        });

        // Newest article first.
        backend.route("GET", "/news/list/{moduleId}", request -> {
            JSONObject entry = entry(backend, request, "news", NEWS_LIST);
            if (entry == null) {
                return notFound(request);
            }
            JSONArray articles = entry.getJSONArray("articles");
            List<JSONObject> sorted = new ArrayList<>();
            for (int i = 0; i < articles.length(); i++) {
                sorted.add(articles.getJSONObject(i));
            }
            sorted.sort((a, b) -> b.optString("publishDate").compareTo(a.optString("publishDate")));
            return Backend.Reply.json(200, new JSONObject()
                    .put("config", config(backend))
                    .put("data", new JSONArray(sorted)));
        });

        backend.route("GET", "/json/courseItems/{moduleId}", request -> {
            JSONObject entry = entry(backend, request, "courses", COURSE_LIST);
            if (entry == null) {
                return notFound(request);
            }
            JSONObject reply = new JSONObject()
                    .put("banners", entry.getJSONArray("banners"))
                    .put("courseItemJSONDTOList", entry.getJSONArray("courseItems"));
            if (entry.has("shareFriends")) {
                reply.put("shareFriends", entry.getJSONObject("shareFriends"));
            }
            return Backend.Reply.json(200, backend.expand(reply));
        });

        backend.route("GET", "/content/article.css", request ->
                new Backend.Reply(200, "text/css; charset=UTF-8", backend.seed("content").getString("css")));
    }

    /**
     * The seed entry of list (keyed by moduleId) for the path's module, when that module has the
     * given type and belongs to the club the request names; else null.
     */
    private static JSONObject entry(Backend backend, Backend.Request request, String list, int type) throws Exception {
        String moduleId = request.path("moduleId");
        JSONObject module = backend.find("modules", "modules", "id", moduleId);
        if (module == null || module.optInt("type") != type
                || !String.valueOf(module.optInt("clubId")).equals(request.param("c"))) {
            return null;
        }
        return backend.find("content", list, "moduleId", moduleId);
    }

    private static JSONObject config(Backend backend) throws Exception {
        return new JSONObject()
                .put("baseUrl", backend.url() + "/content/")
                .put("defaultCssUrl", backend.url() + "/content/article.css");
    }

    private static Backend.Reply notFound(Backend.Request request) {
        return Backend.Reply.error(404, "MODULE_NOT_FOUND", "No list for module " + request.path("moduleId")
                + " of club " + request.param("c"));
    }
}
