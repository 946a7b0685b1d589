/*
 * Adds Parcelable support to the section base class for types. writeToParcel writes id, name,
 * canShow and isExpanded in that order. CREATOR reads them back in the same order into a new
 * instance, so the filter and expansion state survive parcelling.
 */
package com.albelix.gsActivity.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The type of a GS class or activity (Yoga, Squash court...): id and name.
 */
public class ActivityType extends ActivitySection implements Parcelable {

    public ActivityType() {
    }

    /** Reads "id" and "name". */
    public ActivityType(JSONObject json) {
        // All JSON parsing is in the base class; a type adds no fields of its own.
        super(json);
    }

    public static final Creator<ActivityType> CREATOR = new Creator<ActivityType>() {
        @Override
        public ActivityType createFromParcel(Parcel in) {
            ActivityType type = new ActivityType();
            // Reads must follow writeToParcel's order exactly; booleans travel as ints, with 1
            // meaning true.
            type.id = in.readString();
            type.name = in.readString();
            type.canShow = in.readInt() == 1;
            type.isExpanded = in.readInt() == 1;
            return type;
        }

        @Override
        public ActivityType[] newArray(int size) {
            return new ActivityType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Unlike a site, no time zone is written; any change to the field order here needs the
        // same change in createFromParcel.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(canShow ? 1 : 0);
        dest.writeInt(isExpanded ? 1 : 0);
    }
}
