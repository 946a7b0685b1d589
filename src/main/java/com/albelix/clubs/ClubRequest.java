/*
 * Loads one club by id from the active host, builds a Club from the answer's "data" object, writes
 * it into Realm and then gives the listener the club. If "data", its "id" or its "accountId" is
 * missing, the request reports an unknown-response error that carries this class's club-search
 * title and default message, and nothing is stored.
 */
package com.albelix.clubs;

import com.albelix.config.Club;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFBaseRequest;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one club and stores it, with its account id, in Realm.
 */
public class ClubRequest extends MFBaseRequest {

    public ClubRequest(MFRpcRequest.Listener<Club> listener, int clubId) {
        super(null, listener);
        // The URL is passed as null to the superclass and set on uri afterwards, with the club id
        // appended as the last path segment, e.g. id 42 gives "/Club/getClub/42".
        uri = Preferences.getActiveHost(App.instance()) + "/Club/getClub/" + clubId;
    }

    @Override
    public void handleSuccessResponse(JSONObject json) {
        final Club club = new Club();
        try {
            // getJSONObject, getInt and getString throw when their key is missing or has the wrong
            // type, which sends control to the catch block; optString instead gives "" when there
            // is no name.
            JSONObject data = json.getJSONObject("data");
            club.setId(data.getInt("id"));
            club.setName(data.optString("name"));
            club.setAccountId(data.getString("accountId"));
        } catch (JSONException e) {
            MFResponseError error = getError();
            error.setCode(MFResponseError.MF_RESPONSE_UNKNOWN_ERROR);
            error.setTitle(getErrorTitleFor(error.getCode()));
            error.setDescription(getErrorMessageFor(error.getCode()));
            handleErrorResponse(error);
            // The early return means a failed parse neither writes to Realm nor calls the
            // listener's success method.
            return;
        }
        // copyToRealmOrUpdate replaces any stored club with the same primary key. Its return value
        // is not used, so the listener receives the object built above, not the Realm-managed
        // copy.
        App.getRealmInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(club);
            }
        });
        if (listener != null) {
            listener.onSuccessResponse(this, club);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        if (listener != null) {
            listener.onErrorResponse(this, error);
        }
    }

    /**
     * This text, like the message below, is the same for every error code.
     */
    @Override
    public String getErrorTitleFor(int errorCode) {
        return App.instance().getString(R.string.club_search_default_error_message_title);
    }

    @Override
    public String getErrorMessageFor(int errorCode) {
        return App.instance().getString(R.string.default_unknown_error_message);
    }
}
