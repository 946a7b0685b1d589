package com.albelix.blClass.api;

import com.albelix.modal.AppUser;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

/**
 * Logs the stored BL user in again ("/auth", as BLLogin) and then fetches the profile
 * (BLUserProfile) with the new token. The stored user (found by the provider id) gets the new
 * token and the profile's names, e-mail, card, access and location ids and is saved; the listener
 * then gets that user. Any failure of either call reaches the listener as this request's error.
 */
public class BLRefreshAndProfileRequest extends BLLogin {

    private final MFRpcRequest.Listener resultListener;
    private final String profileBaseUrl;
    private String apiKey;

    public BLRefreshAndProfileRequest(String baseUrl, MFRpcRequest.Listener listener) {
        // The base login is built without a listener. Its answer goes to loginListener, and only
        // this class reports to the caller.
        super(baseUrl, null);
        this.resultListener = listener;
        this.profileBaseUrl = baseUrl;
        // Field initialisers run before the constructor body, so loginListener is already set
        // here.
        this.listener = loginListener;
    }

    @Override
    public void addHeader(String key, String value) {
        super.addHeader(key, value);
        // The api key is kept so the profile call can send the same one.
        if ("apikey".equals(key)) {
            apiKey = value;
        }
    }

    private final MFRpcRequest.Listener loginListener = new MFRpcRequest.Listener<AppUser>() {
        @Override
        public void onSuccessResponse(MFRpcRequest request, AppUser loggedIn) {
            AppUser stored = AppUser.getUserByProviderId(loggedIn.getProviderId());
            // A user already stored under the provider id is updated, so its saved fields stay.
            // Otherwise the freshly logged-in user is used.
            final AppUser user = stored != null ? stored : loggedIn;
            user.setToken(loggedIn.getToken());
            user.setProviderType("bl");
            BLUserProfile profile = new BLUserProfile(profileBaseUrl, new MFRpcRequest.Listener<BLUserProfile>() {
                @Override
                public void onSuccessResponse(MFRpcRequest request, BLUserProfile reply) {
                    user.setMemberId(reply.user.getMemberId());
                    user.setFirstName(reply.user.getFirstName());
                    user.setLastName(reply.user.getLastName());
                    user.setEmail(reply.user.getEmail());
                    user.setCardId(reply.user.getCardId());
                    user.setAccessId(reply.user.getAccessId());
                    user.setLocationId(reply.user.getLocationId());
                    user.save();
                    if (resultListener != null) {
                        // Reported with this request, not the inner profile request, so the caller
                        // sees a single request.
                        resultListener.onSuccessResponse(BLRefreshAndProfileRequest.this, user);
                    }
                }

                @Override
                public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                    // The new token is kept even when the profile cannot be read.
                    user.save();
                    if (resultListener != null) {
                        resultListener.onErrorResponse(BLRefreshAndProfileRequest.this, error);
                    }
                }
            });
            profile.addHeader("apikey", apiKey);
            profile.addHeader("token", user.getToken());
            profile.fire();
        }

        @Override
        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            // A failed login saves nothing.
            if (resultListener != null) {
                resultListener.onErrorResponse(BLRefreshAndProfileRequest.this, error);
            }
        }
    };
}
