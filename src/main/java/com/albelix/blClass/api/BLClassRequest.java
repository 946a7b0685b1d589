/*
 * Fetches the class schedule from "/classes", sending credentials if available. The response's
 * "Sessions" array becomes BLScheduleItem entries in list, and a non-empty list is reported to the
 * listener as this request. An empty result, a parse failure or a transport error goes to
 * handleErrorResponse instead, which fills a missing title or description before calling the
 * listener.
 */
package com.albelix.blClass.api;

import com.albelix.blClass.model.BLScheduleItem;
import com.albelix.config.Config;
import com.albelix.home.HomeLayout;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.myfitapplib.model.gs.GSGlobalInfo;
import com.albelix.rpc.MFResponseError;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLClassRequest extends BLBaseRequest {

    public ArrayList<BLScheduleItem> list = new ArrayList<>();
    public GSGlobalInfo config = new GSGlobalInfo();
    public HomeLayout homeLayout;

    public BLClassRequest(Listener listener) {
        super(null, listener);
        // Without a base URL, the endpoint comes from the configured API address. willSendRequest
        // does not rebuild uri here, so setBaseUrl after construction does not change the URI.
        this.uri = Config.getInstance().getGSApi() + "/classes";
        setRequestMethod(1);
        this.isRequiredCredentials = AUTHENTICATION_REQUIRED_IF_AVAILABLE;
    }

    public BLClassRequest(String baseUrl, Listener listener) {
        super(null, listener);
        setBaseUrl(baseUrl);
        this.uri = baseUrl + "/classes";
        setRequestMethod(1);
        this.isRequiredCredentials = AUTHENTICATION_REQUIRED_IF_AVAILABLE;
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject jsonObject) {
        super.handleSuccessResponse(jsonObject);
        boolean isError = false;
        try {
            // The error code set by super.handleSuccessResponse is not checked here; only the
            // sessions array decides the outcome.
            JSONArray jsonArray = jsonObject.getJSONArray("Sessions");
            int count = jsonArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject searchJson = jsonArray.getJSONObject(i);
                // A session that throws IOException is skipped, and the rest are still parsed.
                try {
                    BLScheduleItem item = new BLScheduleItem(searchJson);
                    list.add(item);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            isError = true;
        } catch (NullPointerException e) {
            e.printStackTrace();
            isError = true;
        }

        // Emptiness is tested first, so a missing "Sessions" key reports 1005 with the empty-list
        // texts, not 1004. 1004 only results when some items were added before a failure, e.g.
        // items 0 and 1 parse and element 2 is not an object.
        if (list.size() == 0) {
            getError().setCode(1005);
            getError().setTitle(App.instance().getString(R.string.GS_LIST_MSGTITLE_EMPTY));
            getError().setDescription(App.instance().getString(R.string.GS_LIST_MSG_EMPTY));
            handleErrorResponse(getError());
        } else if (isError) {
            getError().setCode(1004);
            handleErrorResponse(getError());
        } else if (listener != null) {
            listener.onSuccessResponse(this, this);
        }
    }

    /**
     * The texts set for 1005 above are kept, since only missing texts are filled.
     */
    public void handleErrorResponse(MFResponseError error) {

        if (listener != null) {
            if (!error.hasErrorTitle()) {
                error.setTitle(getErrorTitleFor(error.getCode()));
            }

            if (!error.hasErrorDescription()) {
                error.setDescription(getErrorMessageFor(error.getCode()));
            }
            listener.onErrorResponse(this, error);
        }
    }


    @Override
    public String getErrorMessageFor(int errorCode) {
        String message = null;
        // Codes 1002, 1004 and 1007 have their own descriptions; other codes use the 1004 text.
        switch (errorCode) {
            case 1002:
                message = App.instance().getString(R.string.default_no_networks_error_message);
                break;
            case 1004:
                message = App.instance().getString(R.string.bl_api_unknown_error_description);
                break;
            case 1007:
                message = App.instance().getString(R.string.bl_unauthorised_request_description);
                break;
            default:
                message = App.instance().getString(R.string.bl_api_unknown_error_description);
        }

        return message;
    }

    @Override
    public String getErrorTitleFor(int errorCode) {
        String messageTitle = null;

        switch (errorCode) {
            case 1002:
                messageTitle = App.instance().getString(R.string.default_no_networks_error_title);
                break;
            case 1004:
                messageTitle = App.instance().getString(R.string.bl_api_unknown_error_title);
                break;
            case 1007:
                messageTitle = App.instance().getString(R.string.bl_unauthorised_request_title);
                break;
            default:
                messageTitle = App.instance().getString(R.string.bl_api_unknown_error_title);
        }
        return messageTitle;
    }
}
