/*
 * Part of the AWS AppSync client stand-in (see AWSAppSyncClient): reads the fields of one JSON
 * object of an answer for an operation's response mapper.
 */
package com.amazonaws.mobileconnectors.appsync;

import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ResponseReader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An absent or JSON null field reads as null; readString gives a number as its text, readBoolean
 * gives false for a non-boolean, and readObject and readList give null for another type.
 */
final class JsonResponseReader implements ResponseReader {

    private final JSONObject json;

    JsonResponseReader(JSONObject json) {
        this.json = json;
    }

    @Override
    public String readString(ResponseField field) {
        return json.isNull(field.responseName()) ? null : json.optString(field.responseName());
    }

    @Override
    public Boolean readBoolean(ResponseField field) {
        return json.isNull(field.responseName()) ? null : json.optBoolean(field.responseName());
    }

    @Override
    public <T> T readObject(ResponseField field, ObjectReader<T> objectReader) {
        JSONObject object = json.optJSONObject(field.responseName());
        return object == null ? null : objectReader.read(new JsonResponseReader(object));
    }

    @Override
    public <T> List<T> readList(ResponseField field, ListReader<T> listReader) {
        JSONArray array = json.optJSONArray(field.responseName());
        if (array == null) {
            return null;
        }
        List<T> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            final Object item = array.opt(i);
            items.add(listReader.read(new ListItemReader() {
                @Override
                public String readString() {
                    return item == null || item == JSONObject.NULL ? null : item.toString();
                }
            }));
        }
        return items;
    }
}
