/*
 * Flattens an Info into an Android Parcel and rebuilds it. Parceler's IdentityCollection lets an
 * instance that appears twice in one parcel be written once and read back as the same object.
 * write puts an int identity ahead of the nine fields, and read consumes them in the same order.
 */
package com.albelix.info;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel wrapper of Info, in the form of the module wrappers: id, title, summary, image, body,
 * cssUrl, isHeader, defaultCssUrl, infoBaseUrl.
 */
public class Info$$Parcelable
    implements Parcelable, ParcelWrapper<Info>
{

    private Info info;
    public final static Creator<Info$$Parcelable> CREATOR = new Creator<Info$$Parcelable>() {

        @Override
        public Info$$Parcelable createFromParcel(Parcel parcel) {
            // Each unparcel starts with an empty identity collection, so shared instances are
            // matched only within one parcel.
            return new Info$$Parcelable(Info$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public Info$$Parcelable[] newArray(int size) {
            return new Info$$Parcelable[size] ;
        }

    }
    ;

    public Info$$Parcelable(Info info) {
        this.info = info;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(info, parcel, flags, new IdentityCollection());
    }

    public static void write(Info info, Parcel parcel, int flags, IdentityCollection identitycollection) {
        // A key other than -1 means this Info is already in the parcel, so only that key is
        // written and read returns the earlier instance.
        int identity = identitycollection.getKey(info);
        if (identity != -1) {
            parcel.writeInt(identity);
            return ;
        }
        parcel.writeInt(identitycollection.put(info));
        parcel.writeString(info.id);
        parcel.writeString(info.title);
        parcel.writeString(info.summary);
        parcel.writeString(info.image);
        parcel.writeString(info.body);
        parcel.writeString(info.cssUrl);
        // The flag travels as 1 or 0, and read maps only 1 back to true.
        parcel.writeInt(info.isHeader ? 1 : 0);
        parcel.writeString(info.defaultCssUrl);
        parcel.writeString(info.infoBaseUrl);
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public Info getParcel() {
        return info;
    }

    public static Info read(Parcel parcel, IdentityCollection identitycollection) {
        int identity = parcel.readInt();
        if (identitycollection.containsKey(identity)) {
            if (identitycollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((Info) identitycollection.get(identity));
        }
        // The slot is reserved before the fields are read, so meeting this identity again
        // mid-build finds it reserved and throws.
        int totalIndex = identitycollection.reserve();
        Info info = new Info();
        identitycollection.put(totalIndex, info);
        // Reads must follow write's order exactly; a swap on one side shifts every later value.
        info.id = parcel.readString();
        info.title = parcel.readString();
        info.summary = parcel.readString();
        info.image = parcel.readString();
        info.body = parcel.readString();
        info.cssUrl = parcel.readString();
        info.isHeader = parcel.readInt() == 1;
        info.defaultCssUrl = parcel.readString();
        info.infoBaseUrl = parcel.readString();
        // Also stored under the written identity, so later references to it in this parcel resolve
        // to this object.
        identitycollection.put(identity, info);
        return info;
    }

}
