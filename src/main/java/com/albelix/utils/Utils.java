package com.albelix.utils;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * Static helpers shared by the whole app.
 */
public class Utils {

    public static void logB(String tag, String msg) {
        Log.d(tag, msg != null ? msg : "null");
    }

    /**
     * The payload of a JWT (its second part, Base64url) as JSON text.
     */
    public static String decoded(String jwt) throws UnsupportedEncodingException {
        String[] parts = jwt.split("\\.");
        byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return new String(payload, "UTF-8");
    }

    /**
     * Stands where the app decodes its own hidden secrets: it decodes nothing and hands back
     * what it is given.
     */
    public static String getThakkolFrom(String encoded) {
        return encoded;
    }
}
