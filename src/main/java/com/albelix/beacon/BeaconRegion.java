package com.albelix.beacon;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A beacon region the app monitors (schema in MFRealmMigration): a beacon uuid, with a major when
 * the region is one group of that uuid's beacons.
 */
public class BeaconRegion extends RealmObject {

    /**
     * The uuid is the primary key, so at most one region is stored per uuid.
     */
    @PrimaryKey
    private String uuid;
    private String name;
    /**
     * Null when the region covers all beacons of the uuid.
     */
    private Integer major;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getMajor() {
        return major;
    }

    public void setMajor(Integer major) {
        this.major = major;
    }
}
