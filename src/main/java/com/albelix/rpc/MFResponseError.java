/*
 * Carries one request failure as an exception. It holds a numeric code, an optional title and
 * description, the HTTP status, a server-side code, the raw response body and a client-side
 * description. getTitle and getDescription fill missing text lazily from app string resources
 * picked by the code, then cache it in the fields. The text therefore reflects the code at the
 * time of the first read, not any code set later.
 */
package com.albelix.rpc;

import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;

public class MFResponseError extends Exception {

    public static final String SERVER_REQUEST_NOT_CALLED = "SERVER_REQUEST_NOT_CALLED";

    /**
     * Holds the title despite its name; setTitle writes it and getTitle reads and fills it.
     */
    private String error;
    private String description;
    /**
     * Starts at MF_ERROR_CODE_NULL (0), which matches no case in getTitle or getDescription and so
     * yields the generic unknown text.
     */
    private int code = MF_ERROR_CODE_NULL;
    private String serverSideErrorCode;
    private String responseBody = null;
    private String errorDescriptionClient;
    /**
     * Boxed so that null can mean no HTTP status was recorded, which a real status never is.
     */
    private Integer httpStatusCode = null;

    public static final int MF_ERROR_CODE_NULL = 0;
    /**
     * Codes for failures of the request itself; isANetWorkError treats MF_REQUEST_NO_NETWORK,
     * MF_REQUEST_NETWORK_NOT_REACHABLE and MF_REQUEST_TIME_OUT as network problems.
     */
    public static final int MF_REQUEST_NETWORK_NOT_REACHABLE = 1003;
    public static final int MF_RESPONSE_NO_DATA_FOUND = 1005;
    public static final int MF_REQUEST_NO_NETWORK = 1002;
    public static final int SSL_HANDSHAKE_EXCEPTION = 1009;
    public static final int MF_REQUEST_TIME_OUT = 1006;
    public static final int PRIVATE_API_ACCESS_DENIED = 1014;
    public static final int FORCE_LOGOUT = 1013;
    public static final int AUTHENTICATION_ERROR = 1007;
    public static final int SERVER_SIDE_ERROR = 1010;
    public static final int MF_RESPONSE_UNKNOWN_ERROR = 1004;
    public static final int TOKEN_RETRY_COUNT_EXCEEDED = 1012;
    public static final int MAX_RETRY_COUNT_EXCEEDED = 1015;
    public static final int API_404 = 1008;
    public static final int API_400 = 1011;

    public static final int API_ERR_CLUB_NOT_FOUND = 3;
    public static final int API_ERR_CLUB_NOT_ACTIVE = 6;
    public static final int API_ERR_CLUB_NO_HOMESCREEN_CONFIGURED = 5;
    public static final int API_ERR_ACCOUNT_NOT_ACTIVE = 4;

    public void setTitle(String title) {
        error = title;
    }

    public void setTitle(int stringResource) {
        // Resolves the string when called, so the stored title is in the locale that is active at
        // that moment.
        error = App.instance().getString(stringResource);
    }

    public int getCode() {
        return code;
    }

