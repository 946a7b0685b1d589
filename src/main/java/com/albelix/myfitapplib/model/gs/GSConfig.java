package com.albelix.myfitapplib.model.gs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * GS settings that a caller may hand to the detail screen (its "gsConfig" extra), kept by App
 * while the screen shows. It carries no values of its own yet: no caller puts one.
 */
public class GSConfig implements Parcelable {

    public static final Creator<GSConfig> CREATOR = new Creator<GSConfig>() {
        @Override
        public GSConfig createFromParcel(Parcel in) {
            // Nothing is read because writeToParcel writes nothing. A field added later must be
            // written there and read here in the same order.
            return new GSConfig();
        }

        @Override
        public GSConfig[] newArray(int size) {
            return new GSConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This must stay in step with createFromParcel. Anything written here has to be read there in
     * the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
