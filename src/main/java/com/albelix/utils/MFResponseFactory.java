package com.albelix.utils;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Callback of an MFRequest, and the server-log hooks of the request classes.
 */
public interface MFResponseFactory {

    void didReceiveResponse(JSONObject json);

    void didReceiveErrorResponse(VolleyError error);

    /** The tag of the request this callback answers (a slot picker's day offset). */
    int getTag();

    /**
     * This is implemented by request classes that report their outcome to the server log.
     * GSResponseError has no fields.
     */
    interface GSResponseServerLog {
        void logSuccessResponse();

        void logErrorResponse(GSResponseError error);
    }

    class GSResponseError {
    }
}
