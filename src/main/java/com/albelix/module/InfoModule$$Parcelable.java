/*
 * Moves an InfoModule into an Android Parcel and back through Parceler, so the module can travel
 * in Intents and Bundles. write and read walk the same fields in the same order: the InfoModule
 * fields first, then the fields inherited from Module, several of which are reached by name
 * through InjectionUtil. Both methods pass one IdentityCollection on to the LoginSettings and
 * Template wrappers, so an object referenced twice in one pass is written once and read back as
 * one instance. CREATOR and writeToParcel each start a fresh collection for a top-level module.
 */
package com.albelix.module;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelix.info.InfoLayoutOptions;
import com.albelix.myfitapplib.model.Template$$Parcelable;

import java.util.ArrayList;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcelable wrapper for InfoModule; read and write must stay in exactly the same field order,
 * since the parcel carries no field names.
 */
public class InfoModule$$Parcelable
implements Parcelable,
ParcelWrapper<InfoModule> {
    private InfoModule infoModule;
    /**
     * Android's entry point for unparcelling: createFromParcel reads one module with a new
     * identity collection and wraps it.
     */
    public static final Parcelable.Creator<InfoModule$$Parcelable> CREATOR = new Parcelable.Creator<InfoModule$$Parcelable>(){

        @Override
        public InfoModule$$Parcelable createFromParcel(Parcel parcel) {
            return new InfoModule$$Parcelable(InfoModule$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public InfoModule$$Parcelable[] newArray(int size) {
            return new InfoModule$$Parcelable[size];
        }
    };

    public InfoModule$$Parcelable(InfoModule infoModule) {
        this.infoModule = infoModule;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        InfoModule$$Parcelable.write(this.infoModule, parcel, flags, new IdentityCollection());
    }

    @Override
    public InfoModule getParcel() {
        return this.infoModule;
    }

    /**
     * Rebuilds a InfoModule from the parcel, sharing instances already read through the same
     * identity collection, so repeated references come back as one object.
     */
    public static InfoModule read(Parcel parcel, IdentityCollection identityCollection) {
        // The first int is the key that write gave this module; a key seen before in this pass
        // means the instance was already read.
        int identity = parcel.readInt();
        if (identityCollection.containsKey(identity)) {
            // A key that is still reserved belongs to a module whose fields are being read, so
            // instead of returning a half-built object this case throws.
            if (!identityCollection.isReserved(identity)) return (InfoModule)identityCollection.get(identity);
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        }
        // A slot is reserved and given the new, still empty module before its fields are read; the
        // module is registered under its parcel key only at the end.
        int reservation = identityCollection.reserve();
        InfoModule infoModule = new InfoModule();
        identityCollection.put(reservation, infoModule);
        String defaultLayout = parcel.readString();
        // Enums travel by name; a name missing from InfoLayoutOptions makes valueOf throw
        // IllegalArgumentException.
        infoModule.defaultLayout = defaultLayout == null ? null : Enum.valueOf(InfoLayoutOptions.class, defaultLayout);
        // A negative size gives back a null list, and 0 gives an empty one, so the two stay
        // distinct after the round trip.
        int size = parcel.readInt();
        ArrayList<InfoLayoutOptions> layoutOptions;
        if (size < 0) {
            layoutOptions = null;
        } else {
            layoutOptions = new ArrayList<InfoLayoutOptions>(size);
            for (int i = 0; i < size; ++i) {
                String option = parcel.readString();
                layoutOptions.add(option == null ? null : Enum.valueOf(InfoLayoutOptions.class, option));
            }
        }
        infoModule.supportedLayoutOptions = layoutOptions;
        // Nullable Boolean: a negative marker means null, otherwise a second int holds the value
        // with 1 for true; for example -1 reads as null and 1,0 reads as false.
        Boolean showActivityDensity = parcel.readInt() < 0 ? null : Boolean.valueOf(parcel.readInt() == 1);
        // showActivityDensity is a Module field set by name through reflection, so renaming it in
        // Module breaks this read at run time.
        InjectionUtil.setField(Module.class, infoModule, "showActivityDensity", showActivityDensity);
        infoModule.name = parcel.readString();
        // Nullable Integer as marker then value: a clubId of 7 was written as 1,7 and reads back
        // as 7, while a lone -1 reads as null.
        infoModule.clubId = parcel.readInt() < 0 ? null : Integer.valueOf(parcel.readInt());
        InjectionUtil.setField(Module.class, infoModule, "helpUrl", parcel.readString());
        // Nested reads share this identity collection, so settings and a template already read in
        // this pass come back as the same instances.
        InjectionUtil.setField(Module.class, infoModule, "loginSettings", LoginSettings$$Parcelable.read(parcel, identityCollection));
        infoModule.facebookTemplate = Template$$Parcelable.read(parcel, identityCollection);
        // id uses the same marker scheme, but its value was written with writeLong and must be
        // read as a long.
        infoModule.id = parcel.readInt() < 0 ? null : Long.valueOf(parcel.readLong());
        // modulePartOfApp is a primitive, so one int carries it with no null marker: 1 for true,
        // anything else for false.
        infoModule.modulePartOfApp = parcel.readInt() == 1;
        String type = parcel.readString();
        infoModule.type = type == null ? null : Module.ModuleType.valueOf(type);
        Boolean hidePriceIfZero = parcel.readInt() >= 0 ? Boolean.valueOf(parcel.readInt() == 1) : null;
        InjectionUtil.setField(Module.class, infoModule, "hidePriceIfZero", hidePriceIfZero);
        infoModule.param1 = parcel.readString();
        // identityProviderId is a primitive int, written and read as one int with no marker.
        InjectionUtil.setField(Module.class, infoModule, "identityProviderId", parcel.readInt());
        // Registering the parcel key lets later references to this module in the same pass resolve
        // to this instance.
        identityCollection.put(identity, infoModule);
        return infoModule;
    }

    /**
     * Writes a InfoModule; an instance already written with the same identity collection is
     * written only as its key, for example a second reference writes just that one int.
     */
    public static void write(InfoModule infoModule, Parcel parcel, int flags, IdentityCollection identityCollection) {
        // -1 means this module has not yet been written in this pass; any other key is written
        // alone in place of the fields.
        int key = identityCollection.getKey(infoModule);
        if (key != -1) {
            parcel.writeInt(key);
            return;
        }
        // The new key goes first, since read takes it as the identity before any field.
        key = identityCollection.put(infoModule);
        parcel.writeInt(key);
        InfoLayoutOptions defaultLayout = infoModule.defaultLayout;
        parcel.writeString(defaultLayout == null ? null : defaultLayout.name());
        if (infoModule.supportedLayoutOptions == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(infoModule.supportedLayoutOptions.size());
            for (InfoLayoutOptions infoLayoutOptions : infoModule.supportedLayoutOptions) {
                String optionName = infoLayoutOptions == null ? null : infoLayoutOptions.name();
                parcel.writeString(optionName);
            }
        }
        if (InjectionUtil.getField(Boolean.class, Module.class, infoModule, "showActivityDensity") == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeInt(InjectionUtil.getField(Boolean.class, Module.class, infoModule, "showActivityDensity") != false ? 1 : 0);
        }
        parcel.writeString(infoModule.name);
        if (infoModule.clubId == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeInt(infoModule.clubId.intValue());
        }
        parcel.writeString(InjectionUtil.getField(String.class, Module.class, infoModule, "helpUrl"));
        LoginSettings$$Parcelable.write(InjectionUtil.getField(LoginSettings.class, Module.class, infoModule, "loginSettings"), parcel, flags, identityCollection);
        Template$$Parcelable.write(infoModule.facebookTemplate, parcel, flags, identityCollection);
        if (infoModule.id == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(infoModule.id.longValue());
        }
        // One int for the primitive flag: 1 for true, 0 for false.
        int modulePartOfApp = infoModule.modulePartOfApp ? 1 : 0;
        parcel.writeInt(modulePartOfApp);
        String typeName = infoModule.type == null ? null : infoModule.type.name();
        parcel.writeString(typeName);
        if (InjectionUtil.getField(Boolean.class, Module.class, infoModule, "hidePriceIfZero") == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeInt(InjectionUtil.getField(Boolean.class, Module.class, infoModule, "hidePriceIfZero") != false ? 1 : 0);
        }
        parcel.writeString(infoModule.param1);
        // Integer.TYPE reads the primitive int field; it is written last, matching the last read
        // in read.
        parcel.writeInt(InjectionUtil.getField(Integer.TYPE, Module.class, infoModule, "identityProviderId"));
    }

}
