/*
 * Stand-in for the Apollo API as the AWS AppSync SDK ships it (aws-android-sdk-appsync-api,
 * package com.apollographql.apollo.api): that artifact is not served, and apollo-api-jvm 2.x has
 * another API. Only what the generated AppSync code and the app call.
 */
package com.apollographql.apollo.api;

import java.io.IOException;

/** Receives the fields of an input object, by name. */
public interface InputFieldWriter {
    void writeString(String fieldName, String value) throws IOException;

    void writeInt(String fieldName, Integer value) throws IOException;

    void writeBoolean(String fieldName, Boolean value) throws IOException;

    /** A nested input object; a null marshaller writes null. */
    void writeObject(String fieldName, InputFieldMarshaller marshaller) throws IOException;

    void writeList(String fieldName, ListWriter listWriter) throws IOException;

    interface ListWriter {
        void write(ListItemWriter listItemWriter) throws IOException;
    }

    interface ListItemWriter {
        void writeString(String value) throws IOException;

        void writeObject(InputFieldMarshaller marshaller) throws IOException;
    }
}
