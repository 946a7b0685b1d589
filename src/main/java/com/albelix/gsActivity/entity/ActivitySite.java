package com.albelix.gsActivity.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A club site of the GS booking system: id, name and the time zone its sessions are held in.
 */
public class ActivitySite extends ActivitySection implements Parcelable {

    String timeZone;

    public ActivitySite() {
    }

    /** Reads "id", "name" and "timeZone" (an Olson id such as Europe/Berlin). */
    public ActivitySite(JSONObject json) {
        super(json);
        // Null when absent; SingleDaySlotPickerAdapter then falls back to the device's zone.
        timeZone = json.optString("timeZone", null);
    }

    public String getTimeZone() {
        return timeZone;
    }

    public static final Creator<ActivitySite> CREATOR = new Creator<ActivitySite>() {
        @Override
        public ActivitySite createFromParcel(Parcel in) {
            // Reads in exactly the order writeToParcel writes: id, name, timeZone, canShow,
            // isExpanded. Change both together.
            ActivitySite site = new ActivitySite();
            site.id = in.readString();
            site.name = in.readString();
            site.timeZone = in.readString();
            // Booleans travel as 1 or 0; anything other than 1 reads as false.
            site.canShow = in.readInt() == 1;
            site.isExpanded = in.readInt() == 1;
            return site;
        }

        @Override
        public ActivitySite[] newArray(int size) {
            return new ActivitySite[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here defines the parcel layout that CREATOR reads back.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(timeZone);
        dest.writeInt(canShow ? 1 : 0);
        dest.writeInt(isExpanded ? 1 : 0);
    }
}
