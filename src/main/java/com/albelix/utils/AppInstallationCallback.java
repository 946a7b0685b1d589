/*
 * Receives the outcome of an app installation: a response and an error.
 */
package com.albelix.utils;

import com.albelix.rpc.MFResponseError;

public interface AppInstallationCallback {
    public void result(AppSyncResponse response, MFResponseError error);
}
