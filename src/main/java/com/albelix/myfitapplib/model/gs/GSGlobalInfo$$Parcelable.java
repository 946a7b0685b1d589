/*
 * Carries a GSGlobalInfo through a Parcel, so the booking system's settings can travel in intent
 * extras or saved state. write puts the object's key from the IdentityCollection, then three
 * flags, two labels and two keyboard types. read takes the key and returns an object already built
 * in the same pass, or builds a new one from the next seven values. CREATOR and writeToParcel
 * start each pass with a new collection, and getParcel returns the wrapped object.
 */
package com.albelix.myfitapplib.model.gs;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel wrapper of GSGlobalInfo, in the form of the module wrappers: loyaltyEnabled,
 * cashlessEnabled, allowsSelfRegistration, authUserLabel, authPassLabel, authUserKbType,
 * authPassKbType.
 */
public class GSGlobalInfo$$Parcelable
    implements Parcelable, ParcelWrapper<GSGlobalInfo>
{

    private GSGlobalInfo gSGlobalInfo;
    public final static Creator<GSGlobalInfo$$Parcelable> CREATOR = new Creator<GSGlobalInfo$$Parcelable>() {

        @Override
        public GSGlobalInfo$$Parcelable createFromParcel(Parcel parcel) {
            return new GSGlobalInfo$$Parcelable(GSGlobalInfo$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public GSGlobalInfo$$Parcelable[] newArray(int size) {
            return new GSGlobalInfo$$Parcelable[size] ;
        }

    }
    ;

    public GSGlobalInfo$$Parcelable(GSGlobalInfo gSGlobalInfo) {
        this.gSGlobalInfo = gSGlobalInfo;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(gSGlobalInfo, parcel, flags, new IdentityCollection());
    }

    /**
     * Each flag is written as an int, 1 for true and 0 for false, and each keyboard type as its
     * raw InputType int; read expects them in this exact order, so adding or moving a field means
     * changing both methods the same way.
     */
    public static void write(GSGlobalInfo gSGlobalInfo, Parcel parcel, int flags, IdentityCollection identitycollection) {
        int identity = identitycollection.getKey(gSGlobalInfo);
        if (identity != -1) {
            parcel.writeInt(identity);
            return ;
        }
        parcel.writeInt(identitycollection.put(gSGlobalInfo));
        parcel.writeInt(gSGlobalInfo.loyaltyEnabled ? 1 : 0);
        parcel.writeInt(gSGlobalInfo.cashlessEnabled ? 1 : 0);
        parcel.writeInt(gSGlobalInfo.allowsSelfRegistration ? 1 : 0);
        parcel.writeString(gSGlobalInfo.authUserLabel);
        parcel.writeString(gSGlobalInfo.authPassLabel);
        parcel.writeInt(gSGlobalInfo.authUserKbType);
        parcel.writeInt(gSGlobalInfo.authPassKbType);
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public GSGlobalInfo getParcel() {
        return gSGlobalInfo;
    }

    /**
     * A flag is true only when its int is exactly 1. Example: loyalty on, cashless off and self
     * registration on are written as 1, 0, 1 and read back as true, false, true.
     */
    public static GSGlobalInfo read(Parcel parcel, IdentityCollection identitycollection) {
        int identity = parcel.readInt();
        if (identitycollection.containsKey(identity)) {
            if (identitycollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((GSGlobalInfo) identitycollection.get(identity));
        }
        // The new object is stored under the next read index before its fields are read, and under
        // the key from the parcel at the end, so a later reference to that key in the same pass
        // returns this object.
        int totalIndex = identitycollection.reserve();
        GSGlobalInfo gSGlobalInfo = new GSGlobalInfo();
        identitycollection.put(totalIndex, gSGlobalInfo);
        gSGlobalInfo.loyaltyEnabled = (parcel.readInt() == 1);
        gSGlobalInfo.cashlessEnabled = (parcel.readInt() == 1);
        gSGlobalInfo.allowsSelfRegistration = (parcel.readInt() == 1);
        // A null label was written as a null string and comes back null, matching an object whose
        // JSON had no label.
        gSGlobalInfo.authUserLabel = parcel.readString();
        gSGlobalInfo.authPassLabel = parcel.readString();
        gSGlobalInfo.authUserKbType = parcel.readInt();
        gSGlobalInfo.authPassKbType = parcel.readInt();
        identitycollection.put(identity, gSGlobalInfo);
        return gSGlobalInfo;
    }

}
