/*
 * Passes an MFScheduleItemType through an Android Parcel as an identity key followed by its id.
 * Parceler's IdentityCollection is made anew for every top-level write and read. It lets a type
 * that several items share cross once and come back as a single instance.
 */
package com.albelix.mfClass.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel wrapper of MFScheduleItemType, in the form of the other wrappers: id.
 */
public class MFScheduleItemType$$Parcelable
    implements Parcelable, ParcelWrapper<MFScheduleItemType>
{

    private MFScheduleItemType mFScheduleItemType;
    public final static Creator<MFScheduleItemType$$Parcelable> CREATOR = new Creator<MFScheduleItemType$$Parcelable>() {

        @Override
        public MFScheduleItemType$$Parcelable createFromParcel(Parcel parcel) {
            return new MFScheduleItemType$$Parcelable(MFScheduleItemType$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public MFScheduleItemType$$Parcelable[] newArray(int size) {
            return new MFScheduleItemType$$Parcelable[size] ;
        }

    }
    ;

    public MFScheduleItemType$$Parcelable(MFScheduleItemType mFScheduleItemType) {
        this.mFScheduleItemType = mFScheduleItemType;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(mFScheduleItemType, parcel, flags, new IdentityCollection());
    }

    public static void write(MFScheduleItemType mFScheduleItemType, Parcel parcel, int flags, IdentityCollection identitycollection) {
        // Example: with two items of the same type in one pass, the first write sends a new key
        // and the id, and the second sends only that key.
        int identity = identitycollection.getKey(mFScheduleItemType);
        if (identity != -1) {
            parcel.writeInt(identity);
            return ;
        }
        parcel.writeInt(identitycollection.put(mFScheduleItemType));
        // writeString also carries a null id.
        parcel.writeString(mFScheduleItemType.id);
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public MFScheduleItemType getParcel() {
        return mFScheduleItemType;
    }

    public static MFScheduleItemType read(Parcel parcel, IdentityCollection identitycollection) {
        int identity = parcel.readInt();
        // A key met before needs nothing more from the parcel.
        if (identitycollection.containsKey(identity)) {
            if (identitycollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((MFScheduleItemType) identitycollection.get(identity));
        }
        // The type is registered under a reserved index before its id is read, and under the
        // parcel's key afterwards. Later references to that key then resolve to it.
        int totalIndex = identitycollection.reserve();
        MFScheduleItemType mFScheduleItemType = new MFScheduleItemType();
        identitycollection.put(totalIndex, mFScheduleItemType);
        // Read order matches write: key, then id.
        mFScheduleItemType.id = parcel.readString();
        identitycollection.put(identity, mFScheduleItemType);
        return mFScheduleItemType;
    }

}
