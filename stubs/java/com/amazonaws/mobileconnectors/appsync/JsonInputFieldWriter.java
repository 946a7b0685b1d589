/*
 * Part of the AWS AppSync client stand-in (see AWSAppSyncClient): writes an operation's variables,
 * as its InputFieldMarshaller hands them over, into a JSON object.
 */
package com.amazonaws.mobileconnectors.appsync;

import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the variables in an org.json object, which send puts under "variables"; each nested
 * input object gets a fresh writer, and a null value, marshaller or list writer is stored as JSON
 * null, so its key is still sent.
 */
final class JsonInputFieldWriter implements InputFieldWriter {

    private final JSONObject json = new JSONObject();

    JSONObject json() {
        return json;
    }

    private void put(String fieldName, Object value) throws IOException {
        try {
            json.put(fieldName, value != null ? value : JSONObject.NULL);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static Object object(InputFieldMarshaller marshaller) throws IOException {
        if (marshaller == null) {
            return null;
        }
        JsonInputFieldWriter writer = new JsonInputFieldWriter();
        marshaller.marshal(writer);
        return writer.json;
    }

    @Override
    public void writeString(String fieldName, String value) throws IOException {
        put(fieldName, value);
    }

    @Override
    public void writeInt(String fieldName, Integer value) throws IOException {
        put(fieldName, value);
    }

    @Override
    public void writeBoolean(String fieldName, Boolean value) throws IOException {
        put(fieldName, value);
    }

    @Override
    public void writeObject(String fieldName, InputFieldMarshaller marshaller) throws IOException {
        put(fieldName, object(marshaller));
    }

    @Override
    public void writeList(String fieldName, ListWriter listWriter) throws IOException {
        if (listWriter == null) {
            put(fieldName, null);
            return;
        }
        final JSONArray items = new JSONArray();
        listWriter.write(new ListItemWriter() {
            @Override
            public void writeString(String value) {
                items.put(value != null ? value : JSONObject.NULL);
            }

            @Override
            public void writeObject(InputFieldMarshaller marshaller) throws IOException {
                Object item = object(marshaller);
                items.put(item != null ? item : JSONObject.NULL);
            }
        });
        put(fieldName, items);
    }
}
