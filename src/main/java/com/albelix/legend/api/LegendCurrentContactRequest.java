/*
 * Loads the current contact from /contacts/current and writes it into the stored AppUser whose
 * providerId matches this request, inside one Realm transaction. The full response JSON is kept as
 * the user's metadata. Location id, first and last name, member number and barcode are then copied
 * when present. Each group sits in its own try, so a missing field leaves that value unchanged
 * without stopping the rest. After the commit the listener receives this request.
 */
package com.albelix.legend.api;

import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

public class LegendCurrentContactRequest extends LegendBaseRequest {


    public LegendCurrentContactRequest(Listener listener) {
        super(null, listener);
    }


    public LegendCurrentContactRequest(String baseUrl, Listener listener) {
        super(null, listener);
        this.uri = baseUrl + "/contacts/current";
        this.setRequestMethod(0);
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);
        Realm realm = Realm.getDefaultInstance();
        // Realm objects can only be changed inside a write transaction, so it is opened before the
        // user is looked up and modified, and committed only after every field has been set.
        realm.beginTransaction();

        AppUser user = realm.where(AppUser.class)
                .equalTo("providerId", providerId)
                .findFirst();
        user.setMetaData(response.toString());

        // optJSONObject yields null when "location" is absent; the location id is then left as it
        // is.
        JSONObject locationObj = response.optJSONObject("location");
        try{
            user.setLocationId(locationObj.getString("identifier"));
        }catch (JSONException | NullPointerException e){
        }

        try {
            // getString throws for a missing key rather than returning null, and both names share
            // one catch, so an absent firstName also skips lastName.
            if (response.getString("firstName") != null) {
                user.setFirstName(response.getString("firstName"));
            }
            if (response.getString("lastName") != null) {
                user.setLastName(response.getString("lastName"));
            }
        } catch (Exception e) {

        }


        try {
            // getJSONObject throws when membership is absent; the outer catch swallows it, so
            // neither the access id nor the card id changes.
            if (response.getJSONObject("membership") != null) {
                JSONObject membership = response.getJSONObject("membership");


                try {
                    // optString with no fallback never returns null, so this check always passes.
                    // A missing memberNo is instead caught when getString throws on the next line,
                    // leaving the access id unchanged.
                    if (membership.optString("memberNo") != null) {
                        user.setAccessId(membership.getString("memberNo"));
                    }
                } catch (Exception e) {
                }

                // This sits outside the inner try, so a missing barcode ends up in the outer
                // catch, while an access id set just before is kept.
                if (membership.getString("barcode") != null) {
                    user.setCardId(membership.getString("barcode"));
                }
            }

        } catch (Exception e) {

        }

        // Runs before the commit so the write belongs to the same transaction as the field
        // changes.
        realm.copyToRealmOrUpdate(user);
        realm.commitTransaction();

        if (listener != null) {
            listener.onSuccessResponse(this, this);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError errorResponse) {
        if (listener != null) {
            listener.onErrorResponse(this, errorResponse);
        }
    }

    @Override
    public String getErrorMessageFor(int statusCode) {
        return App.instance().getString(R.string.legend_get_user_contact_unknown_error_title);
    }

    @Override
    public String getErrorTitleFor(int statusCode) {
        return App.instance().getString(R.string.legend_get_user_contact_unknown_error_message);
    }
}
