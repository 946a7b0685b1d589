package com.albelix.backend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.albelix.myfitapplib.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's browser for the GS payment page: Robolectric's WebView loads no page and runs no
 * script, so this loads what the payment screen's web view was asked to load (with the headers it
 * was given), follows one of the page's links as the web view would, and makes the last page's
 * NativeBridge call on the object the screen registered under that name.
 */
public final class GSPaymentPage {

    private static final Pattern BRIDGE_CALL = Pattern.compile("NativeBridge\\.(\\w+)\\((.*?)\\);");

    private GSPaymentPage() {
    }

    /**
     * Opens the page, taps the link with the given id ("pay" or "cancel") unless the page already
     * ends the payment, and runs the bridge call. Returns the last page's HTML.
     */
    public static String complete(Activity payment, String linkId) throws Exception {
        WebView webView = (WebView) payment.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(webView);
        String page = get(web.getLastLoadedUrl(), web.getLastAdditionalHttpHeaders());
        if (!BRIDGE_CALL.matcher(page).find()) {
            Matcher link = Pattern.compile("id=\"" + linkId + "\" href=\"([^\"]+)\"").matcher(page);
            if (!link.find()) {
                throw new AssertionError("No link " + linkId + " on the payment page: " + page);
            }
            String url = link.group(1).replace("&amp;", "&");
            if (!web.getWebViewClient().shouldOverrideUrlLoading(webView, url)) {
                webView.loadUrl(url);
            }
            page = get(url, Collections.<String, String>emptyMap());
        }
        Matcher call = BRIDGE_CALL.matcher(page);
        if (!call.find()) {
            throw new AssertionError("The page makes no NativeBridge call: " + page);
        }
        JSONArray args = new JSONArray("[" + call.group(2) + "]");
        Object bridge = web.getJavascriptInterface("NativeBridge");
        // Any public method with the call's name and argument count is taken, and every argument
        // is passed as a String or null; Android exposes only @JavascriptInterface methods and
        // converts JavaScript numbers and booleans to the parameter types.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(call.group(1)) && method.getParameterTypes().length == args.length()) {
                Object[] values = new Object[args.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = args.isNull(i) ? null : args.getString(i);
                }
                method.invoke(bridge, values);
                shadowOf(Looper.getMainLooper()).idle();
                return page;
            }
        }
        throw new AssertionError("NativeBridge has no method " + call.group(1));
    }

    private static String get(String url, Map<String, String> headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
