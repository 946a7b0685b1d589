/*
 * Stand-in for the Apollo runtime as the AWS AppSync SDK ships it (aws-android-sdk-appsync-runtime):
 * that artifact is not served, and apollo-runtime 2.x has another API. Only what the app calls.
 */
package com.apollographql.apollo.exception;

/** Why a call failed. */
public class ApolloException extends Exception {
    public ApolloException(String message) {
        super(message);
    }

    public ApolloException(String message, Throwable cause) {
        super(message, cause);
    }
}
