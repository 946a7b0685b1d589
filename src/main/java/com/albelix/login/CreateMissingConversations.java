/*
 * Sends the account id and member id as the POST body to conversations/missing and reports the
 * outcome to the listener. A reply that the base handling marks with a nonzero error code goes to
 * onErrorResponse instead of onSuccessResponse.
 */
package com.albelix.login;

import com.albelix.aws.SLApiClient;
import com.albelix.rpc.MFResponseError;

import org.json.JSONObject;

/**
 * Asks the SL API to create the account's conversations that the member does not have yet.
 */
public class CreateMissingConversations extends SLApiClient {

    private final String accountId;
    private final String memberId;

    public CreateMissingConversations(String accountId, String memberId, ResultListener listener) {
        super(listener);
        httpMethodName = "POST";
        this.accountId = accountId;
        this.memberId = memberId;
    }

    @Override
    public String getPath() {
        return "conversations/missing";
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
        addBodyParam("accountId", accountId);
        addBodyParam("memberId", memberId);
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);
        // A reply can arrive as a success yet carry an error code after the base handling. It is
        // then routed to the error path, so the listener gets one of the two callbacks.
        if (getError().getCode() != 0) {
            handleErrorResponse(getError());
        } else if (listener != null) {
            listener.onSuccessResponse(this, response);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        // With no listener, both outcomes are dropped.
        if (listener != null) {
            listener.onErrorResponse(this, error);
        }
    }
}
