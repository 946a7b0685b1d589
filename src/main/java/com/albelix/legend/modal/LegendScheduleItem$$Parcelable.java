/*
 * Flattens a LegendScheduleItem and the objects it holds into an Android Parcel and rebuilds it,
 * following Parceler's wrapper protocol. write and read must walk the fields in exactly the same
 * order, because the parcel holds values only and no field names. Each nested object, date or
 * boxed number is preceded by a flag, and read checks that flag before reading the body. An
 * IdentityCollection used for one write or one read maps each item to an integer key, so an item
 * met again is written as its key alone and read back as the same instance. The private writeX and
 * readX helpers pair up with each other.
 */
package com.albelix.legend.modal;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelix.legend.LegendActivityScheduleDetails;

import java.util.ArrayList;
import java.util.Date;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel wrapper of LegendScheduleItem, in the form of the module wrappers. The objects the item
 * holds (activity, type, facility, site, leaders, slot, facilities) are written field by field
 * with the item, each preceded by 1 (present) or -1 (null); dates as epoch milliseconds, enums by
 * name.
 */
public class LegendScheduleItem$$Parcelable
    implements Parcelable, ParcelWrapper<LegendScheduleItem>
{

    private LegendScheduleItem legendScheduleItem;
    /**
     * Each parcel is read with a fresh IdentityCollection, so back-references resolve only within
     * that one parcel.
     */
    public final static Creator<LegendScheduleItem$$Parcelable> CREATOR = new Creator<LegendScheduleItem$$Parcelable>() {

        @Override
        public LegendScheduleItem$$Parcelable createFromParcel(Parcel parcel) {
            return new LegendScheduleItem$$Parcelable(LegendScheduleItem$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public LegendScheduleItem$$Parcelable[] newArray(int size) {
            return new LegendScheduleItem$$Parcelable[size] ;
        }

    }
    ;

    public LegendScheduleItem$$Parcelable(LegendScheduleItem legendScheduleItem) {
        this.legendScheduleItem = legendScheduleItem;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A new collection for each write matches the new one for each read in CREATOR, which
        // keeps the keys assigned on both sides in step.
        write(legendScheduleItem, parcel, flags, new IdentityCollection());
    }

    public static void write(LegendScheduleItem item, Parcel parcel, int flags, IdentityCollection identitycollection) {
        // getKey gives -1 for an item not yet written in this pass. A known item is written as its
        // key alone and its fields are skipped; read answers such a key by returning the stored
        // instance.
        int identity = identitycollection.getKey(item);
        if (identity != -1) {
            parcel.writeInt(identity);
            return ;
        }
        // put assigns the next key, and it is written first so read can register the instance
        // under the same number.
        parcel.writeInt(identitycollection.put(item));
        // From here each write has a matching read in read(), in the same order. Adding, removing
        // or reordering a field on one side only would shift every later value and corrupt the
        // item.
        parcel.writeString(item.id);
        parcel.writeString(item.title);
        parcel.writeString(item.description);
        parcel.writeString(item.imageURL);
        writeDate(item.startTime, parcel);
        writeDate(item.endTime, parcel);
        // A boxed value is written as -1 for null, or as 1 followed by the value; read checks the
        // flag before reading the value.
        if (item.duration == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeInt(item.duration);
        }
        if (item.activity == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            // Only the activity's identifier and name are written, so only these two are restored.
            parcel.writeString(item.activity.identifier);
            parcel.writeString(item.activity.name);
        }
        writeSection(item.type, parcel);
        writeFacility(item.facility, parcel);
        // The site gets its own flag here, and writeSection then writes another flag, so two flags
        // precede the section fields; read discards the second one.
        if (item.site == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writeSection(item.site, parcel);
            parcel.writeString(item.site.timeZone);
        }
        // The leader count comes before the names, and only each leader's name is kept. leaders
        // must not be null here.
        parcel.writeInt(item.leaders.size());
        for (LegendLeader leader : item.leaders) {
            parcel.writeString(leader.name);
        }
        if (item.price == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeDouble(item.price);
        }
        parcel.writeString(item.currency);
        parcel.writeString(item.priceDescription);
        // Plain ints are written without a flag because they cannot be null.
        parcel.writeInt(item.maximumAttendeeCapacity);
        parcel.writeInt(item.remainingAttendeeCapacity);
        parcel.writeInt(item.maximumWaitingListCapacity);
        parcel.writeInt(item.waitingListCount);
        parcel.writeInt(item.waitListPos);
        // Enums are written as their constant name. read uses Enum.valueOf, which throws
        // IllegalArgumentException for a name that has no matching constant on the reading side.
        parcel.writeString((item.bookingStatus == null) ? null : item.bookingStatus.name());
        parcel.writeString(item.reservationId);
        parcel.writeString(item.cancelMessage);
        parcel.writeString(item.activeOrderIdentifier);
        // Booleans are written as 1 or 0 and read back as true only for 1.
        parcel.writeInt(item.showBook ? 1 : 0);
        parcel.writeInt(item.showAddToWaitingList ? 1 : 0);
        parcel.writeInt(item.showRemoveFromWaitList ? 1 : 0);
        parcel.writeInt(item.showCancel ? 1 : 0);
        parcel.writeInt(item.showCheckout ? 1 : 0);
        parcel.writeInt(item.showPay ? 1 : 0);
        parcel.writeInt(item.didUpdateActivity ? 1 : 0);
        parcel.writeString((item.bookableItemType == null) ? null : item.bookableItemType.name());
        // The slot writes its dates and its price behind flags of their own, in the same pattern
        // as the item.
        if (item.slot == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeString(item.slot.id);
            writeDate(item.slot.startTime, parcel);
            writeDate(item.slot.endTime, parcel);
            parcel.writeInt(item.slot.remainingAttendeeCapacity);
            if (item.slot.price == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(1);
                parcel.writeDouble(item.slot.price);
            }
        }
        // A count is written, then each facility with its own flag, so a null entry is restored as
        // null.
        parcel.writeInt(item.availableFacilities.size());
        for (LegendFacility facility : item.availableFacilities) {
            writeFacility(facility, parcel);
        }
        writeFacility(item.selectedFacility, parcel);
    }

    /**
     * Dates are written as epoch milliseconds behind a flag, so a null date is restored as null.
     * The time zone is not part of the value.
     */
    private static void writeDate(Date date, Parcel parcel) {
        if (date == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(date.getTime());
        }
    }

    /**
     * Used for both the activity type and the site, which share their fields through
     * LegendActivitySection; the caller writes the site's time zone separately.
     */
    private static void writeSection(LegendActivitySection section, Parcel parcel) {
        if (section == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeString(section.id);
            parcel.writeString(section.name);
            parcel.writeInt(section.canShow ? 1 : 0);
            parcel.writeInt(section.isExpanded ? 1 : 0);
        }
    }

    private static void writeFacility(LegendFacility facility, Parcel parcel) {
        if (facility == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeString(facility.identifier);
            parcel.writeString(facility.name);
        }
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public LegendScheduleItem getParcel() {
        return legendScheduleItem;
    }

    public static LegendScheduleItem read(Parcel parcel, IdentityCollection identitycollection) {
        // The first int is either a back-reference to an item already read in this pass, or the
        // key of a new item.
        int identity = parcel.readInt();
        if (identitycollection.containsKey(identity)) {
            // isReserved marks a key taken by reserve() and not yet filled; meeting one means a
            // loop, and reading stops with ParcelerRuntimeException.
            if (identitycollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((LegendScheduleItem) identitycollection.get(identity));
        }
        // The new item is stored under a reserved key before its fields are read, so a nested
        // reference to it found during the read gets an object.
        int totalIndex = identitycollection.reserve();
        LegendScheduleItem item = new LegendScheduleItem();
        identitycollection.put(totalIndex, item);
        item.id = parcel.readString();
        item.title = parcel.readString();
        item.description = parcel.readString();
        item.imageURL = parcel.readString();
        item.startTime = readDate(parcel);
        item.endTime = readDate(parcel);
        // The ternary evaluates its condition first, so the flag is consumed before the value.
        // With flag -1 no value follows, and duration stays null.
        item.duration = parcel.readInt() < 0 ? null : parcel.readInt();
        // Flags are tested as >= 0, which accepts the 1 that write uses and rejects its -1.
        if (parcel.readInt() >= 0) {
            item.activity = new LegendActivity();
            item.activity.identifier = parcel.readString();
            item.activity.name = parcel.readString();
        }
        if (parcel.readInt() >= 0) {
            item.type = new LegendActivityType();
            readSection(item.type, parcel);
        }
        item.facility = readFacility(parcel);
        if (parcel.readInt() >= 0) {
            item.site = new Site();
            // Drops writeSection's own presence flag, since readSection reads only the fields that
            // follow it.
            parcel.readInt();
            readSection(item.site, parcel);
            item.site.timeZone = parcel.readString();
        }
        item.leaders = new ArrayList<>();
        // Counts down from the stored size; a count of 0 leaves the list empty, never null.
        for (int i = parcel.readInt(); i > 0; i--) {
            LegendLeader leader = new LegendLeader();
            leader.name = parcel.readString();
            item.leaders.add(leader);
        }
        item.price = parcel.readInt() < 0 ? null : parcel.readDouble();
        item.currency = parcel.readString();
        item.priceDescription = parcel.readString();
        item.maximumAttendeeCapacity = parcel.readInt();
        item.remainingAttendeeCapacity = parcel.readInt();
        item.maximumWaitingListCapacity = parcel.readInt();
        item.waitingListCount = parcel.readInt();
        item.waitListPos = parcel.readInt();
        String bookingStatus = parcel.readString();
        // A null name gives null here, not UNKNOWN, so a status that was null when written stays
        // null.
        item.bookingStatus = (bookingStatus == null) ? null : Enum.valueOf(LegendItemStatus.class, bookingStatus);
        item.reservationId = parcel.readString();
        item.cancelMessage = parcel.readString();
        item.activeOrderIdentifier = parcel.readString();
        item.showBook = (parcel.readInt() == 1);
        item.showAddToWaitingList = (parcel.readInt() == 1);
        item.showRemoveFromWaitList = (parcel.readInt() == 1);
        item.showCancel = (parcel.readInt() == 1);
        item.showCheckout = (parcel.readInt() == 1);
        item.showPay = (parcel.readInt() == 1);
        item.didUpdateActivity = (parcel.readInt() == 1);
        String bookableItemType = parcel.readString();
        item.bookableItemType = (bookableItemType == null) ? null
                : Enum.valueOf(LegendActivityScheduleDetails.BookableItemType.class, bookableItemType);
        if (parcel.readInt() >= 0) {
            item.slot = new ActivitySlot();
            item.slot.id = parcel.readString();
            item.slot.startTime = readDate(parcel);
            item.slot.endTime = readDate(parcel);
            item.slot.remainingAttendeeCapacity = parcel.readInt();
            // Uses the same flag-then-value pattern as duration; an absent slot price stays null.
            item.slot.price = parcel.readInt() < 0 ? null : parcel.readDouble();
        }
        item.availableFacilities = new ArrayList<>();
        for (int i = parcel.readInt(); i > 0; i--) {
            item.availableFacilities.add(readFacility(parcel));
        }
        item.selectedFacility = readFacility(parcel);
        // Registers the item under the key read at the start, which later back-references in the
        // same parcel use.
        identitycollection.put(identity, item);
        return item;
    }

    private static Date readDate(Parcel parcel) {
        // Reads the flag first, then the epoch milliseconds only when the flag is non-negative.
        return parcel.readInt() < 0 ? null : new Date(parcel.readLong());
    }

    /** Reads what writeSection wrote after its presence flag. */
    private static void readSection(LegendActivitySection section, Parcel parcel) {
        section.id = parcel.readString();
        section.name = parcel.readString();
        section.canShow = (parcel.readInt() == 1);
        section.isExpanded = (parcel.readInt() == 1);
    }

    /**
     * Consumes the presence flag itself, unlike readSection, whose caller reads the flag.
     */
    private static LegendFacility readFacility(Parcel parcel) {
        if (parcel.readInt() < 0) {
            return null;
        }
        LegendFacility facility = new LegendFacility();
        facility.identifier = parcel.readString();
        facility.name = parcel.readString();
        return facility;
    }
}
