/*
 * Serializes a CheckInModule to a Parcel and restores it through Parceler's wrapper protocol. The
 * static write records an identity key, then six CheckInModule string fields and the shared Module
 * fields, with nested LoginSettings and Template sections. read mirrors that order exactly. The
 * IdentityCollection passed between them maps keys to instances, so repeated references within one
 * parcel resolve to a single object. CREATOR and writeToParcel are the Android entry points, and
 * each creates its own collection.
 */
package com.albelix.module;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelix.myfitapplib.model.Template$$Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class CheckInModule$$Parcelable
    implements Parcelable, ParcelWrapper<CheckInModule>
{

    /**
     * The wrapped module: written by writeToParcel, returned by getParcel, and set by CREATOR
     * after decoding.
     */
    private CheckInModule wrapped;

    public CheckInModule$$Parcelable(CheckInModule checkinmodule)
    {
        wrapped = checkinmodule;
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i)
    {
        write(wrapped, parcel, i, new IdentityCollection());
    }

    public static void write(CheckInModule checkinmodule, Parcel parcel, int i, IdentityCollection identitycollection)
    {
        // A result of -1 means this instance has not been written into this parcel yet; otherwise
        // only its existing key is emitted, keeping one copy per instance.
        int key = identitycollection.getKey(checkinmodule);
        if(key != -1)
        {
            parcel.writeInt(key);
        } else
        {
            // The new key is written before any field so read can decide between a back-reference
            // and a full decode.
            parcel.writeInt(identitycollection.put(checkinmodule));
            // These strings are private to CheckInModule and are reached by reflection. Their
            // order must match the six setField calls in read one for one.
            parcel.writeString(InjectionUtil.getField(String.class, CheckInModule.class, checkinmodule, "baseUrl"));
            parcel.writeString(InjectionUtil.getField(String.class, CheckInModule.class, checkinmodule, "password"));
            parcel.writeString(InjectionUtil.getField(String.class, CheckInModule.class, checkinmodule, "scanViewTitle"));
            parcel.writeString(InjectionUtil.getField(String.class, CheckInModule.class, checkinmodule, "scanViewMessage"));
            parcel.writeString(InjectionUtil.getField(String.class, CheckInModule.class, checkinmodule, "regUrl"));
            parcel.writeString(InjectionUtil.getField(String.class, CheckInModule.class, checkinmodule, "username"));
            if(InjectionUtil.getField(Boolean.class, Module.class, checkinmodule, "showActivityDensity") == null)
            {
                parcel.writeInt(-1);
            } else
            {
                parcel.writeInt(1);
                parcel.writeInt(InjectionUtil.getField(Boolean.class, Module.class, checkinmodule, "showActivityDensity").booleanValue() ? 1 : 0);
            }
            parcel.writeString(checkinmodule.name);
            // clubId is written as -1 when null; otherwise 1 and then the value. For clubId 42 the
            // stream holds 1, 42; for null it holds only -1.
            if(checkinmodule.clubId == null)
            {
                parcel.writeInt(-1);
            } else
            {
                parcel.writeInt(1);
                parcel.writeInt(checkinmodule.clubId.intValue());
            }
            parcel.writeString(InjectionUtil.getField(String.class, Module.class, checkinmodule, "helpUrl"));
            // The nested writers share this collection and flags, so an instance also reached
            // through another module in this parcel is written once.
            LoginSettings$$Parcelable.write(InjectionUtil.getField(LoginSettings.class, Module.class, checkinmodule, "loginSettings"), parcel, i, identitycollection);
            Template$$Parcelable.write(checkinmodule.facebookTemplate, parcel, i, identitycollection);
            // id uses the same marker scheme, but its value is a long, so read must call readLong
            // to stay aligned with the stream.
            if(checkinmodule.id == null)
            {
                parcel.writeInt(-1);
            } else
            {
                parcel.writeInt(1);
                parcel.writeLong(checkinmodule.id.longValue());
            }
            parcel.writeInt(checkinmodule.modulePartOfApp ? 1 : 0);
            // Stored by constant name; null writes a null string, which read maps back to a null
            // type.
            Module.ModuleType moduletype = checkinmodule.type;
            String typeName;
            if(moduletype == null)
                typeName = null;
            else
                typeName = moduletype.name();
            parcel.writeString(typeName);
            if(InjectionUtil.getField(Boolean.class, Module.class, checkinmodule, "hidePriceIfZero") == null)
            {
                parcel.writeInt(-1);
            } else
            {
                parcel.writeInt(1);
                parcel.writeInt(InjectionUtil.getField(Boolean.class, Module.class, checkinmodule, "hidePriceIfZero").booleanValue() ? 1 : 0);
            }
            parcel.writeString(checkinmodule.param1);
            // A primitive int with no marker; it is always present and always one int.
            parcel.writeInt(InjectionUtil.getField(Integer.TYPE, Module.class, checkinmodule, "identityProviderId").intValue());
        }
    }

    public CheckInModule getParcel()
    {
        return wrapped;
    }

    public static final android.os.Parcelable.Creator CREATOR = new android.os.Parcelable.Creator() {

        public CheckInModule$$Parcelable createFromParcel(Parcel parcel)
        {
            // Each top-level decode uses a new collection, matching the fresh collection
            // writeToParcel used.
            return new CheckInModule$$Parcelable(CheckInModule$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public CheckInModule$$Parcelable[] newArray(int i)
        {
            return new CheckInModule$$Parcelable[i];
        }

    }
;

    public static CheckInModule read(Parcel parcel, IdentityCollection identitycollection)
    {
        // The first int is the identity key; a key already in the collection is a back-reference
        // to a module rebuilt earlier in this parcel.
        int identity = parcel.readInt();
        if(identitycollection.containsKey(identity))
        {
            // A reserved slot without a finished object means a cycle that cannot be resolved, so
            // decoding is aborted.
            if(identitycollection.isReserved(identity))
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            else
                return (CheckInModule)identitycollection.get(identity);
        }
        // The reserved slot is filled with the still-empty module before fields are read, so the
        // slot is occupied while nested reads run.
        int reservation = identitycollection.reserve();
        CheckInModule checkinmodule = new CheckInModule();
        identitycollection.put(reservation, checkinmodule);
        InjectionUtil.setField(CheckInModule.class, checkinmodule, "baseUrl", parcel.readString());
        InjectionUtil.setField(CheckInModule.class, checkinmodule, "password", parcel.readString());
        InjectionUtil.setField(CheckInModule.class, checkinmodule, "scanViewTitle", parcel.readString());
        InjectionUtil.setField(CheckInModule.class, checkinmodule, "scanViewMessage", parcel.readString());
        InjectionUtil.setField(CheckInModule.class, checkinmodule, "regUrl", parcel.readString());
        InjectionUtil.setField(CheckInModule.class, checkinmodule, "username", parcel.readString());
        Boolean showActivityDensity;
        // A negative marker stands for null, and no value int follows it. Otherwise the next int
        // is 1 for true and anything else for false.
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
        InjectionUtil.setField(Module.class, checkinmodule, "showActivityDensity", showActivityDensity);
        checkinmodule.name = parcel.readString();
        Integer clubId;
        if(parcel.readInt() < 0)
            clubId = null;
        else
            clubId = Integer.valueOf(parcel.readInt());
        checkinmodule.clubId = clubId;
        InjectionUtil.setField(Module.class, checkinmodule, "helpUrl", parcel.readString());
        // LoginSettings and Template each consume their own section of the stream; their place
        // between helpUrl and id must match write.
        InjectionUtil.setField(Module.class, checkinmodule, "loginSettings", LoginSettings$$Parcelable.read(parcel, identitycollection));
        checkinmodule.facebookTemplate = Template$$Parcelable.read(parcel, identitycollection);
        Long id;
        if(parcel.readInt() < 0)
            id = null;
        else
            id = Long.valueOf(parcel.readLong());
        checkinmodule.id = id;
        boolean modulePartOfApp;
        if(parcel.readInt() == 1)
            modulePartOfApp = true;
        else
            modulePartOfApp = false;
        checkinmodule.modulePartOfApp = modulePartOfApp;
        String typeName = parcel.readString();
        Module.ModuleType moduletype;
        if(typeName == null)
            moduletype = null;
        else
            moduletype = Enum.valueOf(Module.ModuleType.class, typeName);
        checkinmodule.type = moduletype;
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
        InjectionUtil.setField(Module.class, checkinmodule, "hidePriceIfZero", hidePriceIfZero);
        checkinmodule.param1 = parcel.readString();
        InjectionUtil.setField(Module.class, checkinmodule, "identityProviderId", Integer.valueOf(parcel.readInt()));
        // Maps the stream's key to the finished module so later references in the same parcel
        // return this instance.
        identitycollection.put(identity, checkinmodule);
        return checkinmodule;
    }

}
