/*
 * Writes a BLScheduleItem field by field into an Android Parcel for Parceler's runtime and
 * rebuilds it from one. An IdentityCollection tracks the items handled in one pass, so an item met
 * again is written as just its key and read back as the same object. read must take values in
 * exactly the order write puts them, so any added field goes into both at the same position.
 */
package com.albelix.blClass.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelix.blClass.api.BLBookingRequest;

import java.util.Date;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel wrapper of BLScheduleItem, in the form of the module wrappers: timeSlotId, activityId,
 * title, description, instructor, the site (id, name), the slot (start time as epoch millis or
 * -1 for none, duration, price), the places and waiting list counts, the booking status by name
 * and the booking id.
 */
public class BLScheduleItem$$Parcelable
    implements Parcelable, ParcelWrapper<BLScheduleItem>
{

    private BLScheduleItem bLScheduleItem;
    public final static Creator<BLScheduleItem$$Parcelable> CREATOR = new Creator<BLScheduleItem$$Parcelable>() {

        @Override
        public BLScheduleItem$$Parcelable createFromParcel(Parcel parcel) {
            // Each top-level unparcel starts a fresh identity table, so keys only refer to items
            // in the same parcel.
            return new BLScheduleItem$$Parcelable(BLScheduleItem$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public BLScheduleItem$$Parcelable[] newArray(int size) {
            return new BLScheduleItem$$Parcelable[size] ;
        }

    }
    ;

    public BLScheduleItem$$Parcelable(BLScheduleItem bLScheduleItem) {
        this.bLScheduleItem = bLScheduleItem;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(bLScheduleItem, parcel, flags, new IdentityCollection());
    }

    public static void write(BLScheduleItem item, Parcel parcel, int flags, IdentityCollection identitycollection) {
        // -1 means the item has not been written yet; any other key is a back reference, so only
        // that int goes into the parcel.
        int identity = identitycollection.getKey(item);
        if (identity != -1) {
            parcel.writeInt(identity);
            return ;
        }
        // The new key comes before the fields so that read can register the item under it.
        parcel.writeInt(identitycollection.put(item));
        parcel.writeString(item.timeSlotId);
        parcel.writeString(item.activityId);
        parcel.writeString(item.title);
        parcel.writeString(item.description);
        parcel.writeString(item.instructor);
        parcel.writeString(item.site.id);
        parcel.writeString(item.site.name);
        // A null start time is stored as -1, which read turns back into null.
        parcel.writeLong(item.slot.startTime == null ? -1L : item.slot.startTime.getTime());
        parcel.writeInt(item.slot.durationMinutes);
        parcel.writeDouble(item.slot.price);
        parcel.writeInt(item.slotsTotal);
        parcel.writeInt(item.slotsBooked);
        parcel.writeInt(item.waitListCount);
        parcel.writeInt(item.waitListPos);
        parcel.writeInt(item.waitingListEnabled ? 1 : 0);
        // The status goes by enum name; read uses valueOf, which throws if the name no longer
        // matches a constant.
        parcel.writeString(item.bookingStatus == null ? null : item.bookingStatus.name());
        parcel.writeString(item.myBookingId);
    }

    @Override
    public int describeContents() {
        // 0 because the contents hold no file descriptors.
        return  0;
    }

    @Override
    public BLScheduleItem getParcel() {
        return bLScheduleItem;
    }

    public static BLScheduleItem read(Parcel parcel, IdentityCollection identitycollection) {
        int identity = parcel.readInt();
        // A known key that is still reserved belongs to an item that is still being read, which
        // only happens in a reference loop, so reading stops.
        if (identitycollection.containsKey(identity)) {
            if (identitycollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((BLScheduleItem) identitycollection.get(identity));
        }
        // The slot is reserved and filled before the fields are read, so a reference to this item
        // met meanwhile is found.
        int totalIndex = identitycollection.reserve();
        BLScheduleItem item = new BLScheduleItem();
        identitycollection.put(totalIndex, item);
        item.timeSlotId = parcel.readString();
        item.activityId = parcel.readString();
        item.title = parcel.readString();
        item.description = parcel.readString();
        item.instructor = parcel.readString();
        // site and slot are the objects created by the field initialisers of the no-argument
        // constructor, and their fields are filled in place.
        item.site.id = parcel.readString();
        item.site.name = parcel.readString();
        long start = parcel.readLong();
        item.slot.startTime = start == -1L ? null : new Date(start);
        item.slot.durationMinutes = parcel.readInt();
        item.slot.price = parcel.readDouble();
        item.slotsTotal = parcel.readInt();
        item.slotsBooked = parcel.readInt();
        item.waitListCount = parcel.readInt();
        item.waitListPos = parcel.readInt();
        item.waitingListEnabled = (parcel.readInt() == 1);
        String status = parcel.readString();
        item.bookingStatus = status == null ? null : BLBookingRequest.BLBookingSuccessStatus.valueOf(status);
        item.myBookingId = parcel.readString();
        // The item is also stored under the key read from the parcel, the key that write's back
        // references use.
        identitycollection.put(identity, item);
        return item;
    }

}
