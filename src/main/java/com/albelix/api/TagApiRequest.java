/*
 * Looks up a tag by deep-link URL on the active host and returns a TagInfo built from the
 * response's data.tag object. Any failure while reading or building it records a 1005 error with
 * the not-found texts. The listener then gets the shared error through handleErrorResponse, which
 * gives code 1008 the same not-found texts.
 */
package com.albelix.api;

import com.albelix.modal.TagInfo;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFBaseRequest;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import org.json.JSONObject;

public class TagApiRequest extends MFBaseRequest {

    /**
     * Set only when data.tag parses and builds; while null, handleSuccessResponse takes the error
     * path.
     */
    public TagInfo tagInfo = null ;

    public TagApiRequest(MFRpcRequest.Listener listener) {

        super(null, listener);
        uri = Preferences.getActiveHost(App.instance()) + "/Tag/getByDeepLinkURL/";

    }

    public TagApiRequest(String path, MFRpcRequest.Listener listener) {

        super(path, listener);
    }

    private void trowNoDataFoundError() {
        getError().setCode(1005);
        getError().setTitle(App.instance().getResources().getString(R.string.INFO_DETAIL_404_ERROR_TITLE));
        getError().setDescription(App.instance().getResources().getString(R.string.INFO_DETAIL_404_ERROR_DESCRIPTION));
    }


    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject json) {
        try {
            JSONObject dataObject = json.getJSONObject("data");
            JSONObject tagJSON = dataObject.getJSONObject("tag");
            tagInfo = new TagInfo(tagJSON);

        } catch (Exception e) {
            // Any exception, including one from the TagInfo constructor, is reported the same way
            // as a missing tag.
            trowNoDataFoundError();
        }
        // A parsed tag with no listener also ends in handleErrorResponse, which then notifies
        // nobody.
        if (listener != null && tagInfo != null) {
            listener.onSuccessResponse(this, tagInfo);
        } else {
            handleErrorResponse(getError());
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        // Only code 1008 gets the not-found title and description here; other codes keep the texts
        // they already carry.
        if (getError().getCode() == 1008) {
            getError().setTitle(App.instance().getResources().getString(R.string.INFO_DETAIL_404_ERROR_TITLE));
            getError().setDescription(App.instance().getResources().getString(R.string.INFO_DETAIL_404_ERROR_DESCRIPTION));
        }

        if (listener != null)
            listener.onErrorResponse(this, getError());
    }


    @Override
    public String getErrorMessageFor(int errorCode) {
        return com.albelix.myfitapplib.App.instance().getString(com.albelix.myfitapplib.R.string.club_search_default_error_message_title);
    }

    @Override
    public String getErrorTitleFor(int errorCode) {
        return com.albelix.myfitapplib.App.instance().getString(com.albelix.myfitapplib.R.string.default_unknown_error_message);
    }
}
