/*
 * Base for asynchronous requests to the private SL API. Subclasses supply getPath and may set
 * httpMethodName, fill the body or query parameters, and override the hooks. fire builds an OkHttp
 * client carrying an AwsInterceptor made from the Cognito credentials provider, then enqueues the
 * request. The outcome is routed to handleSuccessResponse or to didReceiveErrorResponse, which
 * maps status codes into the shared MFResponseError before calling handleErrorResponse.
 * requestedTime and executionTime record how long each call took.
 */
package com.albelix.aws;

import android.net.Uri;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.albelix.config.Config;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class  SLApiClient {

    /**
     * Created lazily by getError and never reset in this class, so codes set by earlier calls on
     * the same instance remain.
     */
    private MFResponseError error;

    /**
     * fire has branches only for "GET" and "POST"; with any other value no method is set, and the
     * OkHttp builder defaults to GET.
     */
    protected String httpMethodName = "GET";
    public JSONObject bodyParams = new JSONObject();

    public JSONObject queryStringParameters = new JSONObject();
    public JSONObject headers = new JSONObject();
    /**
     * Stored for subclasses; this base class never invokes it.
     */
    protected ResultListener listener;
    private String urlPath;
    public long requestedTime ;
    public long executionTime;

    public interface ResultListener<E> {
        public void onSuccessResponse(SLApiClient caller, E response);
        public void onErrorResponse(SLApiClient caller, MFResponseError error);
    }


    /**
     * Relative path placed after a "/" following the private base URL.
     */
    public abstract String getPath();

    public SLApiClient(ResultListener callback) {
        listener = callback;
    }

    /**
     * JSONObject.put rejects a null key or a non-finite number; the exception is printed and the
     * parameter dropped.
     */
    public void addQueryParam(String key, Object value) {
        try {
            queryStringParameters.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addBodyParam(String key, Object value) {
        try {
            bodyParams.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addHeader(String key, String value) {
        try {
            headers.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void fire() {

        // Runs before getPath, so a subclass can set up fields that getPath depends on.
        this.willSendRequest();
        this.urlPath = this.getPath();
        // Get AWS credentials.
        try {
            final CognitoCachingCredentialsProvider credentialsProvider =
                    AWSConfig.getInstance().getCredentialsProvider();
            // Every request from this client passes through the interceptor, built with the
            // service name execute-api and the configured region.
            final AwsInterceptor interceptor = new AwsInterceptor(credentialsProvider, "execute-api", Config.getInstance().getAppSyncRegion());
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .addInterceptor(interceptor)
                    .build();

            Request.Builder builder = new Request.Builder();
            // Default URL; for a GET with query parameters it is replaced below.
            builder.url(Config.getSlPrivateUrl()+"/"+urlPath);
            if(this.httpMethodName == "POST") {
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), bodyParams.toString());
                builder.post(body);
            } else if(this.httpMethodName == "GET") {
                if(this.queryStringParameters.keys() != null) {
                    // Uri.Builder percent-encodes each pair. For example, path "items" with
                    // {"q":"a b"} becomes base/items?q=a%20b. The URL is replaced only when at
                    // least one parameter exists.
                    Uri.Builder urlBuilder = Uri.parse(Config.getSlPrivateUrl()).buildUpon();
                    if(urlPath != null) {
                        urlBuilder.appendPath(urlPath);
                    }
                    Iterator<String> iterator =  this.queryStringParameters.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        try {
                            urlBuilder.appendQueryParameter(key, this.queryStringParameters.get(key).toString());
                        } catch (JSONException e) {

                        }
                    }

                    if(this.queryStringParameters.length() != 0){
                        builder.url(urlBuilder.build().toString());
                    }

                }
            }
            Log.d("HTTP BODY", bodyParams.toString());
            // Taken just before enqueueing; both callbacks compute executionTime from it.
            requestedTime = System.currentTimeMillis();
            // OkHttp runs these callbacks on its background dispatcher threads, not the Android
            // main thread.
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    updateExecutionTime();
                    // A DNS failure is marked 1002; other I/O failures keep whatever code the
                    // error already held. Passing null skips the status mapping.
                    if(e instanceof UnknownHostException){
                        getError().setCode(1002);
                    }
                    didReceiveErrorResponse(null);
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    updateExecutionTime();
                    // The status is stored before parsing, so error handlers can read it.
                    getError().setHttpStatusCode( response.code());
                    boolean hasSuccessAccess = false;
                    // try-with-resources closes the body after it is read.
                    try(ResponseBody body = response.body()) {
                        final String responseText = body.string();
                        int responseCode = response.code();
                        Log.d("HTTP STATUS", Integer.toString(responseCode));
                        // A status below 400 with a JSON body takes the success path even when
                        // handleSuccessResponse finds ERROR_RESPONSE. Non-JSON bodies and statuses
                        // of 400 or above go to the error path.
                        if (responseCode < 400) {
                            try {
                                JSONObject jsonObject = new JSONObject(responseText);
                                hasSuccessAccess = true;
                                handleSuccessResponse(jsonObject);

                            } catch (JSONException e) {
                                e.printStackTrace();

                            }
                        }
                    }
                    if(!hasSuccessAccess) {
                        didReceiveErrorResponse(response);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void willSendRequest() {

    }


    /**
     * Maps 401 and 403 to 1007 and clears cached credentials, 400 to 1011 and 404 to 1008. Other
     * statuses keep the raw HTTP code, and a null response leaves the code unchanged.
     */
    public void didReceiveErrorResponse(Response response) {

        if(response != null) {
            int code = response.code();
            getError().setCode(code);
            if(code == 401 || code == 403) {
                AWSConfig.getInstance().clearCredentials();
                getError().setCode(1007);
            } else if(code == 400) {
                getError().setCode(1011);
            } else if(code == 404) {
                getError().setCode(1008);
            }

        }


        handleErrorResponse(this.getError());
    }

    /**
     * Empty hook for subclasses; it receives the shared error object.
     */
    public void handleErrorResponse(MFResponseError err) {
    }

    /**
     * A body with responseDocType ERROR_RESPONSE gets code 1007 for INVALID_LOGIN, the same code
     * as 401 and 403, and 1004 otherwise. A missing key throws an exception that is swallowed, so
     * such bodies count as plain success.
     */
    public void handleSuccessResponse(JSONObject responseObject) {
        try {
            if(responseObject.getString("responseDocType").equals("ERROR_RESPONSE")) {


                    if (responseObject.getString("errorCode").equals("INVALID_LOGIN")) {
                        getError().setCode(1007);
                    } else {
                        getError().setCode(1004);
                    }
                getError().setTitle(responseObject.optString("errorTitle"));
                getError().setDescription(responseObject.optString("errorDescription"));


            }
        } catch (JSONException |   NullPointerException e) {

        }
    }

    public MFResponseError getError() {
        if(error == null) {
            error = new MFResponseError();
        }
        return error;
    }

    /**
     * Both lookups ignore code and return fixed string resources.
     */
    public String getErrorMessageFor(int code) {
        return App.instance().getString(R.string.default_unknown_error_title);
    }

    public String getErrorTitleFor(int code) {
        return App.instance().getString(R.string.default_unknown_error_message);
    }

    public long getExecutionTime() {
        return executionTime;
    }

    /**
     * Milliseconds elapsed since requestedTime was set in fire.
     */
    public void updateExecutionTime() {
        executionTime = System.currentTimeMillis() - requestedTime;
    }


}
