package com.albelix.news;

import android.content.Context;

import com.albelix.myfitapplib.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The HTML page of an article (news or info): the raw news_detal template with its [CSS_FILE] and
 * [BODY] placeholders filled; a missing value leaves its placeholder empty.
 */
public final class ArticleTemplate {

    private ArticleTemplate() {
    }

    public static String page(Context context, String cssPath, String body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = context.getResources().openRawResource(R.raw.news_detal)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        String template = new String(out.toByteArray(), StandardCharsets.UTF_8);
        return template.replace("[CSS_FILE]", cssPath == null ? "" : cssPath)
                .replace("[BODY]", body == null ? "" : body);
    }
}
