/*
 * Copies a GSActivityModule into an Android Parcel and rebuilds it from one. write lays down the
 * list grouping and expand mode, then the Module fields, and read takes them back in exactly that
 * sequence; a field added, dropped or moved on one side shifts every later value on the other
 * side. An IdentityCollection shared with the LoginSettings and Template wrappers makes an object
 * that appears twice in one pass travel once and come back as one instance. Private fields are
 * reached through InjectionUtil by name, so those strings must match the declared field names.
 */
package com.albelix.module;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelix.myfitapplib.model.Template$$Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Wraps a GSActivityModule for Parcel transport in the form of CheckInModule$$Parcelable:
 * defaultGrouping and expandMode first, then the inherited Module fields in the order every module
 * wrapper uses.
 */
public class GSActivityModule$$Parcelable
    implements Parcelable, ParcelWrapper<GSActivityModule>
{

    private GSActivityModule wrapped;

    public GSActivityModule$$Parcelable(GSActivityModule gsactivitymodule)
    {
        wrapped = gsactivitymodule;
    }

    /**
     * Returns zero because no file descriptors are written.
     */
    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i)
    {
        // The identity tracking is new for every top-level write, so references are shared only
        // inside this parcel. The flags are passed down to the nested writers.
        write(wrapped, parcel, i, new IdentityCollection());
    }

    /**
     * Writes a GSActivityModule. An instance already present in the identity collection is
     * written as its key alone.
     */
    public static void write(GSActivityModule gsactivitymodule, Parcel parcel, int i, IdentityCollection identitycollection)
    {
        // getKey returns -1 when this instance has not been written yet in the current pass.
        int key = identitycollection.getKey(gsactivitymodule);
        if(key != -1)
        {
            // Only the key is written, and the reader resolves it to the instance it already
            // rebuilt.
            parcel.writeInt(key);
        } else
        {
            // The key returned by put goes out first so that read knows the number under which to
            // store the new object.
            parcel.writeInt(identitycollection.put(gsactivitymodule));
            // The two GSActivityModule enums come first, then the inherited Module fields.
            // Enums travel by name(), with null written as a null string.
            GSActivityModule.ListGrouping defaultGrouping = InjectionUtil.getField(GSActivityModule.ListGrouping.class, GSActivityModule.class, gsactivitymodule, "defaultGrouping");
            parcel.writeString(defaultGrouping == null ? null : defaultGrouping.name());
            GSActivityModule.ExpandMode expandMode = InjectionUtil.getField(GSActivityModule.ExpandMode.class, GSActivityModule.class, gsactivitymodule, "expandMode");
            parcel.writeString(expandMode == null ? null : expandMode.name());
            // showActivityDensity is written as -1 when null, or as 1 and then 1 for true or 0 for
            // false; for example, Boolean.TRUE becomes the ints 1, 1.
            if(InjectionUtil.getField(Boolean.class, Module.class, gsactivitymodule, "showActivityDensity") == null)
            {
                parcel.writeInt(-1);
            } else
            {
                parcel.writeInt(1);
                parcel.writeInt(InjectionUtil.getField(Boolean.class, Module.class, gsactivitymodule, "showActivityDensity").booleanValue() ? 1 : 0);
            }
            parcel.writeString(gsactivitymodule.name);
            // For clubId, a null value writes -1, and a value such as 7 writes 1 and then 7.
            if(gsactivitymodule.clubId == null)
            {
                parcel.writeInt(-1);
            } else
            {
                parcel.writeInt(1);
                parcel.writeInt(gsactivitymodule.clubId.intValue());
            }
            parcel.writeString(InjectionUtil.getField(String.class, Module.class, gsactivitymodule, "helpUrl"));
            // The LoginSettings and Template writers get the same collection, so an instance of
            // either seen before is written as its key alone.
            LoginSettings$$Parcelable.write(InjectionUtil.getField(LoginSettings.class, Module.class, gsactivitymodule, "loginSettings"), parcel, i, identitycollection);
            Template$$Parcelable.write(gsactivitymodule.facebookTemplate, parcel, i, identitycollection);
            // A present id is written as the flag 1 and a long; an absent id is written as -1
            // alone.
            if(gsactivitymodule.id == null)
            {
                parcel.writeInt(-1);
            } else
            {
                parcel.writeInt(1);
                parcel.writeLong(gsactivitymodule.id.longValue());
            }
            // This is a single int with no null flag, because the field is a primitive boolean.
            parcel.writeInt(gsactivitymodule.modulePartOfApp ? 1 : 0);
            // The module type is written as its name string, or as null.
            Module.ModuleType moduletype = gsactivitymodule.type;
            String typeName;
            if(moduletype == null)
                typeName = null;
            else
                typeName = moduletype.name();
            parcel.writeString(typeName);
            // hidePriceIfZero follows the same nullable Boolean scheme as showActivityDensity.
            if(InjectionUtil.getField(Boolean.class, Module.class, gsactivitymodule, "hidePriceIfZero") == null)
            {
                parcel.writeInt(-1);
            } else
            {
                parcel.writeInt(1);
                parcel.writeInt(InjectionUtil.getField(Boolean.class, Module.class, gsactivitymodule, "hidePriceIfZero").booleanValue() ? 1 : 0);
            }
            parcel.writeString(gsactivitymodule.param1);
            // identityProviderId is a primitive int, written last and without a flag.
            parcel.writeInt(InjectionUtil.getField(Integer.TYPE, Module.class, gsactivitymodule, "identityProviderId").intValue());
        }
    }

    public GSActivityModule getParcel()
    {
        return wrapped;
    }

    /**
     * createFromParcel rebuilds the module with a new IdentityCollection, which matches the fresh
     * one used on the write side.
     */
    public static final android.os.Parcelable.Creator CREATOR = new android.os.Parcelable.Creator() {

        public GSActivityModule$$Parcelable createFromParcel(Parcel parcel)
        {
            return new GSActivityModule$$Parcelable(GSActivityModule$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public GSActivityModule$$Parcelable[] newArray(int i)
        {
            return new GSActivityModule$$Parcelable[i];
        }

    }
;

    /**
     * Reads a GSActivityModule, reusing an instance already built in this pass when the
     * identity repeats.
     */
    public static GSActivityModule read(Parcel parcel, IdentityCollection identitycollection)
    {
        // This value is the key that write emitted: a back-reference if it is already known,
        // otherwise the identity of the object that follows.
        int identity = parcel.readInt();
        if(identitycollection.containsKey(identity))
        {
            // A reserved identity means the object is still half-read further up the same call
            // chain, so the read throws instead of returning an unfinished instance.
            if(identitycollection.isReserved(identity))
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            else
                return (GSActivityModule)identitycollection.get(identity);
        }
        // The blank module holds a reserved slot while its fields and nested objects are read
        // through the same collection.
        int reservation = identitycollection.reserve();
        GSActivityModule gsactivitymodule = new GSActivityModule();
        identitycollection.put(reservation, gsactivitymodule);
        String defaultGroupingName = parcel.readString();
        // A null string restores a null grouping; Enum.valueOf throws IllegalArgumentException for
        // a name that the enum does not define.
        InjectionUtil.setField(GSActivityModule.class, gsactivitymodule, "defaultGrouping", defaultGroupingName == null ? null : Enum.valueOf(GSActivityModule.ListGrouping.class, defaultGroupingName));
        String expandModeName = parcel.readString();
        // The expand mode is restored in the same way as the grouping, from its name string.
        InjectionUtil.setField(GSActivityModule.class, gsactivitymodule, "expandMode", expandModeName == null ? null : Enum.valueOf(GSActivityModule.ExpandMode.class, expandModeName));
        Boolean showActivityDensity;
        // The flag comes first: a negative value means null, and otherwise the next int is the
        // value, where only 1 reads as true.
        if(parcel.readInt() < 0)
        {
            showActivityDensity = null;
        } else
        {
            boolean densityValue;
            if(parcel.readInt() == 1)
                densityValue = true;
            else
                densityValue = false;
            showActivityDensity = Boolean.valueOf(densityValue);
        }
        InjectionUtil.setField(Module.class, gsactivitymodule, "showActivityDensity", showActivityDensity);
        gsactivitymodule.name = parcel.readString();
        Integer clubId;
        // A negative flag leaves clubId null; otherwise the next int is boxed.
        if(parcel.readInt() < 0)
            clubId = null;
        else
            clubId = Integer.valueOf(parcel.readInt());
        gsactivitymodule.clubId = clubId;
        InjectionUtil.setField(Module.class, gsactivitymodule, "helpUrl", parcel.readString());
        // Nested reads take their values from the same position that their writers used in write,
        // so their place in this sequence is fixed.
        InjectionUtil.setField(Module.class, gsactivitymodule, "loginSettings", LoginSettings$$Parcelable.read(parcel, identitycollection));
        gsactivitymodule.facebookTemplate = Template$$Parcelable.read(parcel, identitycollection);
        Long id;
        // The flag decides whether a long follows.
        if(parcel.readInt() < 0)
            id = null;
        else
            id = Long.valueOf(parcel.readLong());
        gsactivitymodule.id = id;
        boolean modulePartOfApp;
        // This is a bare int, and any value other than 1 gives false.
        if(parcel.readInt() == 1)
            modulePartOfApp = true;
        else
            modulePartOfApp = false;
        gsactivitymodule.modulePartOfApp = modulePartOfApp;
        String typeName = parcel.readString();
        Module.ModuleType moduletype;
        if(typeName == null)
            moduletype = null;
        else
            moduletype = Enum.valueOf(Module.ModuleType.class, typeName);
        gsactivitymodule.type = moduletype;
        Boolean hidePriceIfZero;
        if(parcel.readInt() < 0)
        {
            hidePriceIfZero = null;
        } else
        {
            boolean hideValue;
            if(parcel.readInt() == 1)
                hideValue = true;
            else
                hideValue = false;
            hidePriceIfZero = Boolean.valueOf(hideValue);
        }
        InjectionUtil.setField(Module.class, gsactivitymodule, "hidePriceIfZero", hidePriceIfZero);
        gsactivitymodule.param1 = parcel.readString();
        // The int is boxed for setField and is the final value of the layout.
        InjectionUtil.setField(Module.class, gsactivitymodule, "identityProviderId", Integer.valueOf(parcel.readInt()));
        // Files the complete instance under the parcel's identity, so later back-references to
        // that number return this same object.
        identitycollection.put(identity, gsactivitymodule);
        return gsactivitymodule;
    }

}
