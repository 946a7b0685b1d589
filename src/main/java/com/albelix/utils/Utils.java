package com.albelix.utils;

import android.util.Base64;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Static helpers shared by the whole app.
 */
public class Utils {

    public static void logB(String tag, String msg) {
        // Log refuses a null message, so null is written as the word "null".
        Log.d(tag, msg != null ? msg : "null");
    }

    /**
     * The payload of a JWT (its second part, Base64url) as JSON text.
     */
    public static String decoded(String jwt) throws UnsupportedEncodingException {
        // A token without a dot has no parts[1] and fails here with
        // ArrayIndexOutOfBoundsException.
        String[] parts = jwt.split("\\.");
        // JWT parts use the URL-safe alphabet and carry no padding or line breaks.
        byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return new String(payload, "UTF-8");
    }

    /**
     * The MD5 of the text's UTF-8 bytes as 32 lower-case hex digits (the ES login sends its
     * password so).
     */
    public static String md5(String text) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("MD5")
                    .digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps the leading zero and prints a negative byte unsigned: 10 gives "0a",
                // -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The amount in the currency (an ISO 4217 code) as the device's locale writes money, e.g.
     * "12,50 \u20ac"; with no or an unknown currency, the number with two decimals.
     */
    public static String formatPrice(String currency, float price) {
        java.text.NumberFormat format = java.text.NumberFormat.getCurrencyInstance();
        try {
            // Unknown codes throw IllegalArgumentException and null throws NullPointerException;
            // both fall back, e.g. 12.5 becomes "12.50".
            format.setCurrency(java.util.Currency.getInstance(currency));
        } catch (IllegalArgumentException | NullPointerException e) {
            return String.format(java.util.Locale.getDefault(), "%.2f", price);
        }
        return format.format(price);
    }

    /** Whether the URL is one of the app's own links (its scheme is the one ModuleLoaderActivity takes). */
    public static boolean isADeepLink(String url) {
        // Compared in lower case with the root locale, so an upper-case scheme matches too; the
        // constant must stay lower case.
        return url != null && url.toLowerCase(java.util.Locale.ROOT).startsWith(DEEP_LINK_SCHEME + ":");
    }

    /** The scheme of the app's own links, as the manifest's intent filter of ModuleLoaderActivity names it. */
    private static final String DEEP_LINK_SCHEME = "myfitapp";

    /** The whole stream as UTF-8 text (a raw resource, e.g. an HTML template); closes the stream. */
    public static String convertStreamToString(InputStream stream) {
        // "\\A" matches only at the start of input, so next() returns the whole stream; an empty
        // stream gives "".
        java.util.Scanner scanner = new java.util.Scanner(stream, "UTF-8").useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        return text;
    }

    /**
     * Stands where the app decodes its own hidden secrets: it decodes nothing and hands back
     * what it is given.
     */
    public static String getThakkolFrom(String encoded) {
        // Returns the argument unchanged; null comes back as null.
        return encoded;
    }

    /** The colour value of a colour resource. */
    public static int getColorFromResource(int colorRes) {
        // Resolved through the application context from App.instance().
        return android.support.v4.content.ContextCompat.getColor(com.albelix.myfitapplib.App.instance(), colorRes);
    }
}
