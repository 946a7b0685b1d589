/*
 * Holds one add-on's id, name, unit cost and two counts, read from JSON or carried through a
 * Parcel. writeToParcel and CREATOR visit the fields in the same order. A marker int goes before
 * the cost so that a null cost survives the trip.
 */
package com.albelix.gsClass.modal;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A party add-on of a class (a guest ticket, a child place...): id, name, cost each, and how many
 * the member chose (selectedCount) or is choosing in the open dialog (tempSelectedCount). Id "-1"
 * is the member's own place in that dialog.
 */
public class AddOnOption implements Parcelable {

    private String id;
    private String name;
    /**
     * Boxed so it can be null. The JSON constructor always sets it (a missing "cost" gives 0), and
     * getCost reads null as 0.
     */
    private Float cost;
    /**
     * The count used for pricing; tempSelectedCount is the one the dialog edits.
     */
    private int selectedCount;
    private int tempSelectedCount;

    public AddOnOption() {
    }

    /** Reads "id", "name" and "cost". */
    AddOnOption(JSONObject json) {
        id = json.optString("id", null);
        name = json.optString("name", null);
        cost = (float) json.optDouble("cost", 0);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Float getCost() {
        // Null reads as 0, so cost times count never fails on unboxing.
        return cost != null ? cost : 0f;
    }

    public void setCost(Float cost) {
        this.cost = cost;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
    }

    public int getTempSelectedCount() {
        return tempSelectedCount;
    }

    public void setTempSelectedCount(int tempSelectedCount) {
        this.tempSelectedCount = tempSelectedCount;
    }

    public static final Creator<AddOnOption> CREATOR = new Creator<AddOnOption>() {
        @Override
        public AddOnOption createFromParcel(Parcel in) {
            AddOnOption option = new AddOnOption();
            option.id = in.readString();
            option.name = in.readString();
            // Reads writeToParcel's marker: a negative value means no float follows and the cost
            // stays null; otherwise the float is read next.
            option.cost = in.readInt() < 0 ? null : in.readFloat();
            option.selectedCount = in.readInt();
            option.tempSelectedCount = in.readInt();
            return option;
        }

        @Override
        public AddOnOption[] newArray(int size) {
            return new AddOnOption[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        // Writes -1 for a null cost, or 1 followed by the value; createFromParcel relies on this
        // exact layout.
        if (cost == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeFloat(cost);
        }
        dest.writeInt(selectedCount);
        dest.writeInt(tempSelectedCount);
    }
}
