/*
 * Flattens a Location into an Android Parcel as six strings and rebuilds it, following Parceler's
 * wrapper protocol. write and read must keep the same field order, because the parcel stores
 * values only. An IdentityCollection, new for each write or read, lets a Location met twice be
 * written as its integer key and read back as the same instance.
 */
package com.albelix.locationFinder;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel wrapper of Location, in the form of the module wrappers: locationId, name, address,
 * postCode, city, timeZone.
 */
public class Location$$Parcelable
    implements Parcelable, ParcelWrapper<Location>
{

    private Location location$$0;
    /**
     * Reads with a fresh IdentityCollection for each parcel, matching the fresh one each
     * writeToParcel uses.
     */
    public final static Creator<Location$$Parcelable> CREATOR = new Creator<Location$$Parcelable>() {

        @Override
        public Location$$Parcelable createFromParcel(Parcel parcel$$2) {
            return new Location$$Parcelable(read(parcel$$2, new IdentityCollection()));
        }

        @Override
        public Location$$Parcelable[] newArray(int size) {
            return new Location$$Parcelable[size] ;
        }

    }
    ;

    public Location$$Parcelable(Location location$$2) {
        location$$0 = location$$2;
    }

    @Override
    public void writeToParcel(Parcel parcel$$0, int flags) {
        write(location$$0, parcel$$0, flags, new IdentityCollection());
    }

    public static void write(Location location$$1, Parcel parcel$$1, int flags$$0, IdentityCollection identityMap$$0) {
        // -1 means this Location has not been written in this pass. Otherwise only its key is
        // written, and read returns the instance already built for that key.
        int identity$$0 = identityMap$$0 .getKey(location$$1);
        if (identity$$0 != -1) {
            parcel$$1 .writeInt(identity$$0);
        } else {
            parcel$$1 .writeInt(identityMap$$0 .put(location$$1));
            // Six strings in a fixed order that read repeats exactly. writeString and readString
            // carry null through, so absent fields come back as null.
            parcel$$1 .writeString(location$$1 .locationId);
            parcel$$1 .writeString(location$$1 .name);
            parcel$$1 .writeString(location$$1 .address);
            parcel$$1 .writeString(location$$1 .postCode);
            parcel$$1 .writeString(location$$1 .city);
            parcel$$1 .writeString(location$$1 .timeZone);
        }
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public Location getParcel() {
        return location$$0;
    }

    public static Location read(Parcel parcel$$3, IdentityCollection identityMap$$1) {
        int identity$$1 = parcel$$3 .readInt();
        if (identityMap$$1 .containsKey(identity$$1)) {
            // A key that is reserved but not yet filled means a loop, and reading stops with
            // ParcelerRuntimeException.
            if (identityMap$$1 .isReserved(identity$$1)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((Location) identityMap$$1 .get(identity$$1));
        } else {
            Location location$$4;
            // The new Location is stored under a reserved key before its fields are read.
            int reservation$$0 = identityMap$$1 .reserve();
            location$$4 = new Location();
            identityMap$$1 .put(reservation$$0, location$$4);
            location$$4 .locationId = parcel$$3 .readString();
            location$$4 .name = parcel$$3 .readString();
            location$$4 .address = parcel$$3 .readString();
            location$$4 .postCode = parcel$$3 .readString();
            location$$4 .city = parcel$$3 .readString();
            location$$4 .timeZone = parcel$$3 .readString();
            Location location$$3 = location$$4;
            // Registered again under the key read from the parcel, so later back-references in the
            // same parcel resolve to this instance.
            identityMap$$1 .put(identity$$1, location$$3);
            return location$$3;
        }
    }

}
