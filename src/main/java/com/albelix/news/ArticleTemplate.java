package com.albelix.news;

import android.content.Context;

import com.albelix.myfitapplib.R;
import com.albelix.utils.Utils;


/**
 * The HTML page of an article (news or info): the raw news_detal template with its [CSS_FILE] and
 * [BODY] placeholders filled; a missing value leaves its placeholder empty.
 */
public final class ArticleTemplate {

    private ArticleTemplate() {
    }

    public static String page(Context context, String cssPath, String body) {
        // The raw template is read again on every call.
        String template = Utils.convertStreamToString(context.getResources().openRawResource(R.raw.news_detal));
        // String.replace swaps every occurrence. CSS goes in before the body, so a "[CSS_FILE]"
        // inside the body text is left untouched; swapping the order would change that.
        return template.replace("[CSS_FILE]", cssPath == null ? "" : cssPath)
                .replace("[BODY]", body == null ? "" : body);
    }
}
