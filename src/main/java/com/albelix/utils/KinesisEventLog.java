/*
 * Collects one analytics event as three JSON objects, header, body and api, which the add and set
 * methods fill. Finished events wait in a static queue that every instance shares. save() adds the
 * combined record to that queue under its lock. submit() takes every queued record and posts them
 * together as one JSON array to the URL in the server config key kinesisUrl. It puts the batch
 * back in the queue when the call fails or the server answers with a non-success status. Nothing
 * is sent until some caller runs submit().
 */
package com.albelix.utils;

import com.albelix.config.Config;
import com.albelix.module.Module;
import com.albelix.rpc.MFResponseError;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event of the app's event stream: header, body and API parts. save() queues it;
 * submit() sends the queued events to the stream's URL from the server config.
 */
public class KinesisEventLog {

    /**
     * All instances share this list and the OkHttp callback thread touches it, so every access
     * goes through synchronized (pending).
     */
    private static final List<JSONObject> pending = new ArrayList<>();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final JSONObject header = new JSONObject();
    private final JSONObject body = new JSONObject();
    private final JSONObject api = new JSONObject();

    public KinesisEventLog() {
        // The time is stamped once, when the event object is built, in milliseconds since the
        // epoch, and not when the event is saved or sent.
        put(header, "eventTime", System.currentTimeMillis());
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            // org.json removes a key when put gets null, so null becomes JSONObject.NULL to keep
            // the key with a JSON null value. Put errors, such as a non-finite double, are only
            // printed.
            object.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addHeaderParam(String key, Object value) {
        put(header, key, value);
    }

    public void addBodyParam(String key, Object value) {
        put(body, key, value);
    }

    public void addApiParam(String key, Object value) {
        put(api, key, value);
    }

    public void setApiError(MFResponseError error) {
        if (error != null) {
            put(api, "errorCode", error.getCode());
            put(api, "errorTitle", error.getTitle());
            put(api, "errorDescription", error.getDescription());
        }
    }

    public void setModule(Module module) {
        if (module != null) {
            put(header, "moduleId", module.getId());
            // moduleType is written as null when the module has no type.
            put(header, "moduleType", module.getType() != null ? module.getType().getValue() : null);
        }
    }

    public void setSourceInfo(SourceInfo sourceInfo) {
        if (sourceInfo != null) {
            put(header, "sourceTypeId", sourceInfo.getSourceType());
            put(header, "sourceId", sourceInfo.getSourceId());
        }
    }

    public JSONObject toJSON() {
        JSONObject record = new JSONObject();
        // The record holds this instance's own header, body and api objects, so params added after
        // save() still show up in a queued record until submit() turns it into text.
        put(record, "header", header);
        put(record, "body", body);
        put(record, "api", api);
        return record;
    }

    public void save() {
        synchronized (pending) {
            // The record is built at save time, so saving the same instance twice queues it twice.
            pending.add(toJSON());
        }
    }

    /** Sends every saved event; those that fail to go stay queued for the next submit. */
    public void submit() {
        // With no kinesisUrl in the server config, the queue is kept as it is and nothing is sent.
        String url = Config.getInstance().getServerConfig().optString("kinesisUrl", null);
        final JSONArray records = new JSONArray();
        synchronized (pending) {
            if (url == null || pending.isEmpty()) {
                return;
            }
            for (JSONObject record : pending) {
                records.put(record);
            }
            // Clearing inside the lock lets save() keep queuing while the batch is in flight;
            // events saved meanwhile wait for the next submit.
            pending.clear();
        }
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(JSON, records.toString())).build();
        // enqueue returns at once, and the callbacks below run later on an OkHttp background
        // thread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, java.io.IOException e) {
                // A failed batch is appended behind any events saved since, so after a retry the
                // queue order is not the send order.
                requeue(records);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only 2xx answers count as delivered; any other status puts the batch back.
                if (!response.isSuccessful()) {
                    requeue(records);
                }
                // Closing releases the response body and its connection.
                response.close();
            }
        });
    }

    /**
     * This runs on OkHttp's callback thread, hence the lock. Nothing here triggers a resend; the
     * records wait for the next submit() call.
     */
    private static void requeue(JSONArray records) {
        synchronized (pending) {
            for (int i = 0; i < records.length(); i++) {
                pending.add(records.optJSONObject(i));
            }
        }
    }

    public enum ServerLogEventType {
        ACCOUNT_INFO_FAILURE, ACCOUNT_INFO_SUCCESS, BEACON_ENTER, BEACON_EXIT, BL_FORCED_LOGOUT,
        BL_LIST_ERROR, BL_LIST_SUCCESS, BL_PROFILE_ERROR, BL_PROFILE_SUCCESS,
        BL_TOKEN_REFRESH_FAILURE, CREATE_ANONYMOUS_USER_FAILED, CREATE_ANONYMOUS_USER_SUCCESS,
        CUSTOMER_CLEVER_WEB_SUCCESS, ES_FORCED_LOGOUT, ES_LOGIN_ERROR, ES_LOGIN_SUCCESS,
        FETCH_DEV_TOKEN, FETCH_DEV_TOKEN_FAILURE, FETCH_OAUTH_TOKEN, FETCH_OAUTH_TOKEN_FAILURE,
        FORCED_LOGOUT, GS_ACTIVITY_AVAILABILITY_FAILURE, GS_ACTIVITY_AVAILABILITY_SUCCESS,
        GS_ACTIVITY_BOOKING_FAILURE, GS_ACTIVITY_BOOKING_SUCCESS, GS_ACTIVITY_DETAIL_SUCCESS,
        GS_ACTIVITY_LIST_FAILURE, GS_ACTIVITY_LIST_SUCCESS, GS_ACTIVITY_PRICE_FAILURE,
        GS_ACTIVITY_PRICE_SUCCESS, GS_CANCEL_FAILURE, GS_CANCEL_SUCCESS, GS_CLASS_BOOKING_FAILURE,
        GS_CLASS_BOOKING_SUCCESS, GS_CLASS_DETAIL_SUCCESS, GS_FAVOURITE_ADDED,
        GS_FAVOURITE_REMOVED, GS_FORCED_LOGOUT, GS_GLOBAL_INFO_FAILURE, GS_GLOBAL_INFO_SUCCESS,
        GS_LOGIN_FAILURE, GS_LOGIN_SUCCESS, GS_MYBOOKINGS_FAILURE, GS_MYBOOKINGS_SUCCESS,
        GS_PAYMENT_ABORT, GS_PAYMENT_FAILURE, GS_PAYMENT_SUCCESS, GS_PAYMENT_TRIGGERED,
        GS_SINGLE_ACTIVITY_FAILURE, GS_SINGLE_ACTIVITY_SUCCESS, GS_SINGLE_CLASS_FAILURE,
        GS_SINGLE_CLASS_SUCCESS, GS_TOKEN_FAILURE, GS_TOKEN_SUCCESS, LEGEND_ACTIVITY_LIST_FAILURE,
        LEGEND_ACTIVITY_LIST_SUCCESS, LEGEND_ACTIVITY_SLOT_ITEM_FAILURE,
        LEGEND_ACTIVITY_SLOT_ITEM_SUCCESS, LEGEND_ADD_ACTIVITY_TO_CART_FAILURE,
        LEGEND_ADD_ACTIVITY_TO_CART_SUCCESS, LEGEND_ADD_CLASS_TO_CART_FAILURE,
        LEGEND_ADD_CLASS_TO_CART_SUCCESS, LEGEND_ADD_TO_WAITLIST_FAILURE,
        LEGEND_ADD_TO_WAITLIST_SUCCESS, LEGEND_CALENDER_ERROR, LEGEND_CALENDER_SUCCESS,
        LEGEND_CANCELLATION_USER_MESSAGE_FAILURE, LEGEND_CANCELLATION_USER_MESSAGE_SUCCESS,
        LEGEND_CART_COUNT_FAILURE, LEGEND_CART_COUNT_SUCCESS, LEGEND_CREATE_CART_FAILURE,
        LEGEND_CREATE_CART_SUCCESS, LEGEND_FAVOURITE_ADDED, LEGEND_FAVOURITE_REMOVED,
        LEGEND_FETCH_CART_FAILURE, LEGEND_FETCH_CART_SUCCESS, LEGEND_FORCED_LOGOUT,
        LEGEND_GET_ADD_NEW_CARD_URL_FAILURE, LEGEND_GET_ADD_NEW_CARD_URL_SUCCESS,
        LEGEND_GET_CURRENT_CONTACT_FAILURE, LEGEND_GET_CURRENT_CONTACT_SUCCESS,
        LEGEND_GET_ITEM_SUCCESS, LEGEND_GET_ITEM__ERROR, LEGEND_GET_PAYMENT_CARDS_FAILURE,
        LEGEND_GET_PAYMENT_CARD_SSUCCESS, LEGEND_GET_PROFILE_FAILURE, LEGEND_GET_PROFILE_SUCCESS,
        LEGEND_GET_PUBLIC_API_FAILURE, LEGEND_GET_PUBLIC_API_SUCCESS,
        LEGEND_GET_RESERVATION_DETAILS_FAILURE, LEGEND_GET_RESERVATION_DETAILS_SUCCESS,
        LEGEND_LIST_ERROR, LEGEND_LIST_SUCCESS, LEGEND_LOGIN_ERROR, LEGEND_LOGIN_SUCCESS,
        LEGEND_MY_BOOKINGS_API_FAILURE, LEGEND_MY_BOOKINGS_API_SUCCESS,
        LEGEND_ORDER_CANCEL_FAILURE, LEGEND_ORDER_CANCEL_SUCCESS, LEGEND_ORDER_CONFIRM_FAILURE,
        LEGEND_ORDER_CONFIRM_SUCCESS, LEGEND_PAYMENT_CARD_REMOVAL_FAILURE,
        LEGEND_PAYMENT_CARD_REMOVAL_SUCCESS, LEGEND_PAYMENT_FAILURE, LEGEND_PAYMENT_SUCCESS,
        LEGEND_REFRESH_TOKEN_FAILURE, LEGEND_REFRESH_TOKEN_SUCCESS, LEGEND_REMOVE_FROM_CART_ERROR,
        LEGEND_REMOVE_FROM_CART_SUCCESS, LEGEND_REMOVE_FROM_WAITLIST_FAILURE,
        LEGEND_REMOVE_FROM_WAITLIST_SUCCESS, LEGEND_RESERVE_ITEM_FAILURE,
        LEGEND_RESERVE_ITEM_SUCCESS, LEGEND_SHARE_SUCCESS, MF_SCHEDULE_ADD_TO_CALENDAR_FAILURE,
        MF_SCHEDULE_ADD_TO_CALENDAR_SUCCESS, MF_SCHEDULE_DETAIL_FAILURE,
        MF_SCHEDULE_DETAIL_SUCCESS, MF_SCHEDULE_EVENT_DETAIL_SUCESS,
        MF_SCHEDULE_EVENT_TYPE_TIMES_BUTTON_PRESSED, MF_SCHEDULE_FAVOURITE_ADDED,
        MF_SCHEDULE_FAVOURITE_REMOVED, MF_SCHEDULE_SESSION_SHARE_CANCELLED,
        MF_SCHEDULE_SESSION_SHARE_SUCCESS, PC_NOTIFICATION_RECEIVED, PUSH_OPEN_FAILED,
        SL_LOGIN_USER_FAILED, SL_LOGIN_USER_SUCCESS, SPLASH_SCREEN_CLOSED, SPLASH_SCREE_STARTED;

        public int getValue() {
            // Values count from 1 in declaration order, e.g. ACCOUNT_INFO_FAILURE is 1 and
            // BEACON_ENTER is 3, so adding or moving a constant changes the value sent for every
            // constant after it.
            return ordinal() + 1;
        }
    }
}
