/*
 * Carries an MFReservation through a Parcel as an identity key, then the enabled flag, then the
 * availability via the MFAvailability wrapper. Both wrappers share one IdentityCollection per
 * pass. An object met twice is therefore written once and rebuilt as the same instance.
 */
package com.albelix.mfClass.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel wrapper of MFReservation, in the form of the other wrappers: enabled, availability.
 */
public class MFReservation$$Parcelable
    implements Parcelable, ParcelWrapper<MFReservation>
{

    private MFReservation mFReservation;
    /**
     * createFromParcel begins a new IdentityCollection, matching the fresh one that writeToParcel
     * uses.
     */
    public final static Creator<MFReservation$$Parcelable> CREATOR = new Creator<MFReservation$$Parcelable>() {

        @Override
        public MFReservation$$Parcelable createFromParcel(Parcel parcel) {
            return new MFReservation$$Parcelable(MFReservation$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public MFReservation$$Parcelable[] newArray(int size) {
            return new MFReservation$$Parcelable[size] ;
        }

    }
    ;

    public MFReservation$$Parcelable(MFReservation mFReservation) {
        this.mFReservation = mFReservation;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(mFReservation, parcel, flags, new IdentityCollection());
    }

    public static void write(MFReservation mFReservation, Parcel parcel, int flags, IdentityCollection identitycollection) {
        int identity = identitycollection.getKey(mFReservation);
        // A known key means this reservation was already written in this pass. The key alone is
        // enough for read to return the earlier instance.
        if (identity != -1) {
            parcel.writeInt(identity);
            return ;
        }
        parcel.writeInt(identitycollection.put(mFReservation));
        // The boolean goes out as an int, 1 for true and 0 for false; read treats only 1 as true.
        parcel.writeInt(mFReservation.enabled ? 1 : 0);
        // Passing the same identitycollection lets the availability be linked by key too, rather
        // than copied.
        MFAvailability$$Parcelable.write(mFReservation.availability, parcel, flags, identitycollection);
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public MFReservation getParcel() {
        return mFReservation;
    }

    public static MFReservation read(Parcel parcel, IdentityCollection identitycollection) {
        int identity = parcel.readInt();
        if (identitycollection.containsKey(identity)) {
            if (identitycollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((MFReservation) identitycollection.get(identity));
        }
        int totalIndex = identitycollection.reserve();
        MFReservation mFReservation = new MFReservation();
        identitycollection.put(totalIndex, mFReservation);
        // Read follows write's order exactly: key, flag, then availability. Swapping any two would
        // shift every later value.
        mFReservation.enabled = (parcel.readInt() == 1);
        mFReservation.availability = MFAvailability$$Parcelable.read(parcel, identitycollection);
        // The reservation is filed under the parcel's key only after its availability has been
        // read.
        identitycollection.put(identity, mFReservation);
        return mFReservation;
    }

}
