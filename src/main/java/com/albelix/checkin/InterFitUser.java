package com.albelix.checkin;

import android.content.Context;
import android.content.SharedPreferences;

import com.albelix.myfitapplib.App;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A member of the check-in partner (InterFit) as its servlet answers: the session of a login
 * (auth token and member id, kept in the app's settings) and the member's data.
 */
public class InterFitUser {

    /**
     * This is its own settings file, apart from Config's, and holds only the session keys below.
     */
    private static final String PREFS = "InterFitUser";
    private static final String AUTH_TOKEN = "authToken";
    private static final String MEMBER_ID = "memberId";

    private String authToken;
    private int memberId;
    private String firstName;
    private String lastName;
    private Date birthDay;

    private InterFitUser() {
    }

    /** Reads the servlet's member JSON: memberId, and authToken, firstName, lastName, birthDay (yyyy-MM-dd) where given. */
    public InterFitUser(JSONObject json) {
        // A missing memberId reads as 0, the same value instance() gives when none is stored.
        memberId = json.optInt("memberId");
        authToken = optString(json, "authToken");
        firstName = optString(json, "firstName");
        lastName = optString(json, "lastName");
        String birthDayText = optString(json, "birthDay");
        if (birthDayText != null) {
            try {
                // Locale.US keeps the pattern independent of the device language. The parser is
                // lenient, so an out-of-range month or day rolls over instead of failing.
                birthDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthDayText);
            } catch (ParseException e) {
                // A bad birthday only drops the birthday, not the member.
                birthDay = null;
            }
        }
    }

    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }

    /** The signed-in member's session; its auth token is null when no member is signed in. */
    public static InterFitUser instance() {
        SharedPreferences prefs = prefs();
        InterFitUser user = new InterFitUser();
        // Only the token and id are stored, so a user from here has no name or birthday, and
        // getFullName() and getBirthDayToDisplay() give null.
        user.authToken = prefs.getString(AUTH_TOKEN, null);
        user.memberId = prefs.getInt(MEMBER_ID, 0);
        return user;
    }

    /** Makes this member's token and id the session that instance() hands out. */
    public void saveSession() {
        // apply() updates the in-memory settings at once, so instance() called right after sees
        // the new session. A null token removes the stored one.
        prefs().edit().putString(AUTH_TOKEN, authToken).putInt(MEMBER_ID, memberId).apply();
    }

    private static SharedPreferences prefs() {
        return App.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getAuthToken() {
        return authToken;
    }

    public int getMemberId() {
        return memberId;
    }

    public String getFullName() {
        // Null when neither name part is given.
        if (firstName == null) {
            return lastName;
        }
        return lastName == null ? firstName : firstName + " " + lastName;
    }

    /** The birthday in the device's medium date form; null when the member data has none. */
    public String getBirthDayToDisplay() {
        return birthDay == null ? null : DateFormat.getDateInstance(DateFormat.MEDIUM).format(birthDay);
    }
}
