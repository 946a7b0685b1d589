/*
 * Flattens a BLModule into an Android Parcel and rebuilds it, as a Parceler ParcelWrapper.
 * writeToParcel and CREATOR each start a fresh IdentityCollection and hand it to the static write
 * and read methods. Those methods walk the same fields in the same order: the module's own fields
 * first (reached by reflection), then the fields looked up on Module. Nested LoginViewButton,
 * LoginSettings and Template objects go through their own wrappers with the same collection, so an
 * instance reached twice in one parcel is stored once and comes back as one shared object.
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

public class BLModule$$Parcelable
    implements Parcelable, ParcelWrapper<BLModule>
{

    /**
     * Holds the module that writeToParcel writes and getParcel returns; it is set by the
     * constructor, which on the read side CREATOR calls with the freshly rebuilt module.
     */
    private BLModule wrapped;

    public BLModule$$Parcelable(BLModule blmodule)
    {
        wrapped = blmodule;
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i)
    {
        // A new collection per top-level write keeps identity keys local to this parcel;
        // createFromParcel builds its own empty collection to match.
        write(wrapped, parcel, i, new IdentityCollection());
    }

    public static void write(BLModule blmodule, Parcel parcel, int i, IdentityCollection identitycollection)
    {
        // getKey gives -1 for an instance not yet written in this parcel. A known instance is
        // written as its bare key, and read resolves that key back to the instance it already
        // built.
        int key = identitycollection.getKey(blmodule);
        if(key != -1)
        {
            parcel.writeInt(key);
        } else
        {
            // put registers the module and returns its new key. The key goes first so read can
            // test it before consuming any field.
            parcel.writeInt(identitycollection.put(blmodule));
            // From here the sequence of writes is the wire format. read must consume exactly the
            // same types in exactly the same order, so adding or moving a field means changing
            // both methods together.
            parcel.writeString(InjectionUtil.getField(String.class, BLModule.class, blmodule, "baseUrl"));
            // A list is written as -1 for null, or as its size followed by each button. With two
            // buttons the stream holds 2 and then both button sections. An empty list writes 0 and
            // reads back as an empty list, not null.
            if(blmodule.buttons == null)
            {
                parcel.writeInt(-1);
            } else
            {
                parcel.writeInt(blmodule.buttons.size());
                for(LoginViewButton button : blmodule.buttons)
                    LoginViewButton$$Parcelable.write(button, parcel, i, identitycollection);
            }
            parcel.writeString(InjectionUtil.getField(String.class, BLModule.class, blmodule, "apiKey"));
            parcel.writeString(InjectionUtil.getField(String.class, BLModule.class, blmodule, "favouriteFilters"));
            parcel.writeString(InjectionUtil.getField(String.class, BLModule.class, blmodule, "filters"));
            parcel.writeString(InjectionUtil.getField(String.class, BLModule.class, blmodule, "loginViewTitle"));
            // A nullable Boolean takes a marker: -1 alone for null, or 1 followed by 1 or 0. read
            // consumes the second int only when the marker is non-negative.
            if(InjectionUtil.getField(Boolean.class, Module.class, blmodule, "showActivityDensity") == null)
            {
                parcel.writeInt(-1);
            } else
            {
                parcel.writeInt(1);
                parcel.writeInt(InjectionUtil.getField(Boolean.class, Module.class, blmodule, "showActivityDensity").booleanValue() ? 1 : 0);
            }
            parcel.writeString(blmodule.name);
            if(blmodule.clubId == null)
            {
                parcel.writeInt(-1);
            } else
            {
                parcel.writeInt(1);
                parcel.writeInt(blmodule.clubId.intValue());
            }
            parcel.writeString(InjectionUtil.getField(String.class, Module.class, blmodule, "helpUrl"));
            // Nested writers get the same collection and flags, so an object shared with another
            // part of this parcel keeps a single key.
            LoginSettings$$Parcelable.write(InjectionUtil.getField(LoginSettings.class, Module.class, blmodule, "loginSettings"), parcel, i, identitycollection);
            Template$$Parcelable.write(blmodule.facebookTemplate, parcel, i, identitycollection);
            if(blmodule.id == null)
            {
                parcel.writeInt(-1);
            } else
            {
                parcel.writeInt(1);
                parcel.writeLong(blmodule.id.longValue());
            }
            parcel.writeInt(blmodule.modulePartOfApp ? 1 : 0);
            // The enum is stored by name(). On read, a name that is not a constant of
            // Module.ModuleType makes Enum.valueOf throw IllegalArgumentException.
            Module.ModuleType moduletype = blmodule.type;
            String typeName;
            if(moduletype == null)
                typeName = null;
            else
                typeName = moduletype.name();
            parcel.writeString(typeName);
            if(InjectionUtil.getField(Boolean.class, Module.class, blmodule, "hidePriceIfZero") == null)
            {
                parcel.writeInt(-1);
            } else
            {
                parcel.writeInt(1);
                parcel.writeInt(InjectionUtil.getField(Boolean.class, Module.class, blmodule, "hidePriceIfZero").booleanValue() ? 1 : 0);
            }
            parcel.writeString(blmodule.param1);
            // identityProviderId is read as a primitive int field (Integer.TYPE), so it has no
            // null marker and always takes exactly one int.
            parcel.writeInt(InjectionUtil.getField(Integer.TYPE, Module.class, blmodule, "identityProviderId").intValue());
        }
    }

    public BLModule getParcel()
    {
        return wrapped;
    }

    public static final android.os.Parcelable.Creator CREATOR = new android.os.Parcelable.Creator() {

        public BLModule$$Parcelable createFromParcel(Parcel parcel)
        {
            return new BLModule$$Parcelable(BLModule$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public BLModule$$Parcelable[] newArray(int i)
        {
            return new BLModule$$Parcelable[i];
        }

    }
;

    public static BLModule read(Parcel parcel, IdentityCollection identitycollection)
    {
        // The leading int is the identity key written by write; a key already in the collection
        // means this module was rebuilt earlier in the same parcel.
        int identity = parcel.readInt();
        if(identitycollection.containsKey(identity))
        {
            // A key that is reserved but not yet filled points at an object still under
            // construction, so a cycle cannot be resolved and decoding stops.
            if(identitycollection.isReserved(identity))
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            else
                return (BLModule)identitycollection.get(identity);
        }
        // The empty module is placed in a reserved slot before any field is read, so the slot is
        // taken while nested reads run.
        int reservation = identitycollection.reserve();
        BLModule blmodule = new BLModule();
        identitycollection.put(reservation, blmodule);
        InjectionUtil.setField(BLModule.class, blmodule, "baseUrl", parcel.readString());
        int size = parcel.readInt();
        ArrayList<LoginViewButton> arraylist;
        // A negative size is the null marker written for a null list; a size of 0 yields an empty
        // ArrayList.
        if(size < 0)
        {
            arraylist = null;
        } else
        {
            arraylist = new ArrayList<>(size);
            for(int index = 0; index < size; index++)
                arraylist.add(LoginViewButton$$Parcelable.read(parcel, identitycollection));

        }
        blmodule.buttons = arraylist;
        InjectionUtil.setField(BLModule.class, blmodule, "apiKey", parcel.readString());
        InjectionUtil.setField(BLModule.class, blmodule, "favouriteFilters", parcel.readString());
        InjectionUtil.setField(BLModule.class, blmodule, "filters", parcel.readString());
        InjectionUtil.setField(BLModule.class, blmodule, "loginViewTitle", parcel.readString());
        Boolean showActivityDensity;
        // Marker first: a negative value means null, and the value int is read only otherwise. Any
        // value other than 1 decodes as false.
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
        InjectionUtil.setField(Module.class, blmodule, "showActivityDensity", showActivityDensity);
        blmodule.name = parcel.readString();
        Integer clubId;
        if(parcel.readInt() < 0)
            clubId = null;
        else
            clubId = Integer.valueOf(parcel.readInt());
        blmodule.clubId = clubId;
        InjectionUtil.setField(Module.class, blmodule, "helpUrl", parcel.readString());
        // Nested reads consume their whole section of the stream, so they must stay between
        // helpUrl and facebookTemplate, as in write.
        InjectionUtil.setField(Module.class, blmodule, "loginSettings", LoginSettings$$Parcelable.read(parcel, identitycollection));
        blmodule.facebookTemplate = Template$$Parcelable.read(parcel, identitycollection);
        Long id;
        if(parcel.readInt() < 0)
            id = null;
        else
            id = Long.valueOf(parcel.readLong());
        blmodule.id = id;
        boolean modulePartOfApp;
        if(parcel.readInt() == 1)
            modulePartOfApp = true;
        else
            modulePartOfApp = false;
        blmodule.modulePartOfApp = modulePartOfApp;
        String typeName = parcel.readString();
        Module.ModuleType moduletype;
        if(typeName == null)
            moduletype = null;
        else
            moduletype = Enum.valueOf(Module.ModuleType.class, typeName);
        blmodule.type = moduletype;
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
        InjectionUtil.setField(Module.class, blmodule, "hidePriceIfZero", hidePriceIfZero);
        blmodule.param1 = parcel.readString();
        InjectionUtil.setField(Module.class, blmodule, "identityProviderId", Integer.valueOf(parcel.readInt()));
        // Registers the finished module under the key read from the stream, so later
        // back-references in this parcel return this instance instead of a copy.
        identitycollection.put(identity, blmodule);
        return blmodule;
    }

}
