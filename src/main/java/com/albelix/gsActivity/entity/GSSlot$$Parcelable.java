/*
 * Parcels GSSlot field by field using an IdentityCollection, so an object reached twice in one
 * parcel is written once and later referred to by its key. write and read must stay in step. Each
 * nullable field is preceded by an int marker, -1 for null and 1 for present, and the slot status
 * travels as its enum name. The activity goes through GSScheduleItem's wrapper with the same
 * collection, so a slot and its activity can refer to each other without endless recursion.
 */
package com.albelix.gsActivity.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelix.gsClass.modal.GSScheduleItem$$Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel wrapper of GSSlot, in the form of the module wrappers: startTime, endTime, price,
 * currency, bookableItem, slotStatus (by name), spaces, showBook, activity.
 */
public class GSSlot$$Parcelable
    implements Parcelable, ParcelWrapper<GSSlot>
{

    private GSSlot gSSlot;
    public final static Creator<GSSlot$$Parcelable> CREATOR = new Creator<GSSlot$$Parcelable>() {

        @Override
        public GSSlot$$Parcelable createFromParcel(Parcel parcel) {
            return new GSSlot$$Parcelable(GSSlot$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public GSSlot$$Parcelable[] newArray(int size) {
            return new GSSlot$$Parcelable[size] ;
        }

    }
    ;

    public GSSlot$$Parcelable(GSSlot gSSlot) {
        this.gSSlot = gSSlot;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(gSSlot, parcel, flags, new IdentityCollection());
    }

    public static void write(GSSlot gSSlot, Parcel parcel, int flags, IdentityCollection identitycollection) {
        // getKey returns -1 for an object not yet written; otherwise only its key is written and
        // the fields are skipped.
        int identity = identitycollection.getKey(gSSlot);
        if (identity != -1) {
            parcel.writeInt(identity);
            return ;
        }
        // The key comes before the fields; read uses it to tell a back-reference from a full
        // record.
        parcel.writeInt(identitycollection.put(gSSlot));
        // startTime has no null marker; endTime and price below each get one before their value.
        parcel.writeLong(gSSlot.startTime);
        if (gSSlot.endTime == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(gSSlot.endTime);
        }
        if (gSSlot.price == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeFloat(gSSlot.price);
        }
        parcel.writeString(gSSlot.currency);
        // BookableItem carries its own Parcelable format, and read loads it with BookableItem's
        // class loader.
        parcel.writeParcelable(gSSlot.bookableItem, flags);
        // Stored by name so read can rebuild the constant with Enum.valueOf; a name unknown to
        // GsActivitySlotStatus would make valueOf throw IllegalArgumentException.
        parcel.writeString((gSSlot.slotStatus == null) ? null : gSSlot.slotStatus.name());
        parcel.writeInt(gSSlot.spaces);
        parcel.writeInt(gSSlot.showBook ? 1 : 0);
        if (gSSlot.activity == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            GSScheduleItem$$Parcelable.write(gSSlot.activity, parcel, flags, identitycollection);
        }
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public GSSlot getParcel() {
        return gSSlot;
    }

    public static GSSlot read(Parcel parcel, IdentityCollection identitycollection) {
        int identity = parcel.readInt();
        // A key already seen is a back-reference, so the existing instance is returned. A key that
        // is reserved but not yet filled belongs to an object still being built, and cannot be
        // resolved.
        if (identitycollection.containsKey(identity)) {
            if (identitycollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((GSSlot) identitycollection.get(identity));
        }
        // The new instance is stored before its fields are read, so a nested activity that points
        // back to this slot gets this same object.
        int totalIndex = identitycollection.reserve();
        GSSlot gSSlot = new GSSlot();
        identitycollection.put(totalIndex, gSSlot);
        gSSlot.startTime = parcel.readLong();
        // The marker is read first, and the long only when the marker is not -1. A null endTime
        // writes just -1, so read takes one int and moves on to price.
        gSSlot.endTime = parcel.readInt() < 0 ? null : parcel.readLong();
        gSSlot.price = parcel.readInt() < 0 ? null : parcel.readFloat();
        gSSlot.currency = parcel.readString();
        gSSlot.bookableItem = parcel.readParcelable(BookableItem.class.getClassLoader());
        String slotStatus = parcel.readString();
        gSSlot.slotStatus = (slotStatus == null) ? null : Enum.valueOf(GSSlot.GsActivitySlotStatus.class, slotStatus);
        gSSlot.spaces = parcel.readInt();
        gSSlot.showBook = (parcel.readInt() == 1);
        // write puts -1 or 1 here, so >= 0 means present; when absent, activity keeps its default
        // from the constructor.
        if (parcel.readInt() >= 0) {
            gSSlot.activity = GSScheduleItem$$Parcelable.read(parcel, identitycollection);
        }
        // Also stored under the key read from the parcel, so later back-references with that key
        // resolve to this slot.
        identitycollection.put(identity, gSSlot);
        return gSSlot;
    }

}
