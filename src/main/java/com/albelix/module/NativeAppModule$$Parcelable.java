/*
 * Reads and writes a NativeAppModule, a subclass of Module, to and from an Android Parcel, with
 * the same identity tracking as Module$$Parcelable. A module repeated within one parcel is
 * therefore written once and restored as one object. Its three own strings go first, followed by
 * the inherited Module fields in the same order and encoding Module$$Parcelable uses.
 * writeToParcel and the CREATOR start a new IdentityCollection. The static write and read pass
 * that collection on to the nested LoginSettings and Template writers, and the two must keep the
 * same field order.
 */
package com.albelix.module;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelix.myfitapplib.model.Template$$Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class NativeAppModule$$Parcelable
    implements Parcelable, ParcelWrapper<NativeAppModule>
{

    private NativeAppModule nativeAppModule;
    /**
     * Android calls createFromParcel to rebuild the wrapper, and each parcel gets its own
     * collection.
     */
    public final static Creator<NativeAppModule$$Parcelable> CREATOR = new Creator<NativeAppModule$$Parcelable>() {


        @Override
        public NativeAppModule$$Parcelable createFromParcel(Parcel parcel) {
            return new NativeAppModule$$Parcelable(NativeAppModule$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public NativeAppModule$$Parcelable[] newArray(int size) {
            return new NativeAppModule$$Parcelable[size] ;
        }

    }
    ;

    public NativeAppModule$$Parcelable(NativeAppModule module) {
        nativeAppModule = module;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(nativeAppModule, parcel, flags, new IdentityCollection());
    }

    /**
     * If the collection already holds this module, only its key is written, so read can return the
     * same object.
     */
    public static void write(NativeAppModule module, Parcel parcel, int flags, IdentityCollection identitycollection) {
        int identity = identitycollection.getKey(module);
        if (identity != -1) {
            parcel.writeInt(identity);
            return ;
        }
        // The new key is written first and the fields after it; read registers the rebuilt module
        // under this key at the end.
        parcel.writeInt(identitycollection.put(module));
        // The subclass's private strings are read by name through InjectionUtil against
        // NativeAppModule.class, and they go ahead of the inherited fields. A null string is
        // passed to writeString as is.
        parcel.writeString(((String) org.parceler.InjectionUtil.getField(String.class, com.albelix.module.NativeAppModule.class, module, "androidPackageName")));
        parcel.writeString(((String) org.parceler.InjectionUtil.getField(String.class, com.albelix.module.NativeAppModule.class, module, "playStoreUrl")));
        parcel.writeString(((String) org.parceler.InjectionUtil.getField(String.class, com.albelix.module.NativeAppModule.class, module, "friendlyName")));
        // Inherited private fields are looked up against Module.class, where they are declared. A
        // nullable Boolean is -1 for null, or 1 followed by 1 for true or 0 for false.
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
        // A nullable Integer is -1 alone for null, or 1 followed by the value; id below follows
        // the same pattern with a long.
        if (module.clubId == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeInt(module.clubId);
        }
        parcel.writeString(((String) org.parceler.InjectionUtil.getField(String.class, com.albelix.module.Module.class, module, "helpUrl")));
        LoginSettings$$Parcelable.write(((LoginSettings) org.parceler.InjectionUtil.getField(LoginSettings.class, com.albelix.module.Module.class, module, "loginSettings")), parcel, flags, identitycollection);
        Template$$Parcelable.write(module.facebookTemplate, parcel, flags, identitycollection);
        if (module.id == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(module.id);
        }
        // modulePartOfApp is a primitive boolean, so it needs no null flag.
        if (module.modulePartOfApp == true) {
            parcel.writeInt(1);
        } else {
            parcel.writeInt(0);
        }
        // The type is stored by constant name, so that name, not getValue, must still exist when
        // reading.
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
    public NativeAppModule getParcel() {
        return nativeAppModule;
    }

    /**
     * The leading int is the identity key. A key for a finished object returns the stored module.
     * A key that is only reserved means this module is still being built, so reading it again
     * would loop and Parceler throws.
     */
    public static NativeAppModule read(Parcel parcel, IdentityCollection identitycollection) {
        int identity = parcel.readInt();
        if (identitycollection.containsKey(identity)) {
            if (identitycollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((NativeAppModule) identitycollection.get(identity));
        }
        // The empty module is registered in a reserved slot before any field is read, so nested
        // readers can refer back to it.
        int totalIndex = identitycollection.reserve();
        NativeAppModule module;
        Boolean showActivityDensity;
        Integer clubId;
        Long id;
        Boolean hidePriceIfZero;
        String typeName;
        int modulePartOfApp;
        module = new NativeAppModule();
        identitycollection.put(totalIndex, module);
        // Fields are read in exactly the order they were written. Reading these three strings in a
        // different order would silently swap their values, since the parcel holds no names.
        org.parceler.InjectionUtil.setField(NativeAppModule.class, module, "androidPackageName", parcel.readString());
        org.parceler.InjectionUtil.setField(NativeAppModule.class, module, "playStoreUrl", parcel.readString());
        org.parceler.InjectionUtil.setField(NativeAppModule.class, module, "friendlyName", parcel.readString());
        // Only a non-negative flag consumes a second int. For example, a written 1, 1 reads back
        // as true, while -1 reads back as null without reading further.
        showActivityDensity = (parcel.readInt() >= 0)
            ?Boolean.valueOf((parcel.readInt() == 1))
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
        // Any stored value other than 1 reads as false.
        module.modulePartOfApp = (modulePartOfApp == 1)
            ?true
            :false;
        typeName = parcel.readString();
        // Enum.valueOf throws IllegalArgumentException if the stored name is no longer a
        // ModuleType constant.
        module.type = (typeName == null)?null:Enum.valueOf(com.albelix.module.Module.ModuleType.class, typeName);
        hidePriceIfZero = (parcel.readInt() >= 0)
            ?Boolean.valueOf((parcel.readInt() == 1))
            :((Boolean) null);
        org.parceler.InjectionUtil.setField(com.albelix.module.Module.class, module, "hidePriceIfZero", hidePriceIfZero);
        module.param1 = parcel.readString();
        org.parceler.InjectionUtil.setField(com.albelix.module.Module.class, module, "identityProviderId", parcel.readInt());
        // The module is registered under the key from the parcel, so later references to that key
        // return this object.
        identitycollection.put(identity, module);
        return module;
    }

}
