/*
 * Stand-in for the Apollo API as the AWS AppSync SDK ships it (aws-android-sdk-appsync-api,
 * package com.apollographql.apollo.api): that artifact is not served, and apollo-api-jvm 2.x has
 * another API. Only what the generated AppSync code and the app call.
 */
package com.apollographql.apollo.api;

/**
 * An optional input value: absent (the key is left out of the variables) or defined (sent, null
 * included).
 */
public final class Input<V> {
    public final V value;
    public final boolean defined;

    private Input(V value, boolean defined) {
        this.value = value;
        this.defined = defined;
    }

    public static <V> Input<V> absent() {
        return new Input<>(null, false);
    }

    public static <V> Input<V> fromNullable(V value) {
        return new Input<>(value, true);
    }
}
