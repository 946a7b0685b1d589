/*
 * Copies a CustomerCleverModule into an Android Parcel and rebuilds it from one. write emits the
 * fields in a fixed order and read consumes them in exactly that order, so any change on one side
 * must be mirrored on the other, or every later value is misread. Both methods share an
 * IdentityCollection with the LoginSettings and Template wrappers, so an object met twice in one
 * pass travels once and is rebuilt once. Private fields are read and set through InjectionUtil by
 * their names, so those strings must match the field names.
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
 * Wraps a CustomerCleverModule for Parcel transport in the form of CheckInModule$$Parcelable:
 * customerCleverUrl first, then the inherited Module fields in the order every module wrapper
 * uses.
 */
public class CustomerCleverModule$$Parcelable
    implements Parcelable, ParcelWrapper<CustomerCleverModule>
{

    private CustomerCleverModule wrapped;

    public CustomerCleverModule$$Parcelable(CustomerCleverModule customerclevermodule)
    {
        wrapped = customerclevermodule;
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i)
    {
        // A fresh IdentityCollection on each call means shared references are tracked only within
        // this one write. The flags in i pass unchanged to the nested wrappers.
        write(wrapped, parcel, i, new IdentityCollection());
    }

    /**
     * Writes a CustomerCleverModule. An instance already present in the identity collection is
     * written as its key alone.
     */
    public static void write(CustomerCleverModule customerclevermodule, Parcel parcel, int i, IdentityCollection identitycollection)
    {
        // getKey gives -1 for an instance not yet written in this pass.
        int key = identitycollection.getKey(customerclevermodule);
        if(key != -1)
        {
            // This is a back-reference: the reader finds the key already known and returns that
            // instance without reading any fields.
            parcel.writeInt(key);
        } else
        {
            // put registers the instance and returns its new key. The key is written ahead of the
            // fields so the reader can file the rebuilt object under the same number.
            parcel.writeInt(identitycollection.put(customerclevermodule));
            // The CustomerCleverModule URL comes first, then the inherited Module fields.
            parcel.writeString(InjectionUtil.getField(String.class, CustomerCleverModule.class, customerclevermodule, "customerCleverUrl"));
            // A nullable Boolean is written as -1 for null, otherwise as 1 followed by 1 or 0; for
            // example, Boolean.FALSE becomes the ints 1, 0.
            if(InjectionUtil.getField(Boolean.class, Module.class, customerclevermodule, "showActivityDensity") == null)
            {
                parcel.writeInt(-1);
            } else
            {
                parcel.writeInt(1);
                parcel.writeInt(InjectionUtil.getField(Boolean.class, Module.class, customerclevermodule, "showActivityDensity").booleanValue() ? 1 : 0);
            }
            parcel.writeString(customerclevermodule.name);
            // clubId uses the same flag scheme with an int payload; for example, 42 becomes the
            // ints 1, 42.
            if(customerclevermodule.clubId == null)
            {
                parcel.writeInt(-1);
            } else
            {
                parcel.writeInt(1);
                parcel.writeInt(customerclevermodule.clubId.intValue());
            }
            parcel.writeString(InjectionUtil.getField(String.class, Module.class, customerclevermodule, "helpUrl"));
            // The nested wrappers receive the same identity collection, so a LoginSettings or
            // Template written earlier in this pass appears as its key only.
            LoginSettings$$Parcelable.write(InjectionUtil.getField(LoginSettings.class, Module.class, customerclevermodule, "loginSettings"), parcel, i, identitycollection);
            Template$$Parcelable.write(customerclevermodule.facebookTemplate, parcel, i, identitycollection);
            // A non-null id is written as the flag 1 followed by a long.
            if(customerclevermodule.id == null)
            {
                parcel.writeInt(-1);
            } else
            {
                parcel.writeInt(1);
                parcel.writeLong(customerclevermodule.id.longValue());
            }
            // modulePartOfApp is a primitive boolean, so it takes one bare int with no null flag.
            parcel.writeInt(customerclevermodule.modulePartOfApp ? 1 : 0);
            // The module type travels by its constant name, and a null type becomes a null string.
            Module.ModuleType moduletype = customerclevermodule.type;
            String typeName;
            if(moduletype == null)
                typeName = null;
            else
                typeName = moduletype.name();
            parcel.writeString(typeName);
            if(InjectionUtil.getField(Boolean.class, Module.class, customerclevermodule, "hidePriceIfZero") == null)
            {
                parcel.writeInt(-1);
            } else
            {
                parcel.writeInt(1);
                parcel.writeInt(InjectionUtil.getField(Boolean.class, Module.class, customerclevermodule, "hidePriceIfZero").booleanValue() ? 1 : 0);
            }
            parcel.writeString(customerclevermodule.param1);
            // identityProviderId is read as a primitive int and written without a flag. It is the
            // last value of the layout, as it is in read.
            parcel.writeInt(InjectionUtil.getField(Integer.TYPE, Module.class, customerclevermodule, "identityProviderId").intValue());
        }
    }

    public CustomerCleverModule getParcel()
    {
        return wrapped;
    }

    /**
     * Android calls createFromParcel to rebuild the wrapper, and each call starts its own
     * IdentityCollection.
     */
    public static final android.os.Parcelable.Creator CREATOR = new android.os.Parcelable.Creator() {

        public CustomerCleverModule$$Parcelable createFromParcel(Parcel parcel)
        {
            return new CustomerCleverModule$$Parcelable(CustomerCleverModule$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public CustomerCleverModule$$Parcelable[] newArray(int i)
        {
            return new CustomerCleverModule$$Parcelable[i];
        }

    }
;

    /**
     * Reads a CustomerCleverModule, reusing an instance already built in this pass when the
     * identity repeats.
     */
    public static CustomerCleverModule read(Parcel parcel, IdentityCollection identitycollection)
    {
        // This int is either a back-reference to an instance rebuilt earlier in this pass or the
        // identity of a new one.
        int identity = parcel.readInt();
        if(identitycollection.containsKey(identity))
        {
            // A known identity that is still only reserved belongs to an object whose fields are
            // still being read higher up this same call chain, so the read stops with
            // ParcelerRuntimeException.
            if(identitycollection.isReserved(identity))
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            else
                return (CustomerCleverModule)identitycollection.get(identity);
        }
        // A reserved key holds the blank instance while its fields, including nested objects read
        // through the same collection, are filled. It is stored under the parcel's identity only
        // once it is complete.
        int reservation = identitycollection.reserve();
        CustomerCleverModule customerclevermodule = new CustomerCleverModule();
        identitycollection.put(reservation, customerclevermodule);
        InjectionUtil.setField(CustomerCleverModule.class, customerclevermodule, "customerCleverUrl", parcel.readString());
        Boolean showActivityDensity;
        // This reverses the flag scheme: a negative flag gives null, otherwise the next int
        // decides, and only 1 reads as true.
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
        InjectionUtil.setField(Module.class, customerclevermodule, "showActivityDensity", showActivityDensity);
        customerclevermodule.name = parcel.readString();
        Integer clubId;
        // A negative flag gives a null clubId; otherwise the following int is boxed.
        if(parcel.readInt() < 0)
            clubId = null;
        else
            clubId = Integer.valueOf(parcel.readInt());
        customerclevermodule.clubId = clubId;
        InjectionUtil.setField(Module.class, customerclevermodule, "helpUrl", parcel.readString());
        // Each nested read consumes its own values in the order its writer produced them, so it
        // must sit at the same point as in write.
        InjectionUtil.setField(Module.class, customerclevermodule, "loginSettings", LoginSettings$$Parcelable.read(parcel, identitycollection));
        customerclevermodule.facebookTemplate = Template$$Parcelable.read(parcel, identitycollection);
        Long id;
        if(parcel.readInt() < 0)
            id = null;
        else
            id = Long.valueOf(parcel.readLong());
        customerclevermodule.id = id;
        boolean modulePartOfApp;
        // A bare int with no flag; any value other than 1 reads as false.
        if(parcel.readInt() == 1)
            modulePartOfApp = true;
        else
            modulePartOfApp = false;
        customerclevermodule.modulePartOfApp = modulePartOfApp;
        String typeName = parcel.readString();
        Module.ModuleType moduletype;
        if(typeName == null)
            moduletype = null;
        else
            moduletype = Enum.valueOf(Module.ModuleType.class, typeName);
        customerclevermodule.type = moduletype;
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
        InjectionUtil.setField(Module.class, customerclevermodule, "hidePriceIfZero", hidePriceIfZero);
        customerclevermodule.param1 = parcel.readString();
        // Integer.valueOf boxes the int for setField, and this is the last value read.
        InjectionUtil.setField(Module.class, customerclevermodule, "identityProviderId", Integer.valueOf(parcel.readInt()));
        // Stores the finished instance under the parcel's identity, so a later back-reference with
        // this number returns it.
        identitycollection.put(identity, customerclevermodule);
        return customerclevermodule;
    }

}
