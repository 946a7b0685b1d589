/*
 * Adds the club id, device uid, app identifier and app id to every request, just before
 * MFRequest.fire builds the URL.
 */
package com.albelix.utils;

import com.albelix.config.Config;

public class GSBaseRequest extends MFRequest {
    public GSBaseRequest(String uri, MFResponseFactory response) {
        super(uri, response);
    }
    @Override
    public void fire() {
        super.fire();
    }

    @Override
    public void willSendRequest() {
        addParam("c", Config.getInstance().getDefaultClubId());
        // These are written straight into params, so unlike addParam they keep null or empty
        // values.
        params.put("uid", Config.getUUID());
        params.put("app", Config.getAppIdentifier());
        params.put("appId", Config.getAppId());
        super.willSendRequest();
    }
}
