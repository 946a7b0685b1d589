/*
 * Carries an MFAvailability through an Android Parcel as an integer identity followed by its four
 * int fields. writeToParcel and createFromParcel each start a fresh IdentityCollection. The static
 * write and read can also be called with a collection shared across a larger object graph, so that
 * one MFAvailability reached twice is written once. read must take the ints back in exactly the
 * order write puts them.
 */
package com.albelix.mfClass.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel wrapper of MFAvailability, in the form of the other wrappers: available, capacity, attendees, waitlist.
 */
public class MFAvailability$$Parcelable
    implements Parcelable, ParcelWrapper<MFAvailability>
{

    private MFAvailability mFAvailability;
    public final static Creator<MFAvailability$$Parcelable> CREATOR = new Creator<MFAvailability$$Parcelable>() {

        @Override
        public MFAvailability$$Parcelable createFromParcel(Parcel parcel) {
            return new MFAvailability$$Parcelable(MFAvailability$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public MFAvailability$$Parcelable[] newArray(int size) {
            return new MFAvailability$$Parcelable[size] ;
        }

    }
    ;

    public MFAvailability$$Parcelable(MFAvailability mFAvailability) {
        this.mFAvailability = mFAvailability;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A new collection per call means identities are shared only within this one write.
        write(mFAvailability, parcel, flags, new IdentityCollection());
    }

    public static void write(MFAvailability mFAvailability, Parcel parcel, int flags, IdentityCollection identitycollection) {
        // An availability already registered in this pass is written as its identity alone, and
        // none of its fields follow.
        int identity = identitycollection.getKey(mFAvailability);
        if (identity != -1) {
            parcel.writeInt(identity);
            return ;
        }
        // put registers the object and returns the identity that precedes its fields; read later
        // uses it to map back to the rebuilt object.
        parcel.writeInt(identitycollection.put(mFAvailability));
        parcel.writeInt(mFAvailability.available);
        parcel.writeInt(mFAvailability.capacity);
        parcel.writeInt(mFAvailability.attendees);
        parcel.writeInt(mFAvailability.waitlist);
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public MFAvailability getParcel() {
        return mFAvailability;
    }

    public static MFAvailability read(Parcel parcel, IdentityCollection identitycollection) {
        int identity = parcel.readInt();
        // An identity seen before is either still only reserved, which stops reading with an
        // exception, or already stored, in which case that same instance is returned and no fields
        // are consumed.
        if (identitycollection.containsKey(identity)) {
            if (identitycollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((MFAvailability) identitycollection.get(identity));
        }
        // A slot is reserved and holds the empty object before any field is read.
        int totalIndex = identitycollection.reserve();
        MFAvailability mFAvailability = new MFAvailability();
        identitycollection.put(totalIndex, mFAvailability);
        // Each field is read in write's order: available, capacity, attendees, waitlist. Swapping
        // any two would silently mix up the counts, since all four are ints.
        mFAvailability.available = parcel.readInt();
        mFAvailability.capacity = parcel.readInt();
        mFAvailability.attendees = parcel.readInt();
        mFAvailability.waitlist = parcel.readInt();
        // Storing the object under the identity read from the parcel lets a later reference with
        // that identity return this instance.
        identitycollection.put(identity, mFAvailability);
        return mFAvailability;
    }

}
