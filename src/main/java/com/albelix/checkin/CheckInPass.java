package com.albelix.checkin;

import com.albelix.locationFinder.Location;
import com.albelix.utils.DateUtils;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * An entry pass of the check-in partner: the check-in id (shown as a QR code), the entry code,
 * when it was issued, until when it is valid and the location it is for. The list also uses
 * blank passes as rows: one with only a check-in id is the history header, one with nothing is
 * the "previous passes" button.
 */
public class CheckInPass {

    private int checkInId;
    private String entryPassCode;
    private Date validity;
    private Date timeIssued;
    private Location location;

    /**
     * Blank pass for the "previous passes" row: every field is null or 0.
     */
    public CheckInPass() {
    }

    /**
     * History header row: only the id is set.
     */
    public CheckInPass(int checkInId) {
        this.checkInId = checkInId;
    }

    /** Reads checkInId, entryPassCode, validUntil and timeIssued (ISO 8601) and location where given. */
    public CheckInPass(JSONObject json) {
        // A missing or non-numeric checkInId reads as 0, the same as the blank "previous passes"
        // row.
        checkInId = json.optInt("checkInId");
        // An explicit JSON null must stay null, because optString would turn it into the text
        // "null". CheckInPassApi rejects a pass only when its code is null.
        entryPassCode = json.isNull("entryPassCode") ? null : json.optString("entryPassCode", null);
        validity = DateUtils.getDateExtractFromISO8601String(json.optString("validUntil", null));
        timeIssued = DateUtils.getDateExtractFromISO8601String(json.optString("timeIssued", null));
        // Location stays null when the JSON has none or it is not an object, so display code must
        // allow for that.
        JSONObject locationJson = json.optJSONObject("location");
        if (locationJson != null) {
            location = new Location(locationJson);
        }
    }

    public int getCheckInId() {
        return checkInId;
    }

    public String getEntryPassCode() {
        return entryPassCode;
    }

    public Date getValidity() {
        return validity;
    }

    public Date getTimeIssued() {
        return timeIssued;
    }

    public void setTimeIssued(Date timeIssued) {
        this.timeIssued = timeIssued;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getIssuedDateToDisplay() {
        return format(DateFormat.getDateInstance(DateFormat.MEDIUM), timeIssued);
    }

    public String getIssuedTimeToDisplay() {
        return format(DateFormat.getTimeInstance(DateFormat.SHORT), timeIssued);
    }

    public String getIssuedDateShortToDisplay() {
        return format(DateFormat.getDateInstance(DateFormat.SHORT), timeIssued);
    }

    public String getValidUntilDateToDisplay() {
        return format(DateFormat.getDateInstance(DateFormat.MEDIUM), validity);
    }

    public String getIssuedValidUntilTimeToDisplay() {
        return format(DateFormat.getTimeInstance(DateFormat.SHORT), validity);
    }

    public String getValidityToDisplay() {
        return format(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT), validity);
    }

    /** The validity as the app's backend takes it (ISO 8601). */
    public String getValidityTimeForApi() {
        return validity == null ? null : DateUtils.getISO8601StringFromDate(validity);
    }

    /**
     * Every display getter goes through here, so each returns null for a missing date, as on the
     * blank rows. A fresh DateFormat is taken per call because DateFormat is not thread-safe and
     * follows the current default locale.
     */
    private static String format(DateFormat format, Date date) {
        return date == null ? null : format.format(date);
    }
}
