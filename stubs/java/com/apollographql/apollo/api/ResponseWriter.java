/*
 * Stand-in for the Apollo API as the AWS AppSync SDK ships it (aws-android-sdk-appsync-api,
 * package com.apollographql.apollo.api): that artifact is not served, and apollo-api-jvm 2.x has
 * another API. Only what the generated AppSync code and the app call.
 */
package com.apollographql.apollo.api;

import java.util.List;

/** Receives the fields of one answer object. */
public interface ResponseWriter {
    void writeString(ResponseField field, String value);

    void writeBoolean(ResponseField field, Boolean value);

    void writeObject(ResponseField field, ResponseFieldMarshaller marshaller);

    void writeList(ResponseField field, List<?> values, ListWriter listWriter);

    interface ListWriter {
        void write(Object value, ListItemWriter listItemWriter);
    }

    interface ListItemWriter {
        void writeString(String value);
    }
}
