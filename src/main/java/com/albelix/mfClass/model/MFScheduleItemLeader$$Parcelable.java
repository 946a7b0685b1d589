/*
 * Stores an MFScheduleItemLeader in a Parcel and rebuilds it as an identity key, then the leader's
 * name. Keys come from Parceler's IdentityCollection, which is new for each top-level
 * writeToParcel or createFromParcel. Within one pass, a leader written before is sent as its key
 * alone and read back as the same object.
 */
package com.albelix.mfClass.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel wrapper of MFScheduleItemLeader, in the form of the other wrappers: name.
 */
public class MFScheduleItemLeader$$Parcelable
    implements Parcelable, ParcelWrapper<MFScheduleItemLeader>
{

    private MFScheduleItemLeader mFScheduleItemLeader;
    /**
     * Android finds CREATOR by this name to unparcel the wrapper; getParcel then hands out the
     * leader.
     */
    public final static Creator<MFScheduleItemLeader$$Parcelable> CREATOR = new Creator<MFScheduleItemLeader$$Parcelable>() {

        @Override
        public MFScheduleItemLeader$$Parcelable createFromParcel(Parcel parcel) {
            return new MFScheduleItemLeader$$Parcelable(MFScheduleItemLeader$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public MFScheduleItemLeader$$Parcelable[] newArray(int size) {
            return new MFScheduleItemLeader$$Parcelable[size] ;
        }

    }
    ;

    public MFScheduleItemLeader$$Parcelable(MFScheduleItemLeader mFScheduleItemLeader) {
        this.mFScheduleItemLeader = mFScheduleItemLeader;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(mFScheduleItemLeader, parcel, flags, new IdentityCollection());
    }

    public static void write(MFScheduleItemLeader mFScheduleItemLeader, Parcel parcel, int flags, IdentityCollection identitycollection) {
        // getKey returns -1 for a leader not yet written in this pass.
        int identity = identitycollection.getKey(mFScheduleItemLeader);
        if (identity != -1) {
            parcel.writeInt(identity);
            return ;
        }
        // put records the leader and returns the key, which is written ahead of its name.
        parcel.writeInt(identitycollection.put(mFScheduleItemLeader));
        parcel.writeString(mFScheduleItemLeader.name);
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public MFScheduleItemLeader getParcel() {
        return mFScheduleItemLeader;
    }

    public static MFScheduleItemLeader read(Parcel parcel, IdentityCollection identitycollection) {
        int identity = parcel.readInt();
        if (identitycollection.containsKey(identity)) {
            if (identitycollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((MFScheduleItemLeader) identitycollection.get(identity));
        }
        // A new leader is built only for a key not seen before. Its name is then read in the order
        // write put it.
        int totalIndex = identitycollection.reserve();
        MFScheduleItemLeader mFScheduleItemLeader = new MFScheduleItemLeader();
        identitycollection.put(totalIndex, mFScheduleItemLeader);
        mFScheduleItemLeader.name = parcel.readString();
        // Filing the leader under the parcel's key lets later references in the same parcel
        // resolve to it.
        identitycollection.put(identity, mFScheduleItemLeader);
        return mFScheduleItemLeader;
    }

}
