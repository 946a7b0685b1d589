/*
 * Moves an MFScheduleItemCategory through an Android Parcel as an identity key followed by its
 * name. Parceler's IdentityCollection gives each category a key the first time it is written.
 * Later writes of the same category in that pass carry only the key, and reading returns the
 * instance already built for it, so a category shared by several items stays shared.
 */
package com.albelix.mfClass.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel wrapper of MFScheduleItemCategory, in the form of the other wrappers: name.
 */
public class MFScheduleItemCategory$$Parcelable
    implements Parcelable, ParcelWrapper<MFScheduleItemCategory>
{

    private MFScheduleItemCategory mFScheduleItemCategory;
    /**
     * Each unparcel starts a new IdentityCollection, so keys have meaning only inside one parcel.
     */
    public final static Creator<MFScheduleItemCategory$$Parcelable> CREATOR = new Creator<MFScheduleItemCategory$$Parcelable>() {

        @Override
        public MFScheduleItemCategory$$Parcelable createFromParcel(Parcel parcel) {
            return new MFScheduleItemCategory$$Parcelable(MFScheduleItemCategory$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public MFScheduleItemCategory$$Parcelable[] newArray(int size) {
            return new MFScheduleItemCategory$$Parcelable[size] ;
        }

    }
    ;

    public MFScheduleItemCategory$$Parcelable(MFScheduleItemCategory mFScheduleItemCategory) {
        this.mFScheduleItemCategory = mFScheduleItemCategory;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(mFScheduleItemCategory, parcel, flags, new IdentityCollection());
    }

    public static void write(MFScheduleItemCategory mFScheduleItemCategory, Parcel parcel, int flags, IdentityCollection identitycollection) {
        // Example: a category written twice in one pass goes out first as its new key and name,
        // then as that key alone.
        int identity = identitycollection.getKey(mFScheduleItemCategory);
        if (identity != -1) {
            parcel.writeInt(identity);
            return ;
        }
        parcel.writeInt(identitycollection.put(mFScheduleItemCategory));
        // A null name is written as such and read back as null.
        parcel.writeString(mFScheduleItemCategory.name);
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public MFScheduleItemCategory getParcel() {
        return mFScheduleItemCategory;
    }

    public static MFScheduleItemCategory read(Parcel parcel, IdentityCollection identitycollection) {
        int identity = parcel.readInt();
        // A key already recorded needs no further data from the parcel; the recorded category
        // comes back.
        if (identitycollection.containsKey(identity)) {
            if (identitycollection.isReserved(identity)) {
                // Reaching a reserved key means the object under it is still being built, a loop
                // at which the reader stops.
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((MFScheduleItemCategory) identitycollection.get(identity));
        }
        int totalIndex = identitycollection.reserve();
        MFScheduleItemCategory mFScheduleItemCategory = new MFScheduleItemCategory();
        identitycollection.put(totalIndex, mFScheduleItemCategory);
        mFScheduleItemCategory.name = parcel.readString();
        identitycollection.put(identity, mFScheduleItemCategory);
        return mFScheduleItemCategory;
    }

}
