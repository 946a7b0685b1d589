/*
 * Base for backend calls made on Volley. A subclass collects parameters and headers, then fire
 * picks a send path from the method and content type, builds a Volley request and adds it to the
 * queue from MFRequestQueue. Each path sets User-Agent and calls willSendRequest before the URL or
 * body is built, so subclass additions are included. Parameters live in one JSONObject, used as
 * the GET query string, the JSON body (wrapped under rootKey when set) or the form body. Volley
 * callbacks record elapsed time and route to handleSuccessResponse or didReceiveErrorResponse.
 */
package com.albelix.rpc;

import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.utils.MFRequestQueue;
import com.albelix.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class MFRpcRequest {

    public JSONObject errorBody;
    protected String uri;
    /**
     * The address Volley is sent to. The GET and JSON paths derive it from uri, while the form and
     * DELETE paths send to the value already here, so setUrl must be called before fire for those
     * two.
     */
    protected String url;
    protected Listener listener;
    /**
     * Every getHeaders override returns this map by reference, so whatever is in it when Volley
     * asks for headers is what gets sent.
     */
    Map<String, String> headers = new HashMap<>();
    /**
     * The parameter store shared by every send path; JSONObject.put replaces an existing name, so
     * the last value added wins.
     */
    public JSONObject postParams = new JSONObject();
    public boolean debug = true;
    /**
     * With zero retries, a JSON body request is attempted only once by Volley, even after a
     * timeout.
     */
    public static final int POST_MAX_REQUEST_RETRIES = 0;
    /**
     * Read only on the GET path; true makes Volley parse the response as a top-level JSON array.
     */
    public boolean isArrayRequest = false;
    /**
     * Both times are in milliseconds; fire stamps requestedTime and updateExecutionTime derives
     * the difference.
     */
    public long executionTime;
    public long requestedTime;
    private boolean forceRefresh = false;
    /**
     * Uses MFRPCMethod values, which match Volley's Request.Method numbers (GET 0, POST 1, PUT 2,
     * DELETE 3), so the value is passed to Volley unchanged.
     */
    private int requestMethod = MFRPCMethod.GET;
    /**
     * firePost wraps the parameters under this key; with the default, params {a:1} go out as
     * {"data":{"a":1}}, and with null they are sent as the top-level body.
     */
    public String rootKey = "data";

    /**
     * Consulted only for methods other than GET and DELETE; json and none both lead to firePost.
     */
    public MFRpcRequestContentType requestContentType = MFRpcRequestContentType.json;
    private Object requestTag;

    public MFRpcRequest(String uri, Listener listener) {
        this.uri = uri;
        this.listener = listener;
        // Switches off Volley's verbose logging for the whole process each time a request is
        // built.
        VolleyLog.DEBUG = false;
    }

    /* Wrappers for setting request parameters */
    public void addParam(String name, Object value) {
        // Every overload stores into postParams. A JSONException from put, such as one for a NaN
        // or infinite number, is printed and the parameter is dropped.
        try {
            postParams.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addParam(String name, String value) {
        // In Android's org.json, putting a null value removes the name instead of storing a JSON
        // null, so a null config value simply leaves the parameter out.
        try {
            postParams.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addParam(String name, boolean value) {
        try {
            postParams.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addParam(String name, JSONObject value) {
        try {
            postParams.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void removeParam(String name) {
    }

    public void addParam(String name, JSONArray value) {
        try {
            postParams.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void addParam(String name, int value) {
        try {
            postParams.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addParam(String name, float value) {
        // The float widens to double before it is stored, so it may print with extra digits: 0.1f
        // becomes 0.10000000149011612.
        try {
            postParams.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addParam(String name, Long value) {
        try {
            postParams.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addParam(String name, long value) {
        try {
            postParams.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addParam(String name, double value) {
        try {
            postParams.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addHeader(String key, String value) {
        try {
            // An existing key is replaced, so the User-Agent added on each fire overwrites the
            // earlier one rather than duplicating it.
            headers.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setUri(String uri) {
        // The GET and JSON paths rebuild url from uri at send time, so changing uri before fire is
        // enough on those paths.
        this.uri = uri;
    }

    public void fire() {
        // requestedTime is stamped before dispatch, so executionTime covers preparation as well as
        // the network round trip. GET and DELETE are chosen by method alone; for any other method,
        // form encoding is used only when requestContentType is xWwwFormUrlencoded. For example,
        // PUT with json goes through firePost with method 2.
        this.requestedTime = System.currentTimeMillis();
        if (this.requestMethod == MFRPCMethod.GET) {
            this.fireGet();
        } else if (this.requestMethod == MFRPCMethod.DELETE) {
            this.fireDeleteRequest();
        } else if (this.requestContentType
                == MFRpcRequestContentType.xWwwFormUrlencoded) {
            this.fireFormRequest();
        } else {
            this.firePost();
        }
    }

    private void fireGet() {
        RequestQueue requestQueue = MFRequestQueue.getQueue();

        debug = true; // always print for debugging
        try {
            this.addHeader("User-Agent",
                    App.instance().getString(R.string.app_user_agent) + "/"
                            + App.instance().getVersionCode() + " Android "
                            + Build.VERSION.RELEASE + " " + Build.MODEL);

            // The hook runs before the URL is built, so parameters added by subclasses become part
            // of the query string.
            this.willSendRequest();

            if (postParams.length() > 0) {
                // Example: uri "/x" with params {c:5, q:"a b"} gives "/x?c=5&q=a+b", with pairs in
                // the object's iteration order.
                this.url = uri + "?" + urlEncodeUTF8(this.postParams);
            } else {
                this.url = uri;
            }

            Utils.logB("MFRpcRequest", this.url);

            Utils.logB("MFRpcRequest", this.headers.keySet().toString());
            Utils.logB("MFRpcRequest", this.postParams.toString());

            // Removing the cache entry keyed by this URL makes Volley fetch fresh data instead of
            // serving a cached response.
            if (this.forceRefresh) {
                // remove cache
                requestQueue.getCache().remove(this.url);
            }
        } catch (NullPointerException e) {
            // The exception is printed, and the request is still built and queued with whatever
            // was prepared before it.
            e.printStackTrace();
        }

        Response.Listener responseSuccessListener = new Response.Listener() {
            public void onResponse(Object responseDataObject) {
                updateExecutionTime();

                if (debug) {
                    Utils.logB("MFRpcRequest", "On Success Response");
                }
                // A top-level array is wrapped as {"data":[...]} so that handleSuccessResponse
                // always receives a JSONObject.
                if (responseDataObject instanceof JSONArray) {

                    JSONObject parentObject = new JSONObject();
                    try {
                        parentObject.put("data", responseDataObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    handleSuccessResponse(parentObject);
                } else {
                    handleSuccessResponse((JSONObject) responseDataObject);
                }
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {

                updateExecutionTime();

                if (debug)
                    Utils.logB("On ErrorResponse", error.getMessage());

                didReceiveErrorResponse(error);
            }
        };

        JsonRequest jsonRequest;

        if (isArrayRequest) {
            // requestMethod is always GET here, because fire chooses this path only for GET.
            jsonRequest = new JsonArrayRequest(requestMethod, url, new JSONArray(), responseSuccessListener, responseErrorListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Returns the live map, so User-Agent and every header a subclass added are
                    // sent.
                    return headers;
                }
            };
        } else {
            jsonRequest = new JsonObjectRequest(requestMethod, url, new JSONObject(), responseSuccessListener, responseErrorListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return headers;
                }
            };
        }
        // A 12-second socket timeout with Volley's default retry count and backoff, so a GET can
        // be sent more than once.
        int socketTimeout = 12000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonRequest.setRetryPolicy(policy);


        requestQueue.add(jsonRequest);
    }

    private void firePost() {
        VolleyLog.DEBUG = false;

        RequestQueue requestQueueForPost = MFRequestQueue.getQueue();


        JSONObject jsonObject = new JSONObject();

        try {
            this.addHeader("User-Agent",
                    App.instance().getString(R.string.app_user_agent) + "/"
                            + App.instance().getVersionCode() + " Android "
                            + Build.VERSION.RELEASE + " " + Build.MODEL);

            this.willSendRequest();

            try {
                if (this.rootKey != null) {
                    jsonObject.put(this.rootKey, this.postParams);
                } else {
                    // With rootKey null, the body is postParams itself rather than a wrapper
                    // around it.
                    jsonObject = this.postParams;
                }
            } catch (JSONException e) {
            }

            Utils.logB("MFRpcRequest", uri);
            Utils.logB("MFRpcRequest", jsonObject.toString());

            Utils.logB("MFRpcRequest", this.headers.keySet().toString());

            if (this.forceRefresh) {
                // remove cache
                requestQueueForPost.getCache().remove(this.url);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // JSON body calls send to uri unchanged; parameters travel only in the body.
        this.url = this.uri;

        JsonObjectRequest requestPost = new JsonObjectRequest(requestMethod, this.url, jsonObject, new Response.Listener() {
            public void onResponse(Object responseDataObject) {
                updateExecutionTime();
                if (debug) {
                    Utils.logB("MFRpcRequest", "On Success Response");
                }
                // A null response is passed on as null, so handleSuccessResponse must accept null.
                if (responseDataObject != null)
                    handleSuccessResponse((JSONObject) responseDataObject);
                else
                    handleSuccessResponse(null);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {

                updateExecutionTime();

                if (debug)
                    Utils.logB("MFRpcRequest", error.getMessage());

                didReceiveErrorResponse(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        // A 20-second timeout with POST_MAX_REQUEST_RETRIES (0) retries allows a single attempt of
        // up to 20 s.
        int socketTimeout = 20000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, POST_MAX_REQUEST_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        requestPost.setRetryPolicy(policy);


        requestQueueForPost.add(requestPost);

    }

    private void fireFormRequest() {

        RequestQueue requestQueue = MFRequestQueue.getQueue();
        debug = true;
        try {
            this.addHeader("User-Agent",
                    App.instance().getString(R.string.app_user_agent) + "/"
                            + App.instance().getVersionCode() + " Android "
                            + Build.VERSION.RELEASE + " " + Build.MODEL);

            this.willSendRequest();

            Utils.logB("MFRpcRequest", this.url);
            Utils.logB("MFRpcRequest", this.headers.keySet().toString());

            if (this.forceRefresh) {
                // remove cache
                requestQueue.getCache().remove(this.url);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        StringRequest stringRequest = new StringRequest(requestMethod,
                this.url, new Response.Listener<String>() {

            @Override
            public void onResponse(String stringResponse) {
                JSONObject responseDataObject = null;
                try {
                    // The response text is parsed here. Text that is not a JSON object is reported
                    // through didReceiveErrorResponse with a null VolleyError, so overrides must
                    // cope with null.
                    responseDataObject = new JSONObject(stringResponse);
                    handleSuccessResponse((JSONObject) responseDataObject);

                } catch (JSONException e) {
                    didReceiveErrorResponse(null);
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                updateExecutionTime();

                if (debug)
                    Utils.logB("MFRpcRequest", error.getMessage());

                didReceiveErrorResponse(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // Builds the body from postParams when Volley asks for it, using the same encoding
                // as a GET query string: {a:"x y"} becomes a=x+y. The encoded text is plain ASCII,
                // so getBytes yields the UTF-8 that the content type declares.
                String paramString = urlEncodeUTF8(postParams);
                byte[] body = paramString.getBytes();
                return body;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        int socketTimeout = 12000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);

        requestQueue.add(stringRequest);

    }

    private void fireDeleteRequest() {

        RequestQueue requestQueue = MFRequestQueue.getQueue();
        debug = true;
        try {
            this.addHeader("User-Agent",
                    App.instance().getString(R.string.app_user_agent) + "/"
                            + App.instance().getVersionCode() + " Android "
                            + Build.VERSION.RELEASE + " " + Build.MODEL);

            this.willSendRequest();

            Utils.logB("MFRpcRequest", this.url);
            Utils.logB("MFRpcRequest", this.headers.keySet().toString());

            if (this.forceRefresh) {
                // remove cache
                requestQueue.getCache().remove(this.url);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Uses Volley's DELETE directly rather than requestMethod. No body is overridden, so
        // parameters are not sent, and success always reports null whatever the response text is.
        StringRequest stringRequest = new StringRequest(Request.Method.DELETE,
                this.url, new Response.Listener<String>() {

            @Override
            public void onResponse(String stringResponse) {

                handleSuccessResponse(null);


            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                updateExecutionTime();

                if (debug)
                    Utils.logB("MFRpcRequest", error.getMessage());

                didReceiveErrorResponse(error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };
        int socketTimeout = 12000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);

        requestQueue.add(stringRequest);

    }


    public boolean isForceRefresh() {
        return forceRefresh;
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    /**
     * An empty hook that each send path calls once per fire, after User-Agent is set and before
     * the URL or body is built; subclasses add parameters and headers here.
     */
    public void willSendRequest() {

    }

    static String urlEncodeUTF8(String s) {
        try {
            // UTF-8 is a charset every Java platform must support, so the wrapped exception is not
            // expected to be thrown.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    public static String urlEncodeUTF8(JSONObject map) {
        // Joins every pair as key=value with both sides form-encoded (a space becomes +),
        // separated by &. Values use toString, so nested objects go out as JSON text: {f:{a:1}}
        // gives f=%7B%22a%22%3A1%7D.
        StringBuilder sb = new StringBuilder();
        Iterator<String> keys = map.keys();
        while (keys.hasNext()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            String key = keys.next();
            try {
                Object val = map.get(key);
                sb.append(String.format("%s=%s",
                        urlEncodeUTF8(key.toString()),
                        urlEncodeUTF8(val.toString())
                ));
            } catch (JSONException e) {
            }
        }
        return sb.toString();
    }

    public static String urlEncodeUTF8(Map<?, ?> map) {
        // Same encoding for a plain Map; a null key or value makes toString throw
        // NullPointerException.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(String.format("%s=%s",
                    urlEncodeUTF8(entry.getKey().toString()),
                    urlEncodeUTF8(entry.getValue().toString())
            ));
        }
        return sb.toString();
    }

    //	/////////////////////////////////////////
///////////////Utility Methods//////////
    /////////////////////////////////////////
    public void updateExecutionTime() {
        // Example: fired at 1000 ms and answered at 1350 ms gives 350.
        this.executionTime = System.currentTimeMillis() - requestedTime;
    }


    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The subclass endpoints for results; the send paths call handleSuccessResponse directly and
     * reach handleErrorResponse through didReceiveErrorResponse.
     */
    public abstract void handleErrorResponse(MFResponseError error);

    public abstract void handleSuccessResponse(JSONObject response);

    public abstract String getErrorTitleFor(int errorCode);

    public abstract String getErrorMessageFor(int errorCode);

    public String getUri() {
        return uri;
    }

    public int getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(int requestMethod) {
        this.requestMethod = requestMethod;
    }

    public Object getRequestTag() {
        return requestTag;
    }

    public void setRequestTag(Object requestTag) {
        this.requestTag = requestTag;
    }

    public long getExecutionTime() {
        return this.executionTime;
    }

    //	/////////////////////////////////////////
//////////////Nested Class////////////////
    /////////////////////////////////////////

    public interface Listener<E> {

        /**
         * A typed callback that the caller passes to the constructor; it is kept in listener for
         * subclasses to notify.
         */
        void onErrorResponse(MFRpcRequest request, MFResponseError error);

        void onSuccessResponse(MFRpcRequest request, E response);
    }

    public interface MFRPCMethod {
        int GET = 0;
        int POST = 1;
        int PUT = 2;
        int DELETE = 3;
    }

    /**
     * Chooses the body format for calls other than GET and DELETE; only xWwwFormUrlencoded changes
     * the send path.
     */
    public enum MFRpcRequestContentType {
        json, xWwwFormUrlencoded, none
    }

    /**
     * The default ignores the failure; MFBaseRequest overrides it to map the VolleyError to a
     * code.
     */
    public void didReceiveErrorResponse(final VolleyError volleyError) {
    }

}
