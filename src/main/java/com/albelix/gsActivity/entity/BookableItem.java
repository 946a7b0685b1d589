package com.albelix.gsActivity.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Something of an activity that is booked by the slot (a court, a lane, a machine): id and name;
 * singleDayFlag when its slots are picked one day at a time.
 */
public class BookableItem implements Parcelable {

    String id;
    String name;
    public boolean singleDayFlag;

    /**
     * Package-private, so outside this package items come only from JSON or a parcel.
     */
    BookableItem() {
    }

    /** Reads "id", "name" and "singleDay". */
    public BookableItem(JSONObject json) {
        id = json.optString("id", null);
        name = json.optString("name", null);
        // Without "singleDay", the item is not picked one day at a time.
        singleDayFlag = json.optBoolean("singleDay", false);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static final Creator<BookableItem> CREATOR = new Creator<BookableItem>() {
        @Override
        public BookableItem createFromParcel(Parcel in) {
            // Reads in exactly the order writeToParcel writes: id, name, singleDayFlag. Change
            // both together.
            BookableItem item = new BookableItem();
            item.id = in.readString();
            item.name = in.readString();
            // The flag travels as 1 or 0; anything other than 1 reads as false.
            item.singleDayFlag = in.readInt() == 1;
            return item;
        }

        @Override
        public BookableItem[] newArray(int size) {
            return new BookableItem[size];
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
        dest.writeInt(singleDayFlag ? 1 : 0);
    }
}
