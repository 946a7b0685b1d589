/*
 * Validates a login and sends the listener either an AppUser read from the JSON reply or a
 * filled-in error. handleSuccessResponse sorts replies by responseDocType. Only a login response
 * counts as success; an error document, an unknown type or a parse exception goes through
 * handleErrorResponse. That method fills any missing title and description before notifying the
 * listener. Both methods write to the one error object returned by getError().
 */
package com.albelix.gsActivity.api;

import com.albelix.config.Config;
import com.albelix.gsClass.api.GSBaseRequest;
import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GSLogin extends GSBaseRequest
{
    public GSLogin(MFRpcRequest.Listener listener)
    {
        super(null,listener);
        // Unlike the bookings and price requests, which set isRequiredCredentials to 1, this sets
        // it to 0.
        this.uri = Config.getInstance().getGSApi() + "/api/validateLogin";
        this.isRequiredCredentials = 0;
    }

    public GSLogin(String url, MFRpcRequest.Listener listener)
    {
        super(url,listener);
    }

    @Override
    public void willSendRequest()
    {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject jsonObject)
    {
        boolean wasHandled = false;

        AppUser appUser = null;

        try
        {
            if (jsonObject instanceof JSONObject)
            {
                // getString throws JSONException when apiVer is absent. That exception is caught
                // below, so even a valid login document without apiVer ends on the error path.
                this.apiVer = jsonObject.getString("apiVer");
                getError().setHttpStatusCode(HttpURLConnection.HTTP_OK);

                // optString gives an empty string for a missing key, so a reply without a document
                // type matches neither branch and goes to the error path.
                if(jsonObject.optString("responseDocType").equals("VALIDATE_LOGIN_RESPONSE"))
                {
                    wasHandled = true;
                    appUser = AppUser.readFromGS(jsonObject);
                }
                else if(jsonObject.optString("responseDocType").equals("ERROR_RESPONSE"))
                {
                    // A missing errorCode throws here, which skips the code, title and description
                    // setup for this reply.
                    String errorCode = jsonObject.getString("errorCode");
                    getError().setCode(1007);
                    getError().setServerSideErrorCode(errorCode);
                    getError().setTitle(jsonObject.optString("errorTitle"));
                    getError().setDescription(jsonObject.optString("errorDescription"));


                    // The localized invalid-login texts are used only when the server sent no
                    // title or description.
                    if(errorCode.equals("INVALID_LOGIN")){

                        if (!getError().hasErrorTitle()){
                            getError().setTitle(App.instance().getString(R.string.GS_LIST_MSGTITLE_INVALID_LOGIN));
                        }
                        if (!getError().hasErrorDescription()){
                            getError().setDescription(App.instance().getString(R.string.GS_LIST_MSG_INVALID_LOGIN));
                        }
                    }
                }
            }
        }
        catch (JSONException jExc)
        {
        }
        catch (NullPointerException npExc)
        {
        }

        if (wasHandled)
        {
            listener.onSuccessResponse(this, appUser);
        }
        else
        {
            if (listener != null)
            {
                // The raw reply is attached so the listener can inspect it. This path runs only
                // when a listener is set.
                getError().setResponseBody(jsonObject.toString());
                handleErrorResponse(getError());
            }
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error)
    {
        if (listener != null)
        {
            // This reads getError() rather than the parameter; when called from
            // handleSuccessResponse, both are the same object.
            if (!getError().hasErrorTitle())
                getError().setTitle(getErrorTitleFor(getError().getCode()));

            if (!getError().hasErrorDescription())
                getError().setDescription(getErrorMessageFor(getError().getCode()));

            listener.onErrorResponse(this,error);
        }
    }

    // The following two methods are overriding the parent implementation.
    @Override
    public String getErrorMessageFor(int code)
    {
        // The same fixed string is returned for every code.
        return App.instance().getString(R.string.club_search_default_error_message_title);
    }

    @Override
    public String getErrorTitleFor(int code)
    {
        return App.instance().getString(R.string.default_unknown_error_message);
    }
}
