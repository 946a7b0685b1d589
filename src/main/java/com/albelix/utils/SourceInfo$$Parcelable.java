/*
 * Packs a SourceInfo into an Android Parcel and back through Parceler's IdentityCollection. An
 * instance already written in the same pass is sent as its key alone. For a new instance, write
 * lays out the identity key, a presence flag for sourceType (-1 for null, otherwise 1 followed by
 * the value), then sourceId, meta1 and meta2. read must consume the same fields in the same order.
 * CREATOR rebuilds the wrapper from a parcel with a fresh IdentityCollection.
 */
package com.albelix.utils;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel wrapper of SourceInfo, in the form of the module wrappers: sourceType, sourceId, meta1,
 * meta2.
 */
public class SourceInfo$$Parcelable
    implements Parcelable, ParcelWrapper<SourceInfo>
{

    private SourceInfo sourceInfo;
    public final static Creator<SourceInfo$$Parcelable> CREATOR = new Creator<SourceInfo$$Parcelable>() {

        @Override
        public SourceInfo$$Parcelable createFromParcel(Parcel parcel) {
            return new SourceInfo$$Parcelable(SourceInfo$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public SourceInfo$$Parcelable[] newArray(int size) {
            return new SourceInfo$$Parcelable[size] ;
        }

    }
    ;

    public SourceInfo$$Parcelable(SourceInfo sourceInfo) {
        this.sourceInfo = sourceInfo;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(sourceInfo, parcel, flags, new IdentityCollection());
    }

    public static void write(SourceInfo sourceInfo, Parcel parcel, int flags, IdentityCollection identitycollection) {
        int identity = identitycollection.getKey(sourceInfo);
        // getKey returns -1 for an instance not yet written. A known instance is written as its
        // key only, and read resolves that key from its own collection.
        if (identity != -1) {
            parcel.writeInt(identity);
            return ;
        }
        parcel.writeInt(identitycollection.put(sourceInfo));
        if (sourceInfo.sourceType == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeInt(sourceInfo.sourceType);
        }
        parcel.writeString(sourceInfo.sourceId);
        parcel.writeString(sourceInfo.meta1);
        parcel.writeString(sourceInfo.meta2);
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public SourceInfo getParcel() {
        return sourceInfo;
    }

    public static SourceInfo read(Parcel parcel, IdentityCollection identitycollection) {
        int identity = parcel.readInt();
        if (identitycollection.containsKey(identity)) {
            // A reserved key belongs to an instance that is still being read, so meeting it again
            // means a cycle back into an unfinished object.
            if (identitycollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((SourceInfo) identitycollection.get(identity));
        }
        // Reserves the next slot and fills it with the new, still empty instance before any of its
        // fields are read.
        int totalIndex = identitycollection.reserve();
        SourceInfo sourceInfo = new SourceInfo();
        identitycollection.put(totalIndex, sourceInfo);
        // Any non-negative flag means an int value follows. The -1 written for null skips the
        // second readInt.
        sourceInfo.sourceType = (parcel.readInt() >= 0)
            ?Integer.valueOf(parcel.readInt())
            :((Integer) null);
        sourceInfo.sourceId = parcel.readString();
        sourceInfo.meta1 = parcel.readString();
        sourceInfo.meta2 = parcel.readString();
        // Also stores the instance under the key read from the parcel, so later references to that
        // key return this same object.
        identitycollection.put(identity, sourceInfo);
        return sourceInfo;
    }

}
