/*
 * Moves a LegendModule across an Android Parcel and back. writeToParcel and the CREATOR each start
 * a fresh IdentityCollection and hand off to the static write and read. These walk LegendModule's
 * own fields and then those inherited from Module in one fixed order, and each side must mirror
 * the other exactly because the Parcel carries no field names. The shared IdentityCollection gives
 * every object an integer key, so an instance met twice in one pass is written once and read back
 * as the same object. Nested LoginSettings and Template values go through their own wrappers with
 * the same collection.
 */
package com.albelix.module;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelix.myfitapplib.model.Template$$Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class LegendModule$$Parcelable
    implements Parcelable, ParcelWrapper<com.albelix.module.LegendModule>
{

    /**
     * The wrapped module, set by the constructor and returned unchanged by getParcel.
     */
    private com.albelix.module.LegendModule legendModule$$0;

    public static final android.os.Parcelable.Creator<LegendModule$$Parcelable> CREATOR = new Creator<LegendModule$$Parcelable>() {

        @Override
        public LegendModule$$Parcelable createFromParcel(android.os.Parcel parcel) {
            // Each unparcel gets a new identity map, so instances are shared only within this one
            // read and never across separate parcels.
            return new LegendModule$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public LegendModule$$Parcelable[] newArray(int size) {
            // Required by Parcelable.Creator for array allocation; every slot starts null.
            return new LegendModule$$Parcelable[size] ;
        }

    }
    ;

    public LegendModule$$Parcelable(com.albelix.module.LegendModule module) {
        legendModule$$0 = module;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        // Starts a new identity map for this parcel, matching the fresh one createFromParcel uses
        // on the way back.
        write(legendModule$$0, parcel, flags, new IdentityCollection());
    }

    /**
     * Writes the identity key first, and writes all the fields only the first time this module is
     * met in the current map. getKey returns -1 for an unseen object; put registers it and returns
     * the new key, which read uses to spot repeats. Example: if the same module is reached twice
     * in one pass, its fields are written once and the second visit writes just its key.
     */
    public static void write(com.albelix.module.LegendModule module, android.os.Parcel parcel, int flags, IdentityCollection identityMap) {
        int key = identityMap .getKey(module);
        if (key != -1) {
            parcel .writeInt(key);
        } else {
            parcel .writeInt(identityMap .put(module));
            // Private fields are reached by name through InjectionUtil reflection, so renaming a
            // field in LegendModule or Module breaks this at runtime, not at compile time.
            parcel .writeString(InjectionUtil.getField(java.lang.String.class, com.albelix.module.LegendModule.class, module, "bannerImage"));
            // A nullable Boolean is written with a marker: -1 alone for null, or 1 followed by 1
            // or 0. Example: showWaitListDetail true writes 1, 1; null writes only -1.
            if (InjectionUtil.getField(java.lang.Boolean.class, com.albelix.module.LegendModule.class, module, "showWaitListDetail") == null) {
                parcel .writeInt(-1);
            } else {
                parcel .writeInt(1);
                parcel .writeInt(((InjectionUtil.getField(java.lang.Boolean.class, com.albelix.module.LegendModule.class, module, "showWaitListDetail")).booleanValue()) ? 1 : 0);
            }
            // This is an int field fetched with Integer.TYPE and unboxed; it cannot be null, so no
            // marker is written.
            parcel .writeInt(((InjectionUtil.getField(java.lang.Integer.TYPE, com.albelix.module.LegendModule.class, module, "untilMidnightDays")).intValue()));
            // The enum is stored by its constant name, and null as a null string; read turns it
            // back with Enum.valueOf.
            parcel .writeString(module .defaultGrouping == null ? null : ((module .defaultGrouping).name()));
            parcel .writeString(InjectionUtil.getField(java.lang.String.class, com.albelix.module.LegendModule.class, module, "favouriteFilters"));
            parcel .writeString(InjectionUtil.getField(java.lang.String.class, com.albelix.module.LegendModule.class, module, "barcodeFormat"));
            parcel .writeInt(((InjectionUtil.getField(java.lang.Integer.TYPE, com.albelix.module.LegendModule.class, module, "pastMidnightDays")).intValue()));
            parcel .writeString(InjectionUtil.getField(java.lang.String.class, com.albelix.module.LegendModule.class, module, "filters"));
            if (InjectionUtil.getField(java.lang.Boolean.class, com.albelix.module.LegendModule.class, module, "showBasket") == null) {
                parcel .writeInt(-1);
            } else {
                parcel .writeInt(1);
                parcel .writeInt(((InjectionUtil.getField(java.lang.Boolean.class, com.albelix.module.LegendModule.class, module, "showBasket")).booleanValue()) ? 1 : 0);
            }
            parcel .writeInt(((InjectionUtil.getField(java.lang.Boolean.TYPE, com.albelix.module.LegendModule.class, module, "isActivityLicenesedForMyBookings")).booleanValue()) ? 1 : 0);
            // From here on the fields are declared in Module, so Module.class is passed as the
            // declaring class.
            if (InjectionUtil.getField(java.lang.Boolean.class, com.albelix.module.Module.class, module, "showActivityDensity") == null) {
                parcel .writeInt(-1);
            } else {
                parcel .writeInt(1);
                parcel .writeInt(((InjectionUtil.getField(java.lang.Boolean.class, com.albelix.module.Module.class, module, "showActivityDensity")).booleanValue()) ? 1 : 0);
            }
            parcel .writeString(module .name);
            if (module .clubId == null) {
                parcel .writeInt(-1);
            } else {
                parcel .writeInt(1);
                parcel .writeInt(module .clubId);
            }
            parcel .writeString(InjectionUtil.getField(java.lang.String.class, com.albelix.module.Module.class, module, "helpUrl"));
            // Nested objects share identityMap, so a LoginSettings or Template already written in
            // this pass goes out as its key only.
            com.albelix.module.LoginSettings$$Parcelable.write(InjectionUtil.getField(com.albelix.module.LoginSettings.class, com.albelix.module.Module.class, module, "loginSettings"), parcel, flags, identityMap);
            com.albelix.myfitapplib.model.Template$$Parcelable.write(module .facebookTemplate, parcel, flags, identityMap);
            if (module .id == null) {
                parcel .writeInt(-1);
            } else {
                parcel .writeInt(1);
                // id is a Long, so the value after the marker goes through writeLong, and read
                // must use readLong at the same point.
                parcel .writeLong(module .id);
            }
            // A primitive boolean is written as 1 or 0 with no null marker.
            parcel .writeInt(((module .modulePartOfApp)) ? 1 : 0);
            parcel .writeString(module .type == null ? null : (module .type).name());
            if (InjectionUtil.getField(java.lang.Boolean.class, com.albelix.module.Module.class, module, "hidePriceIfZero") == null) {
                parcel .writeInt(-1);
            } else {
                parcel .writeInt(1);
                parcel .writeInt(((InjectionUtil.getField(java.lang.Boolean.class, com.albelix.module.Module.class, module, "hidePriceIfZero")).booleanValue()) ? 1 : 0);
            }
            parcel .writeString(module .param1);
            parcel .writeInt(((InjectionUtil.getField(java.lang.Integer.TYPE, com.albelix.module.Module.class, module, "identityProviderId")).intValue()));
        }
    }

    @Override
    public com.albelix.module.LegendModule getParcel() {
        return legendModule$$0;
    }

    /**
     * Reads one module in exactly the order write used. A key already present returns the earlier
     * instance. A key that is only reserved has no instance to hand back, which is an unresolvable
     * loop, so the read stops with ParcelerRuntimeException.
     */
    public static com.albelix.module.LegendModule read(android.os.Parcel parcel, IdentityCollection identityMap) {
        int key = parcel .readInt();
        if (identityMap .containsKey(key)) {
            if (identityMap .isReserved(key)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((com.albelix.module.LegendModule) identityMap .get(key));
        }
        // A key is reserved and the empty instance stored under it before any field is read. A
        // nested object that points back to this module then resolves to this same instance
        // instead of building another.
        int reservedKey = identityMap .reserve();
        com.albelix.module.LegendModule module = new com.albelix.module.LegendModule();
        identityMap .put(reservedKey, module);
        java.lang.String bannerImage = parcel .readString();
        InjectionUtil.setField(com.albelix.module.LegendModule.class, module, "bannerImage", bannerImage);
        java.lang.Boolean showWaitListDetail = null;
        // A marker of 0 or more means a value follows; -1 leaves null. Only a following 1 gives
        // true.
        if (parcel .readInt() >= 0) {
            showWaitListDetail = parcel .readInt()==1;
        }
        InjectionUtil.setField(com.albelix.module.LegendModule.class, module, "showWaitListDetail", showWaitListDetail);
        int untilMidnightDays = parcel .readInt();
        InjectionUtil.setField(com.albelix.module.LegendModule.class, module, "untilMidnightDays", untilMidnightDays);
        com.albelix.module.GSActivityModule.ListGrouping defaultGrouping = null;
        java.lang.String defaultGroupingName = parcel .readString();
        // A name that is not a GSActivityModule.ListGrouping constant makes Enum.valueOf throw
        // IllegalArgumentException, which ends the read.
        defaultGrouping = ((defaultGroupingName == null) ? null : ((com.albelix.module.GSActivityModule.ListGrouping) Enum.valueOf(com.albelix.module.GSActivityModule.ListGrouping.class, defaultGroupingName)));
        module .defaultGrouping = defaultGrouping;
        java.lang.String favouriteFilters = parcel .readString();
        InjectionUtil.setField(com.albelix.module.LegendModule.class, module, "favouriteFilters", favouriteFilters);
        java.lang.String barcodeFormat = parcel .readString();
        InjectionUtil.setField(com.albelix.module.LegendModule.class, module, "barcodeFormat", barcodeFormat);
        int pastMidnightDays = parcel .readInt();
        InjectionUtil.setField(com.albelix.module.LegendModule.class, module, "pastMidnightDays", pastMidnightDays);
        java.lang.String filters = parcel .readString();
        InjectionUtil.setField(com.albelix.module.LegendModule.class, module, "filters", filters);
        java.lang.Boolean showBasket = null;
        if (parcel .readInt() >= 0) {
            showBasket = parcel .readInt()==1;
        }
        InjectionUtil.setField(com.albelix.module.LegendModule.class, module, "showBasket", showBasket);
        // Written as 1 or 0 without a marker, so any value other than 1 reads as false.
        boolean isActivityLicenesedForMyBookings = parcel .readInt()==1;
        InjectionUtil.setField(com.albelix.module.LegendModule.class, module, "isActivityLicenesedForMyBookings", isActivityLicenesedForMyBookings);
        java.lang.Boolean showActivityDensity = null;
        if (parcel .readInt() >= 0) {
            showActivityDensity = parcel .readInt()==1;
        }
        InjectionUtil.setField(com.albelix.module.Module.class, module, "showActivityDensity", showActivityDensity);
        java.lang.String name = parcel .readString();
        module .name = name;
        java.lang.Integer clubId = null;
        if (parcel .readInt() >= 0) {
            clubId = parcel .readInt();
        }
        module .clubId = clubId;
        java.lang.String helpUrl = parcel .readString();
        InjectionUtil.setField(com.albelix.module.Module.class, module, "helpUrl", helpUrl);
        // The same identityMap is passed down, so objects shared across the nested wrappers stay
        // shared after the read.
        com.albelix.module.LoginSettings loginSettings = com.albelix.module.LoginSettings$$Parcelable.read(parcel, identityMap);
        InjectionUtil.setField(com.albelix.module.Module.class, module, "loginSettings", loginSettings);
        com.albelix.myfitapplib.model.Template template = com.albelix.myfitapplib.model.Template$$Parcelable.read(parcel, identityMap);
        module .facebookTemplate = template;
        java.lang.Long id = null;
        if (parcel .readInt() >= 0) {
            id = parcel .readLong();
        }
        module .id = id;
        boolean modulePartOfApp = parcel .readInt()==1;
        module .modulePartOfApp = modulePartOfApp;
        com.albelix.module.Module.ModuleType moduleType = null;
        java.lang.String moduleTypeName = parcel .readString();
        moduleType = ((moduleTypeName == null) ? null : ((com.albelix.module.Module.ModuleType) Enum.valueOf(com.albelix.module.Module.ModuleType.class, moduleTypeName)));
        module .type = moduleType;
        java.lang.Boolean hidePriceIfZero = null;
        if (parcel .readInt() >= 0) {
            hidePriceIfZero = parcel .readInt()==1;
        }
        InjectionUtil.setField(com.albelix.module.Module.class, module, "hidePriceIfZero", hidePriceIfZero);
        java.lang.String param1 = parcel .readString();
        module .param1 = param1;
        int identityProviderId = parcel .readInt();
        InjectionUtil.setField(com.albelix.module.Module.class, module, "identityProviderId", identityProviderId);
        // Stores the finished module under the key read from the parcel, so later occurrences of
        // that key return it.
        identityMap .put(key, module);
        return module;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no special contents such as file descriptors.
        return  0;
    }

}
