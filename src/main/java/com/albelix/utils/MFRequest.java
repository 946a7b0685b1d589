/*
 * Wraps one Volley GET that expects a JSON object back. Callers collect query params and headers,
 * then fire adds locale and User-Agent, calls the willSendRequest hook, encodes every param into
 * the URL and queues the request. Results and errors go to the MFResponseFactory passed in, if
 * any. Subclasses such as GSBaseRequest add shared params by overriding willSendRequest.
 */
package com.albelix.utils;

import android.os.Build;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MFRequest {

    protected MFResponseFactory response;
    protected String            uri;
    /**
     * Values are stored as Objects and turned into text with toString only when the URL is built.
     * Package access lets same-package subclasses such as GSBaseRequest write here directly.
     */
    Map<String, Object> params = new HashMap<String, Object>();
    Map<String, String> headers = new HashMap<String, String>();
    public boolean debug = true;
    /**
     * Holds the last URL built by fire.
     */
    protected String url;

    private boolean forceRefresh    = false;
    private boolean isRequiredCredentials;

    public MFRequest(String uri, MFResponseFactory response) {
        this.uri       = uri;
        this.response  = response;
        // VolleyLog.DEBUG is static, so each new request turns Volley's debug logging off for the
        // whole process.
        VolleyLog.DEBUG = false;
    }

    public void removeParam(String key) {
    }

    /**
     * Null and empty strings are skipped, which leaves any earlier value for the key unchanged.
     */
    public void addParam(String key, String value) {
        if (value != null && value.length() > 0) {
            params.put(key, value);
        }
    }

    /**
     * Numeric values are always stored and replace any earlier value for the key.
     */
    public void addParam(String key, int value) {
        params.put(key, value);
    }

    public void addParam(String key, float value) {
        params.put(key, value);
    }

    public void addParam(String key, Long value) {
        params.put(key, value);
    }

    public void addParam(String key, double value) {
        params.put(key, value);
    }

    public void addHeader(String key, String value) {
        try {
            headers.put(key, value);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void setUri(String uri){
        this.uri = uri;
    }

    /**
     * Order matters: locale and User-Agent go in first, then the hook runs so it can add or
     * replace params, and only then is the URL built from the final map.
     */
    public void fire() {
        try {
            addParam("locale" , Locale.getDefault().toString());

            String user_agent = App.instance().getString(R.string.app_user_agent) + "/" + App.instance().getVersionCode() + " Android " + Build.VERSION.RELEASE + " " + Build.MODEL;

            addHeader("User-Agent", user_agent);
            willSendRequest();

            RequestQueue queue = MFRequestQueue.getQueue();

            // For params {c=12, locale=en_US} this gives uri + "/?c=12&locale=en_US", with the
            // pairs in HashMap order.
            url = uri + "/?" + urlEncodeUTF8(params);

            if (debug) {
                Utils.logB("MFRequest", "--------------------------URL----------------------------");
                Utils.logB("MFRequest", url);
                Utils.logB("MFRequest", "--------------------------URL----------------------------");
            }
            // All params travel in the query string; the body is an empty JSON object.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject json) {
                    if (debug) {
                        Utils.logB("MFRequest", "--------------------------RSPONSE----------------------------");
                        Utils.logB("MFRequest",json.toString());
                        Utils.logB("MFRequest", "--------------------------RESPONSE END----------------------------");
                    }
                    // With no response factory, as in GSErrorLog, the result is dropped after
                    // logging.
                    if (response != null) {
                        response.didReceiveResponse(json);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (debug) {
                        Utils.logB("MFRequest", "--------------------------RSPONSE ERROR----------------------------");
                        if (error != null && error.getMessage() != null){
                            Utils.logB("MFRequest",error.getMessage());
                        }
                        Utils.logB("MFRequest", "--------------------------RSPONSE ERROR END ----------------------------");
                    }
                    if (response != null) {
                        response.didReceiveErrorResponse(error);
                    }
                }
            }) {
                // Supplies the collected headers, including the User-Agent set in fire, when
                // Volley sends the request.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    if (debug) {
                        Utils.logB("MFRequest", "--------------------------Headers----------------------------"+ headers.toString());
                    }
                    return headers;
                }
            };

            // Each attempt waits up to 40 s; the retry count and backoff multiplier are Volley's
            // defaults.
            int socketTimeout = 40000;// 40 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            request.setRetryPolicy(policy);
            // With forceRefresh set, Volley's cache is not used for this request.
            request.setShouldCache(!forceRefresh);
            queue.add(request);

        }catch (NullPointerException ex){
            // A NullPointerException while building the request, such as from a null value stored
            // through the Long overload, reaches the factory as a VolleyError instead of
            // propagating.
            Log.d("WWWWWW",ex.toString());
            if (response != null) {
                response.didReceiveErrorResponse(new VolleyError(ex));
            }
        }

    }

    /**
     * Empty hook that fire calls after adding the default params and before encoding them.
     */
    public void willSendRequest() {}

    /**
     * Java always supports UTF-8, so the checked exception is rethrown unchecked. For example, "a
     * b&c" becomes "a+b%26c".
     */
    static String urlEncodeUTF8(String s) {
        try {
            return URLEncoder.encode(s,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    /**
     * Joins key=value pairs with &, encoding each side; the order follows the map's iteration
     * order.
     */
    static String urlEncodeUTF8(Map<?,?> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?,?> entry : map.entrySet()) {
            if (sb.length()>0) {
                sb.append("&");
            }
            sb.append(String.format("%s=%s",
                    urlEncodeUTF8(entry.getKey().toString()),
                    urlEncodeUTF8(entry.getValue().toString())
            ));
        }
        return sb.toString();
    }

    /**
     * Read only inside fire, so it must be set before fire is called.
     */
    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    public interface Listener {
        void onSuccessResponse(Object result);
        void onErrorResponse(Object error);
    }
}
