/*
 * Rebuilds each outgoing OkHttp request as an AWS SDK request and signs that copy with Signature
 * Version 4. The original request is then sent on with the signer's headers laid over it. The
 * Cognito provider is asked for credentials on every call. The service name and region given at
 * construction must match what the endpoint expects, or the signature is refused.
 */
package com.albelix.aws;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.http.HttpMethodName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * Signs each OkHttp request with AWS Signature Version 4, with the credentials of the Cognito
 * identity, for the given service and region.
 */
public class AwsInterceptor implements Interceptor {

    private final CognitoCachingCredentialsProvider credentialsProvider;
    private final String serviceName;
    private final String region;

    public AwsInterceptor(CognitoCachingCredentialsProvider credentialsProvider, String serviceName, String region) {
        this.credentialsProvider = credentialsProvider;
        this.serviceName = serviceName;
        this.region = region;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.url();

        DefaultRequest<Void> awsRequest = new DefaultRequest<>(serviceName);
        awsRequest.setEndpoint(URI.create(url.scheme() + "://" + url.host() + ":" + url.port()));
        awsRequest.setResourcePath(url.encodedPath());
        awsRequest.setHttpMethod(HttpMethodName.valueOf(request.method()));
        for (String name : url.queryParameterNames()) {
            // For a name that repeats, only its first value is added.
            awsRequest.addParameter(name, url.queryParameter(name));
        }
        for (String name : request.headers().names()) {
            awsRequest.addHeader(name, request.header(name));
        }
        if (request.body() != null) {
            // The body is read whole into memory so the signer can hash it; OkHttp keeps the
            // content type on the body rather than among the headers, so it is added here to be
            // signed.
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            awsRequest.setContent(new ByteArrayInputStream(buffer.readByteArray()));
            if (request.body().contentType() != null) {
                awsRequest.addHeader("Content-Type", request.body().contentType().toString());
            }
        }

        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName(serviceName);
        signer.setRegionName(region);
        signer.sign(awsRequest, credentialsProvider.getCredentials());

        Request.Builder signed = request.newBuilder();
        // header() replaces any value of the same name, so the signer's headers, including the
        // ones it added, win over the originals.
        for (Map.Entry<String, String> header : awsRequest.getHeaders().entrySet()) {
            signed.header(header.getKey(), header.getValue());
        }
        return chain.proceed(signed.build());
    }
}
