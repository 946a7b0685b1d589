/*
 * Logs a member in against an ES endpoint and turns the reply into an AppUser. The caller sets
 * username and password, then willSendRequest fills the [UID] and [PWD] placeholders of the base
 * URL and uses the result as the request URI. A success reply carries a base64 "conStr" token from
 * which a member id is taken; with an id the listener receives a new AppUser, otherwise a login
 * error. HTTP failures are first mapped to specific titles and messages by status code, then
 * passed to the shared error handling.
 */
package com.albelix.esWeb;

import android.util.Base64;

import com.android.volley.VolleyError;
import com.albelix.config.Club;
import com.albelix.config.Config;
import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFBaseRequest;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ESLoginRequest extends MFBaseRequest {

    private String username;
    private String password;
    /**
     * URL template holding [UID] and [PWD] placeholders; willSendRequest overwrites it with the
     * filled-in URL, so a second call finds no placeholders left to replace.
     */
    private String baseUrl;
    /**
     * Copied onto the AppUser built on success, so callers set it before the reply arrives.
     */
    public String providerId;

    public ESLoginRequest(String baseUrl, MFRpcRequest.Listener listener) {
        super(null,listener);
        setBaseUrl(baseUrl);

    }

    @Override
    public void willSendRequest() {
        // Each value is form-encoded as UTF-8 first, so a username like "a b&c" goes in as
        // "a+b%26c" and its separators stay inside the value.
        baseUrl = baseUrl.replace("[UID]", encodeUrlValue(username));
        baseUrl = baseUrl.replace("[PWD]", encodeUrlValue(password));
        uri = baseUrl;
    }

    private static String encodeUrlValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; it is
            // rethrown unchecked to keep the method signature plain.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handleSuccessResponse(JSONObject jsonObject) {
        AppUser user = null;
        String memberId = null;
        try {
            // getString throws JSONException when the key is absent, which jumps to the outer
            // catch and leaves user null, so the listener gets the generic login error.
            String conStr = jsonObject.getString("conStr");

            if (conStr != null && conStr.length() > 0) {
                byte[] tokenByte = Base64.decode(conStr, Base64.DEFAULT);
                try {

                    // The decoded text is form-encoded again before being parsed as a URI below.
                    String token = URLEncoder.encode(new String(tokenByte, "UTF-8"), "utf-8");

                    try {
                        // The member id is the last path segment of the decoded token
                        URI uri = new URI(token);
                        String path = uri.getPath();
                        String[] splitStr = path.split("/");
                        // Keeps whatever follows the last "/" of the path; a URISyntaxException
                        // leaves memberId null and no user is built.
                        memberId = splitStr[splitStr.length - 1];
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if (memberId != null) {
                    user = new AppUser();
                    user.setProviderId(providerId);
                    user.setPassword(password);
                    user.setUserName(username);
                    user.setMemberId(memberId);
                    user.setProviderType("ES");
                    // The raw base64 token is stored, not the decoded text; the web view later
                    // puts it into page URLs.
                    user.setToken(conStr);

                    Club club = Config.getInstance().getActiveClub();

                    // The account id comes from the active club and is set only when that club has
                    // one.
                    if(club != null && club.getAccountId() != null) {
                        user.setAccountId(club.getAccountId());
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (listener != null) {

            // A null user covers every failure above (missing key, empty token, unparsable URI),
            // all reported with the same generic login strings.
            if (user != null) {
                listener.onSuccessResponse(this, user);
            } else {
                getError().setTitle(R.string.es_login_error_title);
                getError().setDescription(R.string.es_login_error_message);
                listener.onErrorResponse(this, getError());
            }
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {

        // Keeps any title or description already chosen by didReceiveErrorResponse and only fills
        // the gaps with the generic login strings.
        if (getError().getTitle() == null) {
            getError().setTitle(R.string.es_login_error_title);
        }

        if (getError().getDescription() == null) {
            getError().setDescription(R.string.es_login_error_message);
        }

        listener.onErrorResponse(this, error);


    }

    @Override
    public void didReceiveErrorResponse(VolleyError error) {

        // Maps known HTTP status codes to specific strings; a 401 reply, for example, sets the
        // invalid-logon title and message, then takes the super branch below.
        if (error.networkResponse != null) {
            switch (error.networkResponse.statusCode) {
                case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
                    getError().setTitle(R.string.es_password_must_be_change_error_title);
                    getError().setDescription(R.string.es_password_must_be_change_error_message);
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    getError().setTitle(R.string.es_invalid_logon_error_title);
                    getError().setDescription(R.string.es_invalid_logon_error_message);
                    break;
                case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                    getError().setTitle(R.string.es_gym_no_response_title);
                    getError().setDescription(R.string.es_gym_no_response_message);
                    break;
                case HttpURLConnection.HTTP_BAD_METHOD:
                    getError().setTitle(R.string.es_not_allowed_error_title);
                    getError().setDescription(R.string.es_not_allowed_error_message);
                    break;
                case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                    getError().setTitle(R.string.es_invalid_gymid_error_title);
                    getError().setDescription(R.string.es_invalid_gymid_error_message);
                    break;
                default:
                    getError().setTitle(R.string.es_login_error_title);
                    getError().setDescription(R.string.es_login_error_message);
                    break;
            }
        }

        // A title is set here only when a network response was present; with no HTTP reply at all,
        // handleErrorResponse fills in the generic strings instead.
        if (getError().getTitle() != null) {
            super.didReceiveErrorResponse(error);
        } else {
            handleErrorResponse(getError());
        }
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getErrorMessageFor(int errorCode) {
        return null;
    }

    @Override
    public String getErrorTitleFor(int errorCode) {

        return null;
    }
}
