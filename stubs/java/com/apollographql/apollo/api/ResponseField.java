/*
 * Stand-in for the Apollo API as the AWS AppSync SDK ships it (aws-android-sdk-appsync-api,
 * package com.apollographql.apollo.api): that artifact is not served, and apollo-api-jvm 2.x has
 * another API. Only what the generated AppSync code and the app call.
 */
package com.apollographql.apollo.api;

import java.util.List;
import java.util.Map;

/**
 * A field of an answer's selection set. Readers look it up in the answer by its response name
 * (the alias, else the field name).
 */
public final class ResponseField {
    private final String responseName;

    private ResponseField(String responseName) {
        this.responseName = responseName;
    }

    public String responseName() {
        return responseName;
    }

    /**
     * Keeps only the response name. Apollo's ResponseField also keeps the field name, arguments,
     * optional flag and conditions.
     */
    public static ResponseField forString(String responseName, String fieldName, Map<String, Object> arguments,
            boolean optional, List<Condition> conditions) {
        return new ResponseField(responseName);
    }

    public static ResponseField forBoolean(String responseName, String fieldName, Map<String, Object> arguments,
            boolean optional, List<Condition> conditions) {
        return new ResponseField(responseName);
    }

    public static ResponseField forObject(String responseName, String fieldName, Map<String, Object> arguments,
            boolean optional, List<Condition> conditions) {
        return new ResponseField(responseName);
    }

    public static ResponseField forList(String responseName, String fieldName, Map<String, Object> arguments,
            boolean optional, List<Condition> conditions) {
        return new ResponseField(responseName);
    }

    /** A condition on a field (@include/@skip); the generated code passes only empty lists. */
    public static class Condition {
    }
}
