package com.albelix.news;

import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.rpc.MFBaseRequest;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a news module's articles: GET "<active host>/news/list/<moduleId>", beside the info list's
 * path. The listener gets the articles (never an empty list: no articles is error 1005).
 */
public class NewsRequest extends MFBaseRequest {

    public NewsRequest(MFRpcRequest.Listener<ArrayList<News>> listener, long moduleId) {
        // The host is read each time a request is built, so a host change applies to the next
        // request.
        super(Preferences.getActiveHost(App.instance()) + "/news/list/" + moduleId, listener);
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        JSONObject config = response.optJSONObject("config");
        // Without a config object, every article gets null base and CSS URLs.
        String baseUrl = config == null ? null : News.optString(config, "baseUrl");
        String defaultCssUrl = config == null ? null : News.optString(config, "defaultCssUrl");

        ArrayList<News> articles = new ArrayList<>();
        JSONArray data = response.optJSONArray("data");
        // A missing "data" array leaves the list empty, which is reported as an error.
        for (int i = 0; data != null && i < data.length(); i++) {
            try {
                News news = new News(data.getJSONObject(i));
                news.setNewsBaseUrl(baseUrl);
                news.setDefaultCssUrl(defaultCssUrl);
                articles.add(news);
            } catch (JSONException ignored) {
                // an article without id or title is left out
            }
        }

        // No articles, including when every entry failed to parse, goes to the error path with
        // MF_RESPONSE_NO_DATA_FOUND, so the listener never gets an empty success.
        if (articles.isEmpty()) {
            getError().setCode(MFResponseError.MF_RESPONSE_NO_DATA_FOUND);
            handleErrorResponse(getError());
        } else if (listener != null) {
            listener.onSuccessResponse(this, articles);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        if (listener != null) {
            listener.onErrorResponse(this, error);
        }
    }

    /** Unused: MFResponseError fills its own texts from its code. */
    @Override
    public String getErrorTitleFor(int errorCode) {
        return null;
    }

    @Override
    public String getErrorMessageFor(int errorCode) {
        return null;
    }
}
