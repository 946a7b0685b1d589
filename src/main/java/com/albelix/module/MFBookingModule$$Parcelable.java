/*
 * Moves an MFBookingModule through an Android Parcel using the same identity-keyed scheme as the
 * LegendModule wrapper. Each write or read gets a fresh IdentityCollection, each object is
 * preceded by its key, and the fields follow in one fixed order shared by write and read. The
 * module's own fields come first, including its list of LoginViewButton values, each handled by
 * LoginViewButton$$Parcelable with the same identity map; the Module fields follow. Any change to
 * the order or to a field's encoding must be made in write and read together.
 */
package com.albelix.module;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelix.login.LoginViewButton;
import com.albelix.login.LoginViewButton$$Parcelable;
import com.albelix.myfitapplib.model.Template$$Parcelable;

import java.util.ArrayList;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class MFBookingModule$$Parcelable
    implements Parcelable, ParcelWrapper<com.albelix.module.MFBookingModule>
{

    /**
     * Held for writeToParcel and handed back by getParcel.
     */
    private com.albelix.module.MFBookingModule mFBookingModule$$0;

    public static final android.os.Parcelable.Creator<MFBookingModule$$Parcelable> CREATOR = new Creator<MFBookingModule$$Parcelable>() {

        @Override
        public MFBookingModule$$Parcelable createFromParcel(android.os.Parcel parcel) {
            // A fresh map per unparcel means identity sharing never spans separate parcels.
            return new MFBookingModule$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public MFBookingModule$$Parcelable[] newArray(int size) {
            return new MFBookingModule$$Parcelable[size] ;
        }

    }
    ;

    public MFBookingModule$$Parcelable(com.albelix.module.MFBookingModule module) {
        mFBookingModule$$0 = module;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        write(mFBookingModule$$0, parcel, flags, new IdentityCollection());
    }

    /**
     * Writes only the key if this module was already written in this pass. Otherwise it writes a
     * new key from put, then every field.
     */
    public static void write(com.albelix.module.MFBookingModule module, android.os.Parcel parcel, int flags, IdentityCollection identityMap) {
        int key = identityMap .getKey(module);
        if (key != -1) {
            parcel .writeInt(key);
        } else {
            parcel .writeInt(identityMap .put(module));
            // InjectionUtil reaches private fields by name via reflection, so a renamed field
            // fails only when this code runs.
            parcel .writeString(InjectionUtil.getField(java.lang.String.class, com.albelix.module.MFBookingModule.class, module, "shareTemplate"));
            parcel .writeString(InjectionUtil.getField(java.lang.String.class, com.albelix.module.MFBookingModule.class, module, "baseUrl"));
            // The list length doubles as the null marker: -1 for null, otherwise the count
            // followed by each button. Example: two buttons write 2 and then two button records;
            // an empty list writes 0, which reads back as an empty list, not null.
            if (module .buttons == null) {
                parcel .writeInt(-1);
            } else {
                parcel .writeInt(module .buttons.size());
                for (com.albelix.login.LoginViewButton button : module .buttons) {
                    com.albelix.login.LoginViewButton$$Parcelable.write(button, parcel, flags, identityMap);
                }
            }
            parcel .writeString(InjectionUtil.getField(java.lang.String.class, com.albelix.module.MFBookingModule.class, module, "apiKey"));
            parcel .writeString(InjectionUtil.getField(java.lang.String.class, com.albelix.module.MFBookingModule.class, module, "favouriteFilters"));
            parcel .writeString(module .layoutType);
            // isShowFavourite is public, so it is accessed directly. Null writes -1 alone, and
            // true writes 1 then 1.
            if (module .isShowFavourite == null) {
                parcel .writeInt(-1);
            } else {
                parcel .writeInt(1);
                parcel .writeInt(((module .isShowFavourite).booleanValue()) ? 1 : 0);
            }
            parcel .writeString(InjectionUtil.getField(java.lang.String.class, com.albelix.module.MFBookingModule.class, module, "filters"));
            // Module's fields begin here, in the same order LegendModule$$Parcelable uses for
            // them.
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
            // Because identityMap is shared, a LoginSettings already written in this parcel goes
            // out as its key only.
            com.albelix.module.LoginSettings$$Parcelable.write(InjectionUtil.getField(com.albelix.module.LoginSettings.class, com.albelix.module.Module.class, module, "loginSettings"), parcel, flags, identityMap);
            com.albelix.myfitapplib.model.Template$$Parcelable.write(module .facebookTemplate, parcel, flags, identityMap);
            if (module .id == null) {
                parcel .writeInt(-1);
            } else {
                parcel .writeInt(1);
                parcel .writeLong(module .id);
            }
            parcel .writeInt(((module .modulePartOfApp)) ? 1 : 0);
            parcel .writeString(module .type == null ? null : (module .type).name());
            if (InjectionUtil.getField(java.lang.Boolean.class, com.albelix.module.Module.class, module, "hidePriceIfZero") == null) {
                parcel .writeInt(-1);
            } else {
                parcel .writeInt(1);
                parcel .writeInt(((InjectionUtil.getField(java.lang.Boolean.class, com.albelix.module.Module.class, module, "hidePriceIfZero")).booleanValue()) ? 1 : 0);
            }
            parcel .writeString(module .param1);
            // identityProviderId is a primitive int, so it is unboxed and written without a null
            // marker.
            parcel .writeInt(((InjectionUtil.getField(java.lang.Integer.TYPE, com.albelix.module.Module.class, module, "identityProviderId")).intValue()));
        }
    }

    @Override
    public com.albelix.module.MFBookingModule getParcel() {
        return mFBookingModule$$0;
    }

    /**
     * Mirrors write step for step. A known key returns the earlier instance; a key that is still
     * only reserved has no instance yet, so the read throws instead of looping.
     */
    public static com.albelix.module.MFBookingModule read(android.os.Parcel parcel, IdentityCollection identityMap) {
        int key = parcel .readInt();
        if (identityMap .containsKey(key)) {
            if (identityMap .isReserved(key)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((com.albelix.module.MFBookingModule) identityMap .get(key));
        }
        // The empty module is registered under its reserved key before the buttons, LoginSettings
        // or Template are read, so any of them that point back get this instance.
        int reservedKey = identityMap .reserve();
        com.albelix.module.MFBookingModule module = new com.albelix.module.MFBookingModule();
        identityMap .put(reservedKey, module);
        java.lang.String shareTemplate = parcel .readString();
        InjectionUtil.setField(com.albelix.module.MFBookingModule.class, module, "shareTemplate", shareTemplate);
        java.lang.String baseUrl = parcel .readString();
        InjectionUtil.setField(com.albelix.module.MFBookingModule.class, module, "baseUrl", baseUrl);
        // A negative count restores null. Otherwise the list is pre-sized and filled by reading
        // that many buttons in their written order.
        int buttonCount = parcel .readInt();
        java.util.ArrayList<com.albelix.login.LoginViewButton> buttons;
        if (buttonCount < 0) {
            buttons = null;
        } else {
            buttons = new java.util.ArrayList<com.albelix.login.LoginViewButton>(buttonCount);
            for (int index = 0; index < buttonCount; index++) {
                // Each button read may itself be just a key that resolves through identityMap to a
                // button read earlier.
                buttons .add(com.albelix.login.LoginViewButton$$Parcelable.read(parcel, identityMap));
            }
        }
        module .buttons = buttons;
        java.lang.String apiKey = parcel .readString();
        InjectionUtil.setField(com.albelix.module.MFBookingModule.class, module, "apiKey", apiKey);
        java.lang.String favouriteFilters = parcel .readString();
        InjectionUtil.setField(com.albelix.module.MFBookingModule.class, module, "favouriteFilters", favouriteFilters);
        java.lang.String layoutType = parcel .readString();
        module .layoutType = layoutType;
        java.lang.Boolean isShowFavourite = null;
        // The value is read only when the marker is not negative, and any stored value other than
        // 1 gives false.
        if (parcel .readInt() >= 0) {
            isShowFavourite = parcel .readInt()==1;
        }
        module .isShowFavourite = isShowFavourite;
        java.lang.String filters = parcel .readString();
        InjectionUtil.setField(com.albelix.module.MFBookingModule.class, module, "filters", filters);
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
        com.albelix.module.LoginSettings loginSettings = com.albelix.module.LoginSettings$$Parcelable.read(parcel, identityMap);
        InjectionUtil.setField(com.albelix.module.Module.class, module, "loginSettings", loginSettings);
        com.albelix.myfitapplib.model.Template template = com.albelix.myfitapplib.model.Template$$Parcelable.read(parcel, identityMap);
        module .facebookTemplate = template;
        java.lang.Long id = null;
        if (parcel .readInt() >= 0) {
            // readLong pairs with writeLong in write; reading an int here instead would shift
            // every later field.
            id = parcel .readLong();
        }
        module .id = id;
        boolean modulePartOfApp = parcel .readInt()==1;
        module .modulePartOfApp = modulePartOfApp;
        com.albelix.module.Module.ModuleType moduleType = null;
        java.lang.String moduleTypeName = parcel .readString();
        // Enum.valueOf throws IllegalArgumentException for a name that is not a ModuleType
        // constant.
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
        // Registers the module under the parcel's key so a later back reference gets this
        // instance.
        identityMap .put(key, module);
        return module;
    }

    @Override
    public int describeContents() {
        return  0;
    }

}
