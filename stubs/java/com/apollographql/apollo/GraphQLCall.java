/*
 * Stand-in for the Apollo runtime as the AWS AppSync SDK ships it (aws-android-sdk-appsync-runtime):
 * that artifact is not served, and apollo-runtime 2.x has another API. Only what the app calls.
 */
package com.apollographql.apollo;

import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;

/** One call of an operation, sent by enqueue; the callback runs on a background thread. */
public interface GraphQLCall<T> {
    void enqueue(Callback<T> callback);

    abstract class Callback<T> {
        /** The server answered; the answer may still carry GraphQL errors. */
        public abstract void onResponse(Response<T> response);

        /** The call failed: no connection, an HTTP error status, or an answer that could not be read. */
        public abstract void onFailure(ApolloException e);
    }
}
