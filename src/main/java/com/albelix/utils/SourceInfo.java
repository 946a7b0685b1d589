package com.albelix.utils;

import org.parceler.Parcel;

/**
 * Where a screen was opened from (source type and id, two meta values); handed from screen to
 * screen and sent with logged events.
 */
@Parcel
public class SourceInfo {

    public static final String PARCEL_KEY = "SourceInfo_PARCEL_KEY";

    /**
     * Package-private because SourceInfo$$Parcelable reads and writes these fields directly;
     * sourceType may be null and stays null through a parcel.
     */
    Integer sourceType;
    String sourceId;
    String meta1;
    String meta2;

    /**
     * SourceInfo$$Parcelable.read creates the object with this constructor, then fills the fields.
     */
    public SourceInfo() {
    }

    /**
     * meta1 and meta2 stay null.
     */
    public SourceInfo(Integer sourceType, String sourceId) {
        this.sourceType = sourceType;
        this.sourceId = sourceId;
    }

    public Integer getSourceType() {
        return sourceType;
    }

    public void setSourceType(Integer sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getMeta1() {
        return meta1;
    }

    public void setMeta1(String meta1) {
        this.meta1 = meta1;
    }

    public String getMeta2() {
        return meta2;
    }

    public void setMeta2(String meta2) {
        this.meta2 = meta2;
    }
}
