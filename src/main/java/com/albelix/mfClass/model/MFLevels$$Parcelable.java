/*
 * Writes an MFLevels to a Parcel and reads it back, as an identity key followed by its name.
 * Parceler's IdentityCollection is made once per top-level write or read. It lets a level that
 * appears several times travel once and come back as one shared instance.
 */
package com.albelix.mfClass.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel wrapper of MFLevels, in the form of the other wrappers: name.
 */
public class MFLevels$$Parcelable
    implements Parcelable, ParcelWrapper<MFLevels>
{

    private MFLevels mFLevels;
    public final static Creator<MFLevels$$Parcelable> CREATOR = new Creator<MFLevels$$Parcelable>() {

        @Override
        public MFLevels$$Parcelable createFromParcel(Parcel parcel) {
            return new MFLevels$$Parcelable(MFLevels$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public MFLevels$$Parcelable[] newArray(int size) {
            return new MFLevels$$Parcelable[size] ;
        }

    }
    ;

    public MFLevels$$Parcelable(MFLevels mFLevels) {
        this.mFLevels = mFLevels;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(mFLevels, parcel, flags, new IdentityCollection());
    }

    public static void write(MFLevels mFLevels, Parcel parcel, int flags, IdentityCollection identitycollection) {
        // -1 from getKey means this level has not yet been written in this pass, so its key and
        // name follow. Otherwise the key alone refers back to the level.
        int identity = identitycollection.getKey(mFLevels);
        if (identity != -1) {
            parcel.writeInt(identity);
            return ;
        }
        parcel.writeInt(identitycollection.put(mFLevels));
        // writeString accepts null, so a level without a name reads back with name null.
        parcel.writeString(mFLevels.name);
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public MFLevels getParcel() {
        return mFLevels;
    }

    public static MFLevels read(Parcel parcel, IdentityCollection identitycollection) {
        int identity = parcel.readInt();
        if (identitycollection.containsKey(identity)) {
            if (identitycollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((MFLevels) identitycollection.get(identity));
        }
        // The new instance is registered under a reserved slot before its name is read. It is
        // filed under the parcel's key only once it is complete.
        int totalIndex = identitycollection.reserve();
        MFLevels mFLevels = new MFLevels();
        identitycollection.put(totalIndex, mFLevels);
        // This must read in the same order that write puts the fields: key first, then name.
        mFLevels.name = parcel.readString();
        identitycollection.put(identity, mFLevels);
        return mFLevels;
    }

}
