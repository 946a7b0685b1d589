/*
 * Stand-in for the AWS AppSync client (aws-android-sdk-appsync, AWSAppSyncClient): the AppSync SDK
 * is not served. Only what the app calls: the builder, mutate(...).enqueue(...) and
 * clearMutationQueue(). A mutation goes out as a GraphQL POST {"query", "variables"} to the
 * AppSync URL, signed with AWS Signature Version 4 for the "appsync" service; the answer's "data"
 * is read through the operation's own response mapper.
 */
package com.amazonaws.mobileconnectors.appsync;

import android.content.Context;

import com.albelix.config.Config;
import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.apollographql.apollo.GraphQLCall;
import com.apollographql.apollo.api.Error;
import com.apollographql.apollo.api.Mutation;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends each mutation at once as its own OkHttp call, signed only with Signature Version 4 from
 * the given credentials provider, since the builder reads just ApiUrl and Region and ignores any
 * auth mode in the configuration. Unlike the SDK, it keeps no offline queue, cache or optimistic
 * update, does not send mutations one after another, and reports a lost connection through
 * onFailure instead of retrying later.
 */
public class AWSAppSyncClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String SERVICE_NAME = "appsync";

    private final String apiUrl;
    private final String region;
    private final AWSCredentialsProvider credentialsProvider;
    private final OkHttpClient httpClient;

    private AWSAppSyncClient(String apiUrl, String region, AWSCredentialsProvider credentialsProvider) {
        this.apiUrl = apiUrl;
        this.region = region;
        this.credentialsProvider = credentialsProvider;
        // Signing runs on OkHttp's worker thread, where fetching the credentials may block.
        this.httpClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        return chain.proceed(sign(chain.request()));
                    }
                })
                .build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public <D extends Operation.Data, T, V extends Operation.Variables> GraphQLCall<T> mutate(final Mutation<D, T, V> mutation) {
        return new GraphQLCall<T>() {
            @Override
            public void enqueue(GraphQLCall.Callback<T> callback) {
                send(mutation, callback);
            }
        };
    }

    /** Drops the mutations not answered yet; their callbacks get onFailure. */
    public void clearMutationQueue() {
        // The SDK empties its stored offline queue here; this instead cancels the OkHttp calls
        // running or waiting in this client's dispatcher.
        httpClient.dispatcher().cancelAll();
    }

    /**
     * The app's server config may name the AppSync URL ("appSyncUrl"); it wins over the ApiUrl of
     * res/raw/awsconfiguration.json, which cannot know a URL that is only known at run time.
     */
    private String serverUrl() {
        String url = Config.getInstance().getServerConfig().optString("appSyncUrl");
        return url.isEmpty() ? apiUrl : url;
    }

    private <D extends Operation.Data, T, V extends Operation.Variables> void send(
            final Operation<D, T, V> operation, final GraphQLCall.Callback<T> callback) {
        Request request;
        try {
            JsonInputFieldWriter variables = new JsonInputFieldWriter();
            operation.variables().marshaller().marshal(variables);
            JSONObject body = new JSONObject();
            body.put("query", operation.queryDocument());
            body.put("variables", variables.json());
            request = new Request.Builder()
                    .url(serverUrl())
                    .header("Accept", "application/json")
                    .post(RequestBody.create(JSON, body.toString()))
                    .build();
        } catch (IOException | JSONException | IllegalArgumentException e) {
            callback.onFailure(new ApolloException("Failed to compose the request", e));
            return;
        }
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(new ApolloException("Failed to execute http call", e));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response httpResponse) {
                Response<T> response = null;
                ApolloException failure = null;
                try (ResponseBody body = httpResponse.body()) {
                    String text = body.string();
                    if (httpResponse.isSuccessful()) {
                        response = parse(operation, new JSONObject(text));
                    } else {
                        failure = new ApolloException("HTTP " + httpResponse.code() + " " + text);
                    }
                } catch (IOException | JSONException | RuntimeException e) {
                    failure = new ApolloException("Failed to parse http response", e);
                }
                if (failure != null) {
                    callback.onFailure(failure);
                } else {
                    callback.onResponse(response);
                }
            }
        });
    }

    private static <D extends Operation.Data, T, V extends Operation.Variables> Response<T> parse(
            Operation<D, T, V> operation, JSONObject answer) {
        T data = null;
        JSONObject dataJson = answer.optJSONObject("data");
        if (dataJson != null) {
            data = operation.wrapData(operation.responseFieldMapper().map(new JsonResponseReader(dataJson)));
        }
        List<Error> errors = new ArrayList<>();
        JSONArray errorsJson = answer.optJSONArray("errors");
        for (int i = 0; errorsJson != null && i < errorsJson.length(); i++) {
            JSONObject error = errorsJson.optJSONObject(i);
            // Only each error's message is kept; the locations and other fields that the SDK's
            // Error carries are dropped.
            errors.add(new Error(error != null ? error.optString("message") : String.valueOf(errorsJson.opt(i))));
        }
        return new Response<>(data, errors);
    }

    /** Adds the Signature Version 4 headers (Authorization, X-Amz-Date, token) to a request. */
    private Request sign(Request request) throws IOException {
        HttpUrl url = request.url();
        DefaultRequest<Void> signable = new DefaultRequest<>(SERVICE_NAME);
        signable.setEndpoint(URI.create(url.scheme() + "://" + url.host() + ":" + url.port()));
        signable.setResourcePath(url.encodedPath());
        signable.setHttpMethod(HttpMethodName.valueOf(request.method()));
        for (String name : request.headers().names()) {
            signable.addHeader(name, request.header(name));
        }
        Buffer buffer = new Buffer();
        request.body().writeTo(buffer);
        signable.addHeader("Content-Type", request.body().contentType().toString());
        signable.setContent(new ByteArrayInputStream(buffer.readByteArray()));

        AWSCredentials credentials;
        try {
            credentials = credentialsProvider.getCredentials();
        } catch (RuntimeException e) {
            // OkHttp hands only IOExceptions to the call's callback.
            throw new IOException("Could not get AWS credentials", e);
        }
        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName(SERVICE_NAME);
        signer.setRegionName(region);
        signer.sign(signable, credentials);

        Request.Builder signed = request.newBuilder();
        for (Map.Entry<String, String> header : signable.getHeaders().entrySet()) {
            signed.header(header.getKey(), header.getValue());
        }
        return signed.build();
    }

    public static final class Builder {
        private AWSConfiguration awsConfiguration;
        private AWSCredentialsProvider credentialsProvider;

        Builder() {
        }

        /** The client needs nothing from the context: the configuration is read already. */
        public Builder context(Context context) {
            return this;
        }

        public Builder awsConfiguration(AWSConfiguration awsConfiguration) {
            this.awsConfiguration = awsConfiguration;
            return this;
        }

        public Builder credentialsProvider(AWSCredentialsProvider credentialsProvider) {
            this.credentialsProvider = credentialsProvider;
            return this;
        }

        /** Takes ApiUrl and Region from the "AppSync" section of the chosen configuration. */
        public AWSAppSyncClient build() {
            JSONObject appSync = awsConfiguration.optJsonObject("AppSync");
            if (appSync == null) {
                throw new IllegalStateException("No AppSync section in the AWS configuration " + awsConfiguration.getConfiguration());
            }
            return new AWSAppSyncClient(appSync.optString("ApiUrl"), appSync.optString("Region"), credentialsProvider);
        }
    }
}
