/*
 * Holds one booking's points and cashless figures, read from a payOption JSON object and carried
 * through a Parcel. The fields are package-visible, so GSScheduleItem reads them directly when
 * working out prices. writeToParcel and createFromParcel must keep the same field order.
 */
package com.albelix.gsClass.modal;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the member may spend on one booking besides paying: loyalty points (all, spendable now,
 * and the worth of one point) and cashless credit (balance and spendable now).
 */
public class GSPayOption implements Parcelable {

    int totalPoints;
    int spendablePoints;
    /**
     * Money worth of one point: for example, 200 total points at 0.05 make 10 for the worth of all
     * points.
     */
    float pointValue;
    float cashlessBalance;
    float spendableCashlessValue;

    /**
     * Reads "totalPoints", "spendablePoints", "pointValue", "cashlessBalance" and
     * "spendableCashlessValue"; throws when the points are missing.
     */
    public GSPayOption(JSONObject json) throws JSONException {
        // getInt throws JSONException when either point count is missing; the three amounts fall
        // back to 0.
        totalPoints = json.getInt("totalPoints");
        spendablePoints = json.getInt("spendablePoints");
        pointValue = (float) json.optDouble("pointValue", 0);
        cashlessBalance = (float) json.optDouble("cashlessBalance", 0);
        spendableCashlessValue = (float) json.optDouble("spendableCashlessValue", 0);
    }

    /**
     * Used only by CREATOR, which fills every field from the Parcel.
     */
    private GSPayOption() {
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public int getSpendablePoints() {
        return spendablePoints;
    }

    public float getSpendableCashlessValue() {
        return spendableCashlessValue;
    }

    public static final Creator<GSPayOption> CREATOR = new Creator<GSPayOption>() {
        @Override
        public GSPayOption createFromParcel(Parcel in) {
            GSPayOption option = new GSPayOption();
            option.totalPoints = in.readInt();
            option.spendablePoints = in.readInt();
            option.pointValue = in.readFloat();
            option.cashlessBalance = in.readFloat();
            option.spendableCashlessValue = in.readFloat();
            return option;
        }

        @Override
        public GSPayOption[] newArray(int size) {
            return new GSPayOption[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(totalPoints);
        dest.writeInt(spendablePoints);
        dest.writeFloat(pointValue);
        dest.writeFloat(cashlessBalance);
        dest.writeFloat(spendableCashlessValue);
    }
}
