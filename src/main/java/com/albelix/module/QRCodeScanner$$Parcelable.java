/*
 * Converts a QRCodeScanner to and from an Android Parcel through its getters and setters, in one
 * fixed field order that read and write must keep identical. scanInstructions comes first,
 * followed by the fields common to modules in the same order NewsModule uses. An
 * IdentityCollection per top-level operation, also passed to the LoginSettings wrapper, lets an
 * instance that appears twice be written once as a key and restored as one shared object.
 */
package com.albelix.module;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Wraps one QRCodeScanner for Parcelable APIs; getParcel returns the wrapped instance.
 */
public class QRCodeScanner$$Parcelable
implements Parcelable,
ParcelWrapper<QRCodeScanner> {
    private QRCodeScanner scanner;
    public static final Parcelable.Creator<QRCodeScanner$$Parcelable> CREATOR = new Parcelable.Creator<QRCodeScanner$$Parcelable>(){

        @Override
        public QRCodeScanner$$Parcelable createFromParcel(Parcel parcel) {
            // A fresh IdentityCollection per top-level read mirrors the one created in
            // writeToParcel, keeping both sides' key numbering aligned.
            return new QRCodeScanner$$Parcelable(QRCodeScanner$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public QRCodeScanner$$Parcelable[] newArray(int size) {
            return new QRCodeScanner$$Parcelable[size];
        }
    };

    public QRCodeScanner$$Parcelable(QRCodeScanner qRCodeScanner) {
        this.scanner = qRCodeScanner;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        QRCodeScanner$$Parcelable.write(this.scanner, parcel, flags, new IdentityCollection());
    }

    @Override
    public QRCodeScanner getParcel() {
        return this.scanner;
    }

    /**
     * Returns the already-built object when the leading key is known and complete; otherwise it
     * builds a new one and fills it by calling the setters in write's order.
     */
    public static QRCodeScanner read(Parcel parcel, IdentityCollection identityCollection) {
        int identity = parcel.readInt();
        if (identityCollection.containsKey(identity)) {
            // A key that is still reserved means this object is mid-construction further up the
            // stack, so deserialization stops with an exception rather than return it half-filled.
            if (!identityCollection.isReserved(identity)) return (QRCodeScanner)identityCollection.get(identity);
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        }
        // Storing the empty instance under a reservation before reading fields lets nested reads
        // detect a loop back to it.
        int reservation = identityCollection.reserve();
        QRCodeScanner qRCodeScanner = new QRCodeScanner();
        identityCollection.put(reservation, qRCodeScanner);
        qRCodeScanner.setScanInstructions(parcel.readString());
        // Marker scheme for nullable Boolean: -1 means null, otherwise a second int where 1 is
        // TRUE and anything else FALSE.
        qRCodeScanner.setShowActivityDensity(parcel.readInt() < 0 ? null : Boolean.valueOf(parcel.readInt() == 1));
        qRCodeScanner.setName(parcel.readString());
        qRCodeScanner.setClubId(parcel.readInt() < 0 ? null : Integer.valueOf(parcel.readInt()));
        qRCodeScanner.setHelpUrl(parcel.readString());
        qRCodeScanner.setLoginSettings(LoginSettings$$Parcelable.read(parcel, identityCollection));
        qRCodeScanner.setId(parcel.readInt() < 0 ? null : Long.valueOf(parcel.readLong()));
        qRCodeScanner.setModulePartOfApp(parcel.readInt() == 1);
        String type = parcel.readString();
        // ModuleType.valueOf throws IllegalArgumentException for a name that is not a constant.
        qRCodeScanner.setType(type == null ? null : Module.ModuleType.valueOf(type));
        qRCodeScanner.setHidePriceIfZero(parcel.readInt() >= 0 ? Boolean.valueOf(parcel.readInt() == 1) : null);
        qRCodeScanner.setParam1(parcel.readString());
        // identityProviderId is a primitive int with no null marker, read exactly as write emits
        // it.
        qRCodeScanner.setIdentityProviderId(parcel.readInt());
        // Rebinding under the stream key makes later references with this key return this
        // instance.
        identityCollection.put(identity, qRCodeScanner);
        return qRCodeScanner;
    }

    public static void write(QRCodeScanner qRCodeScanner, Parcel parcel, int flags, IdentityCollection identityCollection) {
        // An instance already written with this collection is emitted as its key alone.
        int key = identityCollection.getKey(qRCodeScanner);
        if (key != -1) {
            parcel.writeInt(key);
            return;
        }
        key = identityCollection.put(qRCodeScanner);
        parcel.writeInt(key);
        parcel.writeString(qRCodeScanner.getScanInstructions());
        Boolean showActivityDensity = qRCodeScanner.getShowActivityDensity();
        // This flag stays false unless getHidePriceIfZero is TRUE further down, so a FALSE value
        // is written as 0.
        boolean hidePriceIfZero = false;
        if (showActivityDensity == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeInt(qRCodeScanner.getShowActivityDensity() != false ? 1 : 0);
        }
        parcel.writeString(qRCodeScanner.getName());
        // clubId takes -1 when null, otherwise 1 then the unboxed int; read checks for a negative
        // marker.
        if (qRCodeScanner.getClubId() == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeInt(qRCodeScanner.getClubId());
        }
        parcel.writeString(qRCodeScanner.getHelpUrl());
        // The shared collection makes a LoginSettings reused across objects come back as a single
        // instance.
        LoginSettings$$Parcelable.write(qRCodeScanner.getLoginSettings(), parcel, flags, identityCollection);
        if (qRCodeScanner.getId() == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(qRCodeScanner.getId());
        }
        // Primitive boolean as a single 1 or 0, with no marker, matching read's comparison with 1.
        int modulePartOfApp = qRCodeScanner.isModulePartOfApp() ? 1 : 0;
        parcel.writeInt(modulePartOfApp);
        Module.ModuleType type = qRCodeScanner.getType();
        parcel.writeString(type == null ? null : type.name());
        if (qRCodeScanner.getHidePriceIfZero() == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            if (qRCodeScanner.getHidePriceIfZero().booleanValue()) {
                hidePriceIfZero = true;
            }
            parcel.writeInt(hidePriceIfZero ? 1 : 0);
        }
        parcel.writeString(qRCodeScanner.getParam1());
        parcel.writeInt(qRCodeScanner.getIdentityProviderId());
    }

}
