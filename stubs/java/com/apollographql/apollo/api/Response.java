/*
 * Stand-in for the Apollo API as the AWS AppSync SDK ships it (aws-android-sdk-appsync-api,
 * package com.apollographql.apollo.api): that artifact is not served, and apollo-api-jvm 2.x has
 * another API. Only what the generated AppSync code and the app call.
 */
package com.apollographql.apollo.api;

import java.util.Collections;
import java.util.List;

/** The answer to an operation: its data (null when the server gave none) and its errors. */
public final class Response<T> {
    private final T data;
    private final List<Error> errors;

    public Response(T data, List<Error> errors) {
        this.data = data;
        this.errors = errors != null ? errors : Collections.<Error>emptyList();
    }

    public T data() {
        return data;
    }

    public List<Error> errors() {
        return errors;
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }
}
