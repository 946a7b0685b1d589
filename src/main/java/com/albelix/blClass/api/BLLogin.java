/*
 * Authenticates with a username and password at "/auth", sending no stored credentials. When
 * "Success" is true, it builds an AppUser from the login fields and the response's "User" object,
 * copies the active club's account id and loads BLConfig from the whole response. The user is then
 * passed to the listener. Otherwise it records code 1007 with the server's texts and routes to
 * handleErrorResponse, which for that code swaps in the local invalid-credentials strings.
 */
package com.albelix.blClass.api;

import com.albelix.blClass.model.BLConfig;
import com.albelix.config.Club;
import com.albelix.config.Config;
import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;

import org.json.JSONException;
import org.json.JSONObject;

public class BLLogin extends BLBaseRequest {


    /**
     * Set by the caller before firing; copied into the AppUser on success.
     */
    private int providerId;
    private String password;
    private String username;

    public BLLogin(Listener listener) {
        super(null, listener);
        // baseUrl is still null here; willSendRequest builds the URI again from the base URL set
        // by then.
        this.uri = baseUrl + "/auth";
        this.isRequiredCredentials = AUTHENTICATION_NOT_REQUIRED;
    }

    public BLLogin(String baseUrl, Listener listener) {
        super(null, listener);
        setBaseUrl(baseUrl);
        this.uri = this.baseUrl + "/auth";
        this.isRequiredCredentials = AUTHENTICATION_NOT_REQUIRED;
    }

    @Override
    public void willSendRequest() {
        // Rebuilt so the base URL current at send time is used; the credentials are added after
        // the parent's locale parameter.
        this.uri = this.baseUrl + "/auth";
        super.willSendRequest();

        addParam("password", getPassword());
        // The username is sent under the "email" key.
        addParam("email", getUsername());

    }

    @Override
    public void handleSuccessResponse(JSONObject jsonObject) {

        AppUser appUser = null;
        try {
            // False only when jsonObject is null, which leads to the error path.
            if (jsonObject instanceof JSONObject) {
                // optBoolean yields false for a missing key, so such a response is treated as a
                // failed login.
                boolean bSuccess = jsonObject.optBoolean("Success");
                if (bSuccess) {
                    JSONObject user = jsonObject.getJSONObject("User");
                    appUser = new AppUser();
                    appUser.setProviderId(getProviderId());
                    appUser.setPassword(password);
                    appUser.setUserName(username);
                    appUser.setProviderType("bl");

                    appUser.readFromBlApi(user);

                    Club club = Config.getInstance().getActiveClub();
                    // accountId is copied only when there is an active club and its account id is
                    // not null.
                    if (club != null && club.getAccountId() != null)
                        appUser.setAccountId(club.getAccountId());

                    BLConfig.getInstance().readFromJson(jsonObject);

                } else {
                    // Read before the code is set, so a missing ErrorCode throws and leaves the
                    // error without code 1007.
                    String serverSideErrorCode = jsonObject.getString("ErrorCode");
                    getError().setCode(1007);
                    getError().setTitle(jsonObject.optString("ErrorTitle"));
                    getError().setDescription(jsonObject.optString("ErrorDescription"));

                    // These local strings apply only if the error still has no title or
                    // description after the server texts were copied.
                    if (serverSideErrorCode.equals("INVALID_LOGIN")) {
                        if (!getError().hasErrorTitle()) {
                            getError().setTitle(App.instance().getString(R.string.GS_LIST_MSGTITLE_INVALID_LOGIN));
                        }
                        if (!getError().hasErrorDescription()) {
                            getError().setDescription(App.instance().getString(R.string.GS_LIST_MSG_INVALID_LOGIN));
                        }
                    }
                }
            }

        } catch (JSONException e) {

        } catch (NullPointerException e) {

        }

        // appUser stays null both on the failure branch and on any exception thrown before it was
        // created.
        if (appUser != null) {
            listener.onSuccessResponse(this, appUser);
        } else {
            if (listener != null) {
                handleErrorResponse(getError());
            }
        }
    }

    public void handleErrorResponse(MFResponseError error) {

        if (listener != null) {
            // Works on getError() rather than the argument; the two are the same object when
            // called from this class or from the base error handler. For code 1007 the local
            // invalid-credentials title and description replace anything set before, including the
            // server texts.
            if (!getError().hasErrorTitle() || error.getCode() == 1007) {
                getError().setTitle(getErrorTitleFor(getError().getCode()));
            }

            if (!getError().hasErrorDescription() || error.getCode() == 1007) {
                getError().setDescription(getErrorMessageFor(getError().getCode()));
            }
            listener.onErrorResponse(this, error);
        }
    }


    @Override
    public String getErrorMessageFor(int errorCode) {
        String message = null;
        // Codes 1002, 1004 and 1007 map to their own strings, with 1007 using the login-specific
        // message; other codes get the 1004 text.
        switch (errorCode) {
            case 1002:
                message = App.instance().getString(R.string.default_no_networks_error_message);
                break;
            case 1004:
                message = App.instance().getString(R.string.bl_api_unknown_error_description);
                break;
            case 1007:
                message = App.instance().getString(R.string.bl_login_invalid_credentials_message);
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
                messageTitle = App.instance().getString(R.string.bl_login_invalid_credentials_title);
                break;
            default:
                messageTitle = App.instance().getString(R.string.bl_api_unknown_error_title);
        }
        return messageTitle;
    }

    /**
     * Returned as text, e.g. providerId 12 gives "12"; if never set it gives "0".
     */
    public String getProviderId() {
        return Integer.toString(providerId);
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
