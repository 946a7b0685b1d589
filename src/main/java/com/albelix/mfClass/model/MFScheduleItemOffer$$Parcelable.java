/*
 * Writes an MFScheduleItemOffer to a Parcel and reads it back. The order is an identity key, a
 * presence flag, the price when present, then the currency. Parceler's IdentityCollection, one per
 * pass, links repeated offers to one instance.
 */
package com.albelix.mfClass.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel wrapper of MFScheduleItemOffer, in the form of the other wrappers: price, currency.
 */
public class MFScheduleItemOffer$$Parcelable
    implements Parcelable, ParcelWrapper<MFScheduleItemOffer>
{

    private MFScheduleItemOffer mFScheduleItemOffer;
    /**
     * createFromParcel builds a new IdentityCollection for each unparcel.
     */
    public final static Creator<MFScheduleItemOffer$$Parcelable> CREATOR = new Creator<MFScheduleItemOffer$$Parcelable>() {

        @Override
        public MFScheduleItemOffer$$Parcelable createFromParcel(Parcel parcel) {
            return new MFScheduleItemOffer$$Parcelable(MFScheduleItemOffer$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public MFScheduleItemOffer$$Parcelable[] newArray(int size) {
            return new MFScheduleItemOffer$$Parcelable[size] ;
        }

    }
    ;

    public MFScheduleItemOffer$$Parcelable(MFScheduleItemOffer mFScheduleItemOffer) {
        this.mFScheduleItemOffer = mFScheduleItemOffer;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(mFScheduleItemOffer, parcel, flags, new IdentityCollection());
    }

    public static void write(MFScheduleItemOffer mFScheduleItemOffer, Parcel parcel, int flags, IdentityCollection identitycollection) {
        // For a key already known, only the key is sent, and read returns the offer recorded under
        // it.
        int identity = identitycollection.getKey(mFScheduleItemOffer);
        if (identity != -1) {
            parcel.writeInt(identity);
            return ;
        }
        parcel.writeInt(identitycollection.put(mFScheduleItemOffer));
        // Parcel has no nullable double, so a flag tells read whether a price follows. Example:
        // price 12.5 writes key, 1, 12.5, currency. A null price writes key, -1, currency, with no
        // double.
        if (mFScheduleItemOffer.price == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeDouble(mFScheduleItemOffer.price);
        }
        // Currency may be null; writeString carries null.
        parcel.writeString(mFScheduleItemOffer.currency);
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public MFScheduleItemOffer getParcel() {
        return mFScheduleItemOffer;
    }

    public static MFScheduleItemOffer read(Parcel parcel, IdentityCollection identitycollection) {
        int identity = parcel.readInt();
        if (identitycollection.containsKey(identity)) {
            if (identitycollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((MFScheduleItemOffer) identitycollection.get(identity));
        }
        int totalIndex = identitycollection.reserve();
        MFScheduleItemOffer mFScheduleItemOffer = new MFScheduleItemOffer();
        identitycollection.put(totalIndex, mFScheduleItemOffer);
        // Any negative flag means there is no price and no double to read; otherwise one double
        // follows. The ternary reads the flag before the double, keeping the order that write
        // used.
        mFScheduleItemOffer.price = (parcel.readInt() < 0) ? null : parcel.readDouble();
        // Currency is read last because write puts it after the price.
        mFScheduleItemOffer.currency = parcel.readString();
        identitycollection.put(identity, mFScheduleItemOffer);
        return mFScheduleItemOffer;
    }

}
