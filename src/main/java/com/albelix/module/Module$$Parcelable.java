/*
 * Reads and writes a Module to and from an Android Parcel using Parceler's IdentityCollection, so
 * a module that appears twice in one parcel is written once and read back as one object. The
 * wrapper holds a single Module. writeToParcel and the CREATOR each start a new IdentityCollection
 * and hand off to the static write and read. Nested writers such as LoginSettings$$Parcelable and
 * Template$$Parcelable receive that same collection. The parcel stores no field names, so write
 * and read must visit the fields in exactly the same order.
 */
package com.albelix.module;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelix.myfitapplib.model.Template$$Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Module$$Parcelable
    implements Parcelable, ParcelWrapper<com.albelix.module.Module>
{

    private com.albelix.module.Module module;
    /**
     * Android uses this to rebuild the wrapper from a parcel; each parcel gets its own
     * IdentityCollection, so identities never carry over between separate parcels.
     */
    public final static Creator<Module$$Parcelable> CREATOR = new Creator<Module$$Parcelable>() {


        @Override
        public Module$$Parcelable createFromParcel(Parcel parcel) {
            return new Module$$Parcelable(Module$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public Module$$Parcelable[] newArray(int size) {
            return new Module$$Parcelable[size] ;
        }

    }
    ;

    public Module$$Parcelable(com.albelix.module.Module module) {
        this.module = module;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(module, parcel, flags, new IdentityCollection());
    }

    /**
     * Every entry starts with an identity int. If this collection has already seen the module,
     * only its key is written and the method returns; read uses that key to hand back the object
     * it already built.
     */
    public static void write(com.albelix.module.Module module, Parcel parcel, int flags, IdentityCollection identitycollection) {
        int identity = identitycollection.getKey(module);
        if (identity != -1) {
            parcel.writeInt(identity);
            return ;
        }
        // put assigns a new key, which read later uses to register the rebuilt module once all its
        // fields have been read.
        parcel.writeInt(identitycollection.put(module));
        // A nullable Boolean is written as -1 for null, or as 1 followed by 1 or 0; for example,
        // false becomes the two ints 1, 0. Private fields are reached by name through
        // InjectionUtil.
        if ((((Boolean)org.parceler.InjectionUtil.getField(Boolean.class, com.albelix.module.Module.class, module, "showActivityDensity")) == null)) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            if (((Boolean)org.parceler.InjectionUtil.getField(Boolean.class, com.albelix.module.Module.class, module, "showActivityDensity")).booleanValue() == true) {
                parcel.writeInt(1);
            } else {
                parcel.writeInt(0);
            }
        }
        parcel.writeString(module.name);
        // A nullable Integer uses the same presence flag: -1 alone for null, otherwise 1 followed
        // by the value.
        if (module.clubId == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeInt(module.clubId);
        }
        parcel.writeString(((String) org.parceler.InjectionUtil.getField(String.class, com.albelix.module.Module.class, module, "helpUrl")));
        // Nested objects go through their own writers with the same collection, so their
        // identities are tracked together with this module's.
        LoginSettings$$Parcelable.write(((LoginSettings) org.parceler.InjectionUtil.getField(LoginSettings.class, com.albelix.module.Module.class, module, "loginSettings")), parcel, flags, identitycollection);
        Template$$Parcelable.write(module.facebookTemplate, parcel, flags, identitycollection);
        if (module.id == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(module.id);
        }
        // modulePartOfApp is a primitive, so it needs no null flag, just 1 or 0.
        if (module.modulePartOfApp == true) {
            parcel.writeInt(1);
        } else {
            parcel.writeInt(0);
        }
        // The enum is stored by its constant name, not by getValue, so reading depends on that
        // name still existing in ModuleType.
        if (module.type == null) {
            parcel.writeString(null);
        } else {
            parcel.writeString(module.type.name());
        }
        if ((((Boolean)org.parceler.InjectionUtil.getField(Boolean.class, com.albelix.module.Module.class, module, "hidePriceIfZero")) == null)) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            if (((Boolean)org.parceler.InjectionUtil.getField(Boolean.class, com.albelix.module.Module.class, module, "hidePriceIfZero")).booleanValue() == true) {
                parcel.writeInt(1);
            } else {
                parcel.writeInt(0);
            }
        }
        parcel.writeString(module.param1);
        parcel.writeInt(((int) org.parceler.InjectionUtil.getField(int.class, com.albelix.module.Module.class, module, "identityProviderId")));
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public com.albelix.module.Module getParcel() {
        return module;
    }

    /**
     * This mirrors write, and the first int is the identity key. A known key returns the object
     * already built. A key that is known but still reserved means that object is still being
     * built, and Parceler reports this as an instance loop.
     */
    public static com.albelix.module.Module read(Parcel parcel, IdentityCollection identitycollection) {
        int identity = parcel.readInt();
        if (identitycollection.containsKey(identity)) {
            if (identitycollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((com.albelix.module.Module) identitycollection.get(identity));
        }
        // A slot is reserved and the empty module registered before any field is read, so nested
        // reads that point back to this module can find it.
        int totalIndex = identitycollection.reserve();
        com.albelix.module.Module module;
        Boolean showActivityDensity;
        Integer clubId;
        Long id;
        Boolean hidePriceIfZero;
        String typeName;
        int modulePartOfApp;
        module = new com.albelix.module.Module();
        identitycollection.put(totalIndex, module);
        // The flag is read first, and only a non-negative flag consumes a second int. For example,
        // -1 gives null and reads nothing more, while 1, 0 gives false.
        showActivityDensity = (parcel.readInt() >= 0)
            ? Boolean.valueOf((parcel.readInt() == 1))
            :((Boolean) null);
        org.parceler.InjectionUtil.setField(com.albelix.module.Module.class, module, "showActivityDensity", showActivityDensity);
        module.name = parcel.readString();
        clubId = (parcel.readInt() >= 0)
            ?Integer.valueOf(parcel.readInt())
            :((Integer) null);
        module.clubId = clubId;
        org.parceler.InjectionUtil.setField(com.albelix.module.Module.class, module, "helpUrl", parcel.readString());
        org.parceler.InjectionUtil.setField(com.albelix.module.Module.class, module, "loginSettings", LoginSettings$$Parcelable.read(parcel, identitycollection));
        module.facebookTemplate = Template$$Parcelable.read(parcel, identitycollection);
        id = (parcel.readInt() >= 0)
            ?Long.valueOf(parcel.readLong())
            :((Long) null);
        module.id = id;
        modulePartOfApp = parcel.readInt();
        // Any stored value other than 1 gives false.
        module.modulePartOfApp = (modulePartOfApp == 1)
            ?true
            :false;
        typeName = parcel.readString();
        // A null name means the type was null when written. Otherwise Enum.valueOf throws
        // IllegalArgumentException if the name no longer matches a ModuleType constant.
        module.type = (typeName == null)?null:Enum.valueOf(com.albelix.module.Module.ModuleType.class, typeName);
        hidePriceIfZero = (parcel.readInt() >= 0)
            ?Boolean.valueOf((parcel.readInt() == 1))
            :((Boolean) null);
        org.parceler.InjectionUtil.setField(com.albelix.module.Module.class, module, "hidePriceIfZero", hidePriceIfZero);
        module.param1 = parcel.readString();
        org.parceler.InjectionUtil.setField(com.albelix.module.Module.class, module, "identityProviderId", parcel.readInt());
        // The finished module is registered under the key read from the parcel, so later
        // references to that key in the same parcel resolve to this object.
        identitycollection.put(identity, module);
        return module;
    }

}
