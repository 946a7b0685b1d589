/*
 * Fetches a course's items from the active host and parses the JSON reply into three public
 * results: share-friends data, banners keyed by a zero-based day-of-week index, and the list of
 * course items. The request adds the app id parameter before sending. On success it hands itself
 * to the listener, so callers read the parsed fields straight from it. Missing or unreadable
 * share-friends or banner data is skipped quietly, but a missing course list is reported as error
 * code 1004.
 */
package com.albelix.courses;

import com.albelix.config.Config;
import com.albelix.home.HomeLayout;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.myfitapplib.model.ShareFriends;
import com.albelix.rpc.MFBaseRequest;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoursesRequest extends MFBaseRequest {
    public ArrayList<CourseItem> courses = new ArrayList<CourseItem>();
    /**
     * Keys run from "0" to "6" and each value is a Banner; a later banner whose index matches an
     * earlier one replaces it, because JSONObject.put overwrites.
     */
    public JSONObject banners = new JSONObject();

    public HomeLayout homeLayout;

    public ShareFriends shareFriends=null;


    public CoursesRequest(MFRpcRequest.Listener listener, long courseId) {
        super(null, listener);
        // The course id becomes the last path segment, and no provider type is passed to the base
        // request.
        uri = Preferences.getActiveHost(App.instance()) + "/json/courseItems/" + Long.toString(courseId);
    }
    public CoursesRequest(String providerType,MFRpcRequest.Listener listener){
        super(providerType,listener);
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
        addParam("appid", Config.getAppId());
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        // parse share friends
        try {
           // If parsing fails, shareFriends stays null and the other sections are still parsed.
           shareFriends = new ShareFriends(response);
        } catch (JSONException e) {

        } catch (IOException e) {
            e.printStackTrace();
        }
        // parse Banners
        try {
            // A missing "banners" array throws here and is caught below, leaving banners empty
            // without stopping the course parsing.
            JSONArray array = response.getJSONArray("banners");
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject json = array.getJSONObject(i);
                try {
                    Banner banner = new Banner(json);
                    int dowInt = banner.getDowInt();
                    // make dow start from 0, wrapping 0 to 6
                    dowInt -= 1;
                    // Traced example: a dow of 1 becomes key "0", 2 becomes "1", and 0 wraps from
                    // -1 to "6".
                    if (dowInt == -1) dowInt = 6;
                    banners.put(String.valueOf(dowInt), banner);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
        }


        try {
            // This array is the only required part; if it is absent, or an entry is not an object,
            // control jumps to the 1004 error below, and any items already added stay in courses.
            JSONArray array = response.getJSONArray("courseItemJSONDTOList");
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject json = array.getJSONObject(i);
                try {
                    CourseItem courseItem = new CourseItem(json);
                    courses.add(courseItem);
                } catch (IOException e) {
                    // An item whose constructor throws IOException is dropped and the loop
                    // continues.
                    e.printStackTrace();
                }
            }
            if (listener != null) {
                // The request is passed both as the request and as the result, so the listener
                // reads courses, banners and shareFriends from it.
                listener.onSuccessResponse(this, this);
            }

        } catch (JSONException e) {
            MFResponseError error = getError();
            error.setCode(1004);
            // The title and message are fixed strings whatever the code.
            error.setTitle(getErrorTitleFor(error.getCode()));
            error.setDescription(getErrorMessageFor(error.getCode()));
            handleErrorResponse(error);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        listener.onErrorResponse(this,error);
    }

    @Override
    public String getErrorTitleFor(int code) {
        return App.instance().getString(R.string.club_search_default_error_message_title);
    }

    @Override
    public String getErrorMessageFor(int code) {
        return App.instance().getString(R.string.default_unknown_error_message);
    }
}
