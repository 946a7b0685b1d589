package com.albelix.utils;

import android.os.Build;

import com.albelix.config.Config;
import com.albelix.myfitapplib.App;
import com.albelix.rpc.MFResponseError;
import com.amazonaws.amplify.generated.graphql.CreateConversationMutation;
import com.amazonaws.amplify.generated.graphql.UpdateAppInstallationMutation;
import com.apollographql.apollo.GraphQLCall;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;

import java.io.IOException;

import type.AppInstallationShortInput;
import type.CreateConversationInput;

/**
 * Keeps this app installation's record at AppSync (device name, push endpoint) up to date; the
 * app flags it with Config.updateNeedToUpdateAppInstallation(true) when it has changed.
 */
public class AppSyncDataProvider {

    public static void updateAppInstallationIfNeeded() {
        // Does nothing unless the flag is set, and reports to no callback.
        if (Config.isNeedToUpdateAppInstallation()) {
            updateAppInstallation(null);
        }
    }

    /**
     * Sends the "updateAppInstallation" mutation; on success the need-to-update flag is cleared,
     * on failure it stays set for a later try. The callback (may be null) runs on a background
     * thread.
     */
    public static void updateAppInstallation(final AppInstallationCallback callback) {
        String appInstallationId = Config.getSLAppInstallationId();
        if (appInstallationId == null) {
            // The SL API has not registered this installation yet.
            result(callback, null, error(MFResponseError.MF_RESPONSE_NO_DATA_FOUND, "No app installation id yet"));
            return;
        }
        AppInstallationShortInput.Builder input = AppInstallationShortInput.builder()
                .appInstallationId(appInstallationId)
                .deviceName(Build.MODEL);
        String pushArn = Config.getInstance().getEndPointArnForSNS();
        // Without a known push endpoint, activePushARN is left out of the input.
        if (pushArn != null) {
            input.activePushARN(pushArn);
        }
        AppSyncClientFactory.getInstance(App.instance())
                .mutate(UpdateAppInstallationMutation.builder().input(input.build()).build())
                .enqueue(new GraphQLCall.Callback<UpdateAppInstallationMutation.Data>() {
                    @Override
                    public void onResponse(Response<UpdateAppInstallationMutation.Data> response) {
                        if (response.hasErrors()) {
                            // Only the first GraphQL error's message is passed on; the flag stays
                            // set.
                            result(callback, null, error(MFResponseError.SERVER_SIDE_ERROR, response.errors().get(0).message()));
                        } else if (response.data() == null || response.data().updateAppInstallation() == null) {
                            result(callback, null, error(MFResponseError.MF_RESPONSE_NO_DATA_FOUND, null));
                        } else {
                            // The only place the flag is cleared.
                            Config.updateNeedToUpdateAppInstallation(false);
                            result(callback, new AppSyncResponse(), null);
                        }
                    }

                    @Override
                    public void onFailure(ApolloException e) {
                        // An IOException cause counts as no network; anything else counts as a
                        // server error.
                        int code = e.getCause() instanceof IOException
                                ? MFResponseError.MF_REQUEST_NETWORK_NOT_REACHABLE : MFResponseError.SERVER_SIDE_ERROR;
                        result(callback, null, error(code, e.getMessage()));
                    }
                });
    }

    /**
     * Sends the "createConversation" mutation; the callback (on a background thread) gets the
     * conversation as AppSync stored it, or the errors of the answer.
     */
    public static void createConversation(CreateConversationInput input,
                                          GraphQLCall.Callback<CreateConversationMutation.Data> callback) {
        AppSyncClientFactory.getInstance(App.instance())
                .mutate(CreateConversationMutation.builder().input(input).build())
                .enqueue(callback);
    }

    private static MFResponseError error(int code, String description) {
        MFResponseError error = new MFResponseError();
        error.setCode(code);
        // A null description leaves the description as MFResponseError sets it.
        if (description != null) {
            error.setDescription(description);
        }
        return error;
    }

    private static void result(AppInstallationCallback callback, AppSyncResponse response, MFResponseError error) {
        // A null callback is allowed; the result is then dropped.
        if (callback != null) {
            callback.result(response, error);
        }
    }
}