    public void setHttpStatusCode(Integer httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    public Integer getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean hasErrorTitle() {
        // Checks only for null, unlike getTitle, which also treats an empty string as missing; an
        // empty title reports true here, yet getTitle still replaces it.
        return error != null;
    }

    public boolean hasErrorDescription() {
        return description != null;
    }

    public String getTitle() {
        // Example: with no title and code MF_REQUEST_TIME_OUT, the first call stores and returns
        // the time-out title. A later setCode does not change it, because the field is no longer
        // empty.
        if (error == null || error.length() == 0) {

            // The generic title set first is always overwritten by the switch, whose default case
            // picks that same string.
            error = App.instance().getResources().getString(R.string.default_unknown_error_title);
            switch (code) {
                case MF_REQUEST_NO_NETWORK:
                    error = App.instance().getResources()
                            .getString(R.string.default_error_title_no_networks);
                    break;
                case MF_REQUEST_NETWORK_NOT_REACHABLE:
                    error = App.instance().getResources()
                            .getString(R.string.default_error_title_not_reachable);
                    break;
                case MF_RESPONSE_UNKNOWN_ERROR:
                    error = App.instance().getResources()
                            .getString(R.string.default_error_title_unknown);
                    break;

                case MF_RESPONSE_NO_DATA_FOUND:
                    error = App.instance().getResources()
                            .getString(R.string.default_error_title_no_data);
                    break;

                case MF_REQUEST_TIME_OUT:
                    error = App.instance().getResources()
                            .getString(R.string.default_error_title_time_out);
                    break;

                case SSL_HANDSHAKE_EXCEPTION:
                    error = App.instance().getResources()
                            .getString(R.string.ssl_api_handshake_error_title);
                    break;

                default:
                    error = App.instance().getResources()
                            .getString(R.string.default_unknown_error_title);
                    break;

            }

        }
        return error;
    }

    public String getDescription() {
        // Uses the same lazy caching as getTitle. SSL_HANDSHAKE_EXCEPTION gets its own message
        // outside the switch, and any code not listed, such as API_404 or AUTHENTICATION_ERROR,
        // falls to the generic message.
        if (description == null || description.length() == 0) {
            description = App.instance().getResources().getString(R.string.default_unknown_error_message);
            if (code != SSL_HANDSHAKE_EXCEPTION) {

                switch (code) {
                    case MF_REQUEST_NO_NETWORK:
                        description = App.instance().getResources()
                                .getString(R.string.default_error_description_no_networks);

                        break;

                    case MF_REQUEST_NETWORK_NOT_REACHABLE:
                        description = App.instance().getResources()
                                .getString(R.string.default_error_description_not_reachable);
                        break;

                    case MF_RESPONSE_UNKNOWN_ERROR:

                        description = App.instance().getResources()
                                .getString(R.string.default_error_description_unknown);
                        break;

                    case MF_RESPONSE_NO_DATA_FOUND:
                        description = App.instance().getResources()
                                .getString(R.string.default_error_description_no_data);
                        break;
                    case MF_REQUEST_TIME_OUT:
                        description = App.instance().getResources()
                                .getString(R.string.default_error_description_time_out);
                        break;
                    default:
                        description = App.instance().getResources()
                                .getString(R.string.default_unknown_error_message);
                }
            } else {
                description = App.instance().getResources().getString(R.string.ssl_api_handshake_error_message);
            }
        }
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescription(int stringResource) {
        // Like the String overload, this replaces whatever description was set or cached before,
        // so getDescription returns it from then on.
        description = App.instance().getString(stringResource);
    }

    /**
     * setErrorResources and setDescriptionResources both write the description, as
     * setDescription(int) does, but resolve the string through getResources().
     */
    public void setErrorResources(int stringResource) {
        description = App.instance().getResources().getString(stringResource);
    }

    public void setDescriptionResources(int stringResource) {
        description = App.instance().getResources().getString(stringResource);
    }

    public boolean isANetWorkError() {
        // True only for no network, not reachable and time-out; SSL_HANDSHAKE_EXCEPTION and
        // API_404, for example, count as non-network.
        return code == MF_REQUEST_NO_NETWORK || code == MF_REQUEST_NETWORK_NOT_REACHABLE || code == MF_REQUEST_TIME_OUT;
    }


    public String getServerSideErrorCode() {
        return this.serverSideErrorCode;
    }

    public void setServerSideErrorCode(String errorCode) {
        this.serverSideErrorCode = errorCode;
    }


    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public String getResponseBody() {
        return this.responseBody;
    }

    public void setErrorDescriptionClient(String errorDescriptionClient) {
        this.errorDescriptionClient = errorDescriptionClient;
    }

    public String getErrorDescriptionClient() {
        return this.errorDescriptionClient;
    }

}
