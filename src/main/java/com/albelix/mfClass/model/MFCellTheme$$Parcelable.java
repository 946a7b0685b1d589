/*
 * Moves an MFCellTheme through an Android Parcel using Parceler's IdentityCollection. Writing puts
 * only an identity key, because the theme has no fields. Reading turns that key back into a new
 * MFCellTheme, or into the instance already read under it.
 */
package com.albelix.mfClass.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel wrapper of MFCellTheme, in the form of the other wrappers: no fields.
 */
public class MFCellTheme$$Parcelable
    implements Parcelable, ParcelWrapper<MFCellTheme>
{

    private MFCellTheme mFCellTheme;
    /**
     * CREATOR is what Android calls to rebuild the wrapper. Each call starts a fresh
     * IdentityCollection, so keys are shared only within one parcel.
     */
    public final static Creator<MFCellTheme$$Parcelable> CREATOR = new Creator<MFCellTheme$$Parcelable>() {

        @Override
        public MFCellTheme$$Parcelable createFromParcel(Parcel parcel) {
            return new MFCellTheme$$Parcelable(MFCellTheme$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public MFCellTheme$$Parcelable[] newArray(int size) {
            return new MFCellTheme$$Parcelable[size] ;
        }

    }
    ;

    public MFCellTheme$$Parcelable(MFCellTheme mFCellTheme) {
        this.mFCellTheme = mFCellTheme;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(mFCellTheme, parcel, flags, new IdentityCollection());
    }

    public static void write(MFCellTheme mFCellTheme, Parcel parcel, int flags, IdentityCollection identitycollection) {
        // getKey gives -1 for a theme not yet written in this pass. For any other theme only its
        // key goes out, and the reader maps it back to the same object.
        int identity = identitycollection.getKey(mFCellTheme);
        if (identity != -1) {
            parcel.writeInt(identity);
            return ;
        }
        // No field data follows the key, since the theme has none.
        parcel.writeInt(identitycollection.put(mFCellTheme));

    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public MFCellTheme getParcel() {
        return mFCellTheme;
    }

    public static MFCellTheme read(Parcel parcel, IdentityCollection identitycollection) {
        int identity = parcel.readInt();
        if (identitycollection.containsKey(identity)) {
            // A reserved key belongs to an object that is still being built, so meeting it here
            // means a cycle that cannot be resolved.
            if (identitycollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((MFCellTheme) identitycollection.get(identity));
        }
        int totalIndex = identitycollection.reserve();
        MFCellTheme mFCellTheme = new MFCellTheme();
        identitycollection.put(totalIndex, mFCellTheme);

        identitycollection.put(identity, mFCellTheme);
        return mFCellTheme;
    }

}
