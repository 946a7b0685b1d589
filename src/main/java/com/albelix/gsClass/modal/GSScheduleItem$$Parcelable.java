/*
 * Writes a GSScheduleItem into a Parcel and builds it back, with an IdentityCollection so an
 * object reached twice is written once and later referred to by its key. write puts the key first
 * and then every field. read takes the key, returns an already-built item for a known key, and
 * otherwise reads the fields in exactly write's order. A field added to one method must go into
 * the other at the same place, or every later field is read from the wrong bytes.
 */
package com.albelix.gsClass.modal;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelix.gsActivity.entity.ActivitySite;
import com.albelix.gsActivity.entity.ActivityType;
import com.albelix.gsActivity.entity.BookableItem;
import com.albelix.gsActivity.entity.GSSlot$$Parcelable;
import com.albelix.myfitapplib.model.gs.GSSessionStatusType;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel wrapper of GSScheduleItem, in the form of the module wrappers. write and read visit the
 * fields in the same order; the slot goes through its own wrapper (it may point back at this
 * item), the site, type, pay option, add-ons and bookable items are Parcelable themselves.
 */
public class GSScheduleItem$$Parcelable
    implements Parcelable, ParcelWrapper<GSScheduleItem>
{

    /**
     * The wrapped item, handed back by getParcel.
     */
    private GSScheduleItem gSScheduleItem;
    public final static Creator<GSScheduleItem$$Parcelable> CREATOR = new Creator<GSScheduleItem$$Parcelable>() {

        @Override
        public GSScheduleItem$$Parcelable createFromParcel(Parcel parcel) {
            // Each top-level unparcel starts a fresh IdentityCollection, so keys from separate
            // parcels never mix.
            return new GSScheduleItem$$Parcelable(GSScheduleItem$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public GSScheduleItem$$Parcelable[] newArray(int size) {
            return new GSScheduleItem$$Parcelable[size] ;
        }

    }
    ;

    public GSScheduleItem$$Parcelable(GSScheduleItem gSScheduleItem) {
        this.gSScheduleItem = gSScheduleItem;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(gSScheduleItem, parcel, flags, new IdentityCollection());
    }

    public static void write(GSScheduleItem item, Parcel parcel, int flags, IdentityCollection identitycollection) {
        // An item already written in this pass goes out as its key alone, so a slot that links
        // back to it doesn't loop.
        int identity = identitycollection.getKey(item);
        if (identity != -1) {
            parcel.writeInt(identity);
            return ;
        }
        // A new item gets its key here, before its fields, because read takes this int first.
        parcel.writeInt(identitycollection.put(item));
        parcel.writeString(item.id);
        parcel.writeString(item.title);
        parcel.writeString(item.description);
        parcel.writeString(item.imageURL);
        parcel.writeString(item.resourceName);
        parcel.writeString(item.activityId);
        parcel.writeString(item.reservationId);
        parcel.writeParcelable(item.site, flags);
        parcel.writeParcelable(item.type, flags);
        // writeValue keeps a null for the boxed duration and price; read gets them back with
        // readValue and a cast.
        parcel.writeValue(item.duration);
        parcel.writeValue(item.price);
        parcel.writeString(item.currency);
        parcel.writeString(item.priceDescription);
        // The enum travels by name, or null for none; read turns the name back with Enum.valueOf.
        parcel.writeString((item.bookingStatus == null) ? null : item.bookingStatus.name());
        parcel.writeString(item.statusDesc);
        parcel.writeInt(item.waitListPos);
        parcel.writeInt(item.bookingRef);
        parcel.writeInt(item.showBook ? 1 : 0);
        parcel.writeInt(item.showPay ? 1 : 0);
        parcel.writeInt(item.showCancel ? 1 : 0);
        parcel.writeValue(item.isIncludedMe);
        parcel.writeInt(item.slotsAvailable);
        parcel.writeInt(item.slotsTotal);
        parcel.writeInt(item.waitListCount);
        parcel.writeInt(item.categoryType);
        // -1 for no slot, 1 before a slot; read treats any value of 0 or more as a slot being
        // present.
        if (item.slot == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            GSSlot$$Parcelable.write(item.slot, parcel, flags, identitycollection);
        }
        parcel.writeParcelable(item.payOption, flags);
        parcel.writeInt(item.enableLoyalty ? 1 : 0);
        parcel.writeInt(item.selectedLoyalty);
        parcel.writeFloat(item.selectedCashLess);
        parcel.writeFloat(item.loyaltyWorth);
        parcel.writeInt(item.enableCashlessInInterface ? 1 : 0);
        parcel.writeInt(item.enableLoyaltyInInterface ? 1 : 0);
        // Pairs with createTypedArrayList in read; each element is written by its own
        // writeToParcel.
        parcel.writeTypedList(item.addonOptions);
        parcel.writeTypedList(item.bookableItems);
        parcel.writeInt(item.allowMultiDayView ? 1 : 0);
        parcel.writeString(item.source);
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public GSScheduleItem getParcel() {
        return gSScheduleItem;
    }

    public static GSScheduleItem read(Parcel parcel, IdentityCollection identitycollection) {
        int identity = parcel.readInt();
        // A known key means the item was already built in this read. If the key is only reserved,
        // that item is still under construction and cannot be returned.
        if (identitycollection.containsKey(identity)) {
            if (identitycollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((GSScheduleItem) identitycollection.get(identity));
        }
        // Takes the next index of the collection for this item.
        int totalIndex = identitycollection.reserve();
        GSScheduleItem item = new GSScheduleItem();
        // Registered before the fields are read, so the slot's link back to this item resolves.
        identitycollection.put(totalIndex, item);
        ClassLoader loader = GSScheduleItem.class.getClassLoader();
        item.id = parcel.readString();
        item.title = parcel.readString();
        item.description = parcel.readString();
        item.imageURL = parcel.readString();
        item.resourceName = parcel.readString();
        item.activityId = parcel.readString();
        item.reservationId = parcel.readString();
        item.site = parcel.readParcelable(ActivitySite.class.getClassLoader());
        item.type = parcel.readParcelable(ActivityType.class.getClassLoader());
        item.duration = (Long) parcel.readValue(loader);
        item.price = (Float) parcel.readValue(loader);
        item.currency = parcel.readString();
        item.priceDescription = parcel.readString();
        String bookingStatus = parcel.readString();
        // Enum.valueOf throws for a name that GSSessionStatusType does not have.
        item.bookingStatus = (bookingStatus == null) ? null : Enum.valueOf(GSSessionStatusType.class, bookingStatus);
        item.statusDesc = parcel.readString();
        item.waitListPos = parcel.readInt();
        item.bookingRef = parcel.readInt();
        item.showBook = (parcel.readInt() == 1);
        item.showPay = (parcel.readInt() == 1);
        item.showCancel = (parcel.readInt() == 1);
        item.isIncludedMe = (Boolean) parcel.readValue(loader);
        item.slotsAvailable = parcel.readInt();
        item.slotsTotal = parcel.readInt();
        item.waitListCount = parcel.readInt();
        item.categoryType = parcel.readInt();
        // Matches the -1 or 1 marker written before the slot.
        if (parcel.readInt() >= 0) {
            item.slot = GSSlot$$Parcelable.read(parcel, identitycollection);
        }
        item.payOption = parcel.readParcelable(GSPayOption.class.getClassLoader());
        item.enableLoyalty = (parcel.readInt() == 1);
        item.selectedLoyalty = parcel.readInt();
        item.selectedCashLess = parcel.readFloat();
        item.loyaltyWorth = parcel.readFloat();
        item.enableCashlessInInterface = (parcel.readInt() == 1);
        item.enableLoyaltyInInterface = (parcel.readInt() == 1);
        item.addonOptions = parcel.createTypedArrayList(AddOnOption.CREATOR);
        item.bookableItems = parcel.createTypedArrayList(BookableItem.CREATOR);
        item.allowMultiDayView = (parcel.readInt() == 1);
        item.source = parcel.readString();
        // Also files the item under the key read from the parcel, so later references to that key
        // return this same object.
        identitycollection.put(identity, item);
        return item;
    }

}
