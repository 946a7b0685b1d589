/*
 * Logs a user in by sending the client id and secret in the constructor, then scope and grant
 * type, form-encoded to the given URL, and builds an AppUser from the returned access_token. The
 * token is decoded and read into the user, which also gets the stored username and password, the
 * provider id and the active club's account id. Success requires a member id on the built user.
 * Otherwise, and for failed requests, handleErrorResponse treats an invalid_grant body or a 401 or
 * 403 status as an authentication failure that removes the stored user.
 */
package com.albelix.legend.api;

import com.albelix.config.Club;
import com.albelix.config.Config;
import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LegendLoginApi extends LegendBaseRequest {

    private AppUser appUser = null;
    /**
     * Filled through the setters and only copied onto the new AppUser in handleSuccessResponse, so
     * they must be set before the response is handled.
     */
    private String username, password;

    public LegendLoginApi(Listener listener) {
        super(null, listener);
    }


    public LegendLoginApi(String url, Listener listener) {
        super(null, listener);
        this.setRequestMethod(1);
        requestContentType = MFRpcRequest.MFRpcRequestContentType.xWwwFormUrlencoded;
        this.url = url;
        accessType = 8001;
        addParam("client_id", Config.getInstance().getLegendClientKey());
        addParam("client_secret", Config.getInstance().getLegendSecretKey());


    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
        isArrayRequest = true;
        // Added at send time, after the base preparation, next to the client id and secret added
        // in the constructor.
        addParam("scope", "api.public");
        addParam("Grant_Type", "password");
    }


    @Override
    public void handleSuccessResponse(JSONObject response) {


        super.handleSuccessResponse(response);
        boolean error = false;

        try {
            String token = response.getString("access_token");
            appUser = new AppUser();
            appUser.setPassword(password);
            appUser.setProviderType("legend");
            appUser.setProviderId(providerId);
            appUser.setToken(token);
            Club activeClub = Config.getInstance().getActiveClub();
            if(appUser!=null && activeClub!=null) {
                if (activeClub.getAccountId() != null) {
                    appUser.setAccountId(activeClub.getAccountId());
                }
            }
            try {
                // If decoding or parsing the token payload fails, the error is only logged and the
                // user is still built, but it may then lack the member id the success check below
                // needs.
                String decodedToken = Utils.decoded(token);
                appUser.readFromLegendApi(new JSONObject(decodedToken));
            }catch (Exception e){
                e.printStackTrace();
            }
            appUser.setUserName(username);
        } catch (JSONException e) {
            error = true;
            e.printStackTrace();
        } catch (NullPointerException e) {
            error = true;
            e.printStackTrace();
        }

        // Success needs a member id. With no member id, the error callback runs.
        if(appUser!=null && appUser.getMemberId() !=null){
            listener.onSuccessResponse(this, appUser);
        }else {
            getError().setCode(1004);
            handleErrorResponse(getError());
        }

    }

    @Override
    public void handleErrorResponse(MFResponseError errorResponse) {
        try {
            // The error body is parsed for an "error" field. A missing or non-JSON body lands in
            // the empty catches, and the HTTP status then decides alone.
            JSONObject jsonObject = new JSONObject(errorResponse.getResponseBody());
            String error_message = jsonObject.getString("error");
            if (error_message != null && error_message.equals("invalid_grant")) {
                errorResponse.setCode(1007);
            }
        } catch (JSONException e) {

        } catch (NullPointerException e) {

        }
        // For example, a 403 with any body, or a response whose body has error invalid_grant,
        // takes this branch. The stored user is removed and the code becomes 1013 before the
        // listener is told.
        if (errorResponse.getCode() == 1007 || (errorResponse.getHttpStatusCode() != null && (errorResponse.getHttpStatusCode() == 401 || errorResponse.getHttpStatusCode() == 403))) {
            removeLegendUser();
            errorResponse.setCode(1013);
            getError().setTitle(App.instance().getString(R.string.legend_authantication_error_title));
            getError().setDescription(App.instance().getString(R.string.legend_authantication_error_message));
        }
        if (listener != null)
            listener.onErrorResponse(this, errorResponse);
    }

    @Override
    public String getErrorMessageFor(int statusCode) {
        // statusCode is not consulted; every status gets the same default string.
        return App.instance().getString(R.string.default_unknown_error_title);
    }

    @Override
    public String getErrorTitleFor(int statusCode) {
        return App.instance().getString(R.string.default_unknown_error_message);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
