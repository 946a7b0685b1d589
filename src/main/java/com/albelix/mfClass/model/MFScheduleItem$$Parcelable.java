/*
 * Flattens an MFScheduleItem into an Android Parcel and rebuilds it, so the item can cross
 * component boundaries through the Parcelable interface. The static write and read methods must
 * handle the fields in exactly the same order, because the parcel stores values with no field
 * names. Each nested model is passed to its own companion write or read together with the shared
 * IdentityCollection, so an object reached twice is written once and then referenced by an integer
 * key. Public fields are accessed directly, while private fields go through Parceler's
 * InjectionUtil reflection helpers. Each top-level write, and each read started from CREATOR,
 * begins with a fresh IdentityCollection.
 */
package com.albelix.mfClass.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelix.locationFinder.Location$$Parcelable;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Wraps one MFScheduleItem so Android can treat it as a Parcelable, and hands the item back
 * through getParcel.
 */
public class MFScheduleItem$$Parcelable
    implements Parcelable, ParcelWrapper<MFScheduleItem>
{

  /**
   * The wrapped item, set only by the constructor, written by writeToParcel and returned by
   * getParcel.
   */
  private MFScheduleItem mfScheduleItem$$0;
  /**
   * Android looks up this static CREATOR field to rebuild instances; createFromParcel reads the
   * whole object graph and wraps the result.
   */
  public final static Creator<MFScheduleItem$$Parcelable> CREATOR = new Creator<MFScheduleItem$$Parcelable>() {


    @Override
    public MFScheduleItem$$Parcelable createFromParcel(Parcel parcel) {
      // A new IdentityCollection for each top-level read, so keys in one parcel never resolve to
      // objects built from another parcel.
      return new MFScheduleItem$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public MFScheduleItem$$Parcelable[] newArray(int size) {
      // Used by Android for typed arrays; every element starts as null.
      return new MFScheduleItem$$Parcelable[size] ;
    }

  }
  ;

  public MFScheduleItem$$Parcelable(MFScheduleItem mfScheduleItem$$2) {
    mfScheduleItem$$0 = mfScheduleItem$$2;
  }

  @Override
  public void writeToParcel(Parcel parcel$$0, int flags) {
    // Starts a fresh identity map for this top-level write; every nested write below shares it.
    write(mfScheduleItem$$0, parcel$$0, flags, new IdentityCollection());
  }

  /**
   * Writes an identity key before anything else. If this item was already written into the parcel,
   * only its existing key is written and the fields are skipped, so the reader maps the key back
   * to the same instance and cycles end. Otherwise the key returned by put is written, followed by
   * every field in a fixed order that read mirrors one to one. Adding, removing or reordering a
   * field here needs the same change in read.
   */
  public static void write(MFScheduleItem mfScheduleItem$$1, Parcel parcel$$1, int flags$$0, IdentityCollection identityCollection$$0) {
    int identity$$0 = identityCollection$$0 .getKey(mfScheduleItem$$1);
    if (identity$$0 != -1) {
      parcel$$1 .writeInt(identity$$0);
    } else {
      parcel$$1 .writeInt(identityCollection$$0 .put(mfScheduleItem$$1));
      MFScheduleItemLeader$$Parcelable.write(mfScheduleItem$$1 .leader, parcel$$1, flags$$0, identityCollection$$0);
      // Booleans are written as ints, 1 for true and 0 for false; read treats only 1 as true.
      parcel$$1 .writeInt(mfScheduleItem$$1 .showBook?1 :0);
      parcel$$1 .writeInt(mfScheduleItem$$1 .showCancel?1 :0);
      parcel$$1 .writeInt(mfScheduleItem$$1 .waitingListEnabled?1 :0);
      parcel$$1 .writeString(mfScheduleItem$$1 .description);
      parcel$$1 .writeInt(mfScheduleItem$$1 .remainingAttendeeCount);
      parcel$$1 .writeString(mfScheduleItem$$1 .title);
      // The type field is private in MFScheduleItem, so it is fetched by reflection; every
      // InjectionUtil.getField call below works the same way.
      MFScheduleItemType$$Parcelable.write(InjectionUtil.<MFScheduleItemType> getField(MFScheduleItemType.class, MFScheduleItem.class, mfScheduleItem$$1, "type"), parcel$$1, flags$$0, identityCollection$$0);
      MFCellTheme$$Parcelable.write(mfScheduleItem$$1 .cellTheme, parcel$$1, flags$$0, identityCollection$$0);
      // A nullable boxed value is preceded by a marker int: -1 for null, or 1 followed by the
      // value. A duration of 45 is written as 1 then 45, and a null duration as a single -1.
      if (mfScheduleItem$$1 .duration == null) {
        parcel$$1 .writeInt(-1);
      } else {
        parcel$$1 .writeInt(1);
        parcel$$1 .writeInt(mfScheduleItem$$1 .duration);
      }
      parcel$$1 .writeString(InjectionUtil.<String> getField(String.class, MFScheduleItem.class, mfScheduleItem$$1, "activityId"));
      parcel$$1 .writeInt(mfScheduleItem$$1 .showPay?1 :0);
      parcel$$1 .writeString(InjectionUtil.<String> getField(String.class, MFScheduleItem.class, mfScheduleItem$$1, "reservationId"));
      if (mfScheduleItem$$1 .price == null) {
        parcel$$1 .writeInt(-1);
      } else {
        parcel$$1 .writeInt(1);
        parcel$$1 .writeDouble(mfScheduleItem$$1 .price);
      }
      parcel$$1 .writeString(mfScheduleItem$$1 .imageURL);
      parcel$$1 .writeInt(mfScheduleItem$$1 .maximumAttendeeCapacity);
      parcel$$1 .writeString(mfScheduleItem$$1 .statusName);
      // An enum is stored by its name(), or as a null string when the field is null; read converts
      // it back with Enum.valueOf, so both sides depend on the same constant names.
      parcel$$1 .writeString((mfScheduleItem$$1 .bookingStatus == null)?null:mfScheduleItem$$1 .bookingStatus.name());
      MFReservation$$Parcelable.write(mfScheduleItem$$1 .reservation, parcel$$1, flags$$0, identityCollection$$0);
      parcel$$1 .writeInt(mfScheduleItem$$1 .attendeeCount);
      // Date and Currency values use Java serialization through writeSerializable rather than a
      // field-by-field layout.
      parcel$$1 .writeSerializable(InjectionUtil.<Date> getField(Date.class, MFScheduleItem.class, mfScheduleItem$$1, "startTime"));
      parcel$$1 .writeSerializable(InjectionUtil.<Currency> getField(Currency.class, MFScheduleItem.class, mfScheduleItem$$1, "currency"));
      parcel$$1 .writeString(mfScheduleItem$$1 .id);
      // A list is written as its size followed by each element, with -1 for a null list, so an
      // empty list (size 0) and a null list remain distinct after a round trip.
      if (mfScheduleItem$$1 .categories == null) {
        parcel$$1 .writeInt(-1);
      } else {
        parcel$$1 .writeInt(mfScheduleItem$$1 .categories.size());
        for (MFScheduleItemCategory mfScheduleItemCategory: mfScheduleItem$$1 .categories) {
          MFScheduleItemCategory$$Parcelable.write(mfScheduleItemCategory, parcel$$1, flags$$0, identityCollection$$0);
        }
      }
      parcel$$1 .writeString(mfScheduleItem$$1 .sectionKey);
      parcel$$1 .writeString(InjectionUtil.<String> getField(String.class, MFScheduleItem.class, mfScheduleItem$$1, "summary"));
      if (mfScheduleItem$$1 .offers == null) {
        parcel$$1 .writeInt(-1);
      } else {
        parcel$$1 .writeInt(mfScheduleItem$$1 .offers.size());
        for (MFScheduleItemOffer mfScheduleItemOffer: mfScheduleItem$$1 .offers) {
          MFScheduleItemOffer$$Parcelable.write(mfScheduleItemOffer, parcel$$1, flags$$0, identityCollection$$0);
        }
      }
      parcel$$1 .writeString(mfScheduleItem$$1 .bookedResourceName);
      parcel$$1 .writeString(InjectionUtil.<String> getField(String.class, MFScheduleItem.class, mfScheduleItem$$1, "statusDesc"));
      parcel$$1 .writeString(InjectionUtil.<String> getField(String.class, MFScheduleItem.class, mfScheduleItem$$1, "priceToDisplay"));
      parcel$$1 .writeInt(mfScheduleItem$$1 .reqPay?1 :0);
      parcel$$1 .writeInt(mfScheduleItem$$1 .waitListCount);
      if (mfScheduleItem$$1 .isShowFavourite == null) {
        parcel$$1 .writeInt(-1);
      } else {
        parcel$$1 .writeInt(1);
        parcel$$1 .writeInt(mfScheduleItem$$1 .isShowFavourite?1 :0);
      }
      parcel$$1 .writeString(mfScheduleItem$$1 .searchIndex);
      parcel$$1 .writeString(InjectionUtil.<String> getField(String.class, MFScheduleItem.class, mfScheduleItem$$1, "resourceName"));
      // bookingRef is a primitive int, so it is looked up with Integer.TYPE and unboxed before it
      // is written.
      parcel$$1 .writeInt(InjectionUtil.<Integer> getField(Integer.TYPE, MFScheduleItem.class, mfScheduleItem$$1, "bookingRef").intValue());
      parcel$$1 .writeString(mfScheduleItem$$1 .shortDescription);
      parcel$$1 .writeInt(mfScheduleItem$$1 .waitListPos);
      parcel$$1 .writeString(InjectionUtil.<String> getField(String.class, MFScheduleItem.class, mfScheduleItem$$1, "priceDescription"));
      parcel$$1 .writeString(InjectionUtil.<String> getField(String.class, MFScheduleItem.class, mfScheduleItem$$1, "bookingId"));
      parcel$$1 .writeString(InjectionUtil.<String> getField(String.class, MFScheduleItem.class, mfScheduleItem$$1, "timeSlotId"));
      // site and subSite share the identity map, so a single Location object held in both fields
      // is written only once.
      Location$$Parcelable.write(mfScheduleItem$$1 .site, parcel$$1, flags$$0, identityCollection$$0);
      parcel$$1 .writeString((mfScheduleItem$$1 .eventStatus == null)?null:mfScheduleItem$$1 .eventStatus.name());
      parcel$$1 .writeString(InjectionUtil.<String> getField(String.class, MFScheduleItem.class, mfScheduleItem$$1, "statusText"));
      Location$$Parcelable.write(mfScheduleItem$$1 .subSite, parcel$$1, flags$$0, identityCollection$$0);
      parcel$$1 .writeSerializable(InjectionUtil.<Date> getField(Date.class, MFScheduleItem.class, mfScheduleItem$$1, "endTime"));
      parcel$$1 .writeString(InjectionUtil.<String> getField(String.class, MFScheduleItem.class, mfScheduleItem$$1, "priceRange"));
      MFLevels$$Parcelable.write(mfScheduleItem$$1 .levels, parcel$$1, flags$$0, identityCollection$$0);
    }
  }

  @Override
  public int describeContents() {
    // The parcel holds no file descriptors, so no content flags are reported.
    return 0;
  }

  @Override
  public MFScheduleItem getParcel() {
    return mfScheduleItem$$0;
  }

  /**
   * Reads the identity key written by write. A key that is already known returns the instance
   * built earlier. A key that is only reserved means that object is still being built further up
   * the stack, which is treated as a fatal loop. For a new key, an empty item is created and
   * registered, then filled field by field in the same order that write used.
   */
  public static MFScheduleItem read(Parcel parcel$$2, IdentityCollection identityCollection$$1) {
    int identity$$1 = parcel$$2 .readInt();
    if (identityCollection$$1 .containsKey(identity$$1)) {
      if (identityCollection$$1 .isReserved(identity$$1)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return ((MFScheduleItem) identityCollection$$1 .get(identity$$1));
    } else {
      // The empty instance is registered before any nested read, so a nested object that refers
      // back to this item receives this same instance instead of starting another read.
      int key$$2 = identityCollection$$1 .reserve();
      MFScheduleItem mfScheduleItem$$3 = new MFScheduleItem();
      identityCollection$$1 .put(key$$2, mfScheduleItem$$3);
      mfScheduleItem$$3 .leader = MFScheduleItemLeader$$Parcelable.read(parcel$$2, identityCollection$$1);
      mfScheduleItem$$3 .showBook = (parcel$$2 .readInt() == 1);
      mfScheduleItem$$3 .showCancel = (parcel$$2 .readInt() == 1);
      mfScheduleItem$$3 .waitingListEnabled = (parcel$$2 .readInt() == 1);
      mfScheduleItem$$3 .description = parcel$$2 .readString();
      mfScheduleItem$$3 .remainingAttendeeCount = parcel$$2 .readInt();
      mfScheduleItem$$3 .title = parcel$$2 .readString();
      InjectionUtil.setField(MFScheduleItem.class, mfScheduleItem$$3, "type", MFScheduleItemType$$Parcelable.read(parcel$$2, identityCollection$$1));
      mfScheduleItem$$3 .cellTheme = MFCellTheme$$Parcelable.read(parcel$$2, identityCollection$$1);
      int int$$0 = parcel$$2 .readInt();
      // A negative marker gives null; otherwise the next int is the value. The price marker below
      // is also read as an int, and its value is then read as a double.
      mfScheduleItem$$3 .duration = (int$$0 < 0)?null:parcel$$2 .readInt();
      InjectionUtil.setField(MFScheduleItem.class, mfScheduleItem$$3, "activityId", parcel$$2 .readString());
      mfScheduleItem$$3 .showPay = (parcel$$2 .readInt() == 1);
      InjectionUtil.setField(MFScheduleItem.class, mfScheduleItem$$3, "reservationId", parcel$$2 .readString());
      int double$$1 = parcel$$2 .readInt();
      mfScheduleItem$$3 .price = (double$$1 < 0)?null:parcel$$2 .readDouble();
      mfScheduleItem$$3 .imageURL = parcel$$2 .readString();
      mfScheduleItem$$3 .maximumAttendeeCapacity = parcel$$2 .readInt();
      mfScheduleItem$$3 .statusName = parcel$$2 .readString();
      String aString$$1 = parcel$$2 .readString();
      // Enum.valueOf throws IllegalArgumentException if the stored name is not a constant of
      // MFSessionStatusType.
      mfScheduleItem$$3 .bookingStatus = ((aString$$1 == null)?null:Enum.valueOf(MFSessionStatusType.class, aString$$1));
      mfScheduleItem$$3 .reservation = MFReservation$$Parcelable.read(parcel$$2, identityCollection$$1);
      mfScheduleItem$$3 .attendeeCount = parcel$$2 .readInt();
      InjectionUtil.setField(MFScheduleItem.class, mfScheduleItem$$3, "startTime", ((Date) parcel$$2 .readSerializable()));
      InjectionUtil.setField(MFScheduleItem.class, mfScheduleItem$$3, "currency", ((Currency) parcel$$2 .readSerializable()));
      mfScheduleItem$$3 .id = parcel$$2 .readString();
      int int$$1 = parcel$$2 .readInt();
      // A count of -1 restores null. Any other count creates an ArrayList pre-sized to that count,
      // which the loop fills with exactly that many elements.
      mfScheduleItem$$3 .categories = ((int$$1 < 0)?null:new ArrayList<MFScheduleItemCategory>(int$$1));
      int i$$0 = 0;
      while (i$$0 < int$$1) {
        if (mfScheduleItem$$3 .categories == null) continue;
        mfScheduleItem$$3 .categories.add(MFScheduleItemCategory$$Parcelable.read(parcel$$2, identityCollection$$1));
        i$$0 += 1;
      }
      mfScheduleItem$$3 .sectionKey = parcel$$2 .readString();
      InjectionUtil.setField(MFScheduleItem.class, mfScheduleItem$$3, "summary", parcel$$2 .readString());
      int int$$2 = parcel$$2 .readInt();
      mfScheduleItem$$3 .offers = ((int$$2 < 0)?null:new ArrayList<MFScheduleItemOffer>(int$$2));
      int i$$1 = 0;
      while (i$$1 < int$$2) {
        if (mfScheduleItem$$3 .offers == null) continue;
        mfScheduleItem$$3 .offers.add(MFScheduleItemOffer$$Parcelable.read(parcel$$2, identityCollection$$1));
        i$$1 += 1;
      }
      mfScheduleItem$$3 .bookedResourceName = parcel$$2 .readString();
      InjectionUtil.setField(MFScheduleItem.class, mfScheduleItem$$3, "statusDesc", parcel$$2 .readString());
      InjectionUtil.setField(MFScheduleItem.class, mfScheduleItem$$3, "priceToDisplay", parcel$$2 .readString());
      mfScheduleItem$$3 .reqPay = (parcel$$2 .readInt() == 1);
      mfScheduleItem$$3 .waitListCount = parcel$$2 .readInt();
      int int$$3 = parcel$$2 .readInt();
      // A three-state Boolean: -1 gives null, otherwise 1 gives true and any other value gives
      // false.
      mfScheduleItem$$3 .isShowFavourite = ((int$$3 < 0)?null:(parcel$$2 .readInt() == 1));
      mfScheduleItem$$3 .searchIndex = parcel$$2 .readString();
      InjectionUtil.setField(MFScheduleItem.class, mfScheduleItem$$3, "resourceName", parcel$$2 .readString());
      // The int is autoboxed and then assigned to the primitive bookingRef field by reflection.
      InjectionUtil.setField(MFScheduleItem.class, mfScheduleItem$$3, "bookingRef", parcel$$2 .readInt());
      mfScheduleItem$$3 .shortDescription = parcel$$2 .readString();
      mfScheduleItem$$3 .waitListPos = parcel$$2 .readInt();
      InjectionUtil.setField(MFScheduleItem.class, mfScheduleItem$$3, "priceDescription", parcel$$2 .readString());
      InjectionUtil.setField(MFScheduleItem.class, mfScheduleItem$$3, "bookingId", parcel$$2 .readString());
      InjectionUtil.setField(MFScheduleItem.class, mfScheduleItem$$3, "timeSlotId", parcel$$2 .readString());
      mfScheduleItem$$3 .site = Location$$Parcelable.read(parcel$$2, identityCollection$$1);
      String aString$$3 = parcel$$2 .readString();
      mfScheduleItem$$3 .eventStatus = ((aString$$3 == null)?null:Enum.valueOf(MFEventStatusType.class, aString$$3));
      InjectionUtil.setField(MFScheduleItem.class, mfScheduleItem$$3, "statusText", parcel$$2 .readString());
      mfScheduleItem$$3 .subSite = Location$$Parcelable.read(parcel$$2, identityCollection$$1);
      InjectionUtil.setField(MFScheduleItem.class, mfScheduleItem$$3, "endTime", ((Date) parcel$$2 .readSerializable()));
      InjectionUtil.setField(MFScheduleItem.class, mfScheduleItem$$3, "priceRange", parcel$$2 .readString());
      mfScheduleItem$$3 .levels = MFLevels$$Parcelable.read(parcel$$2, identityCollection$$1);
      // The finished item is also registered under the key read from the parcel, so any later
      // reference to that key in this parcel returns this instance.
      identityCollection$$1 .put(identity$$1, mfScheduleItem$$3);
      return mfScheduleItem$$3;
    }
  }

}
