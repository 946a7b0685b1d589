package com.albelix.beacon;

import java.util.Date;

import io.realm.RealmObject;

/**
 * A fired beacon event, stored so that a refire within its scope's time is suppressed and so that
 * leaving a region finds the beacon that was entered.
 */
public class BeaconEventLog extends RealmObject {

    private String refireAfterScope;
    private String beaconId;
    private String locationId;
    private String uuid;
    /**
     * Integer rather than int, so a beacon without a major or minor stores null, not 0.
     */
    private Integer major;
    private Integer minor;
    private String event;
    private Date datetime;

    public void setRefireAfterScope(String refireAfterScope) {
        this.refireAfterScope = refireAfterScope;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    /** Stored lower-cased, as regions are looked up. */
    public void setUuid(String uuid) {
        this.uuid = uuid == null ? null : uuid.toLowerCase();
    }

    public String getUuid() {
        return uuid;
    }

    public void setMajor(Integer major) {
        this.major = major;
    }

    public Integer getMajor() {
        return major;
    }

    public void setMinor(Integer minor) {
        this.minor = minor;
    }

    public Integer getMinor() {
        return minor;
    }

    public void setEvent(BeaconEvent.Event event) {
        // Stored as the enum name, "ENTER" or "LEAVE"; a null event stores null.
        this.event = event == null ? null : event.toString();
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public Date getDatetime() {
        return datetime;
    }
}
