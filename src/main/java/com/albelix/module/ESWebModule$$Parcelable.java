/*
 * Moves an ESWebModule through a Parcel with Parceler's wrapper contract, using the module's
 * getters and setters rather than reflection. write emits an identity key, then eight strings, a
 * bottom-bar flag, and the shared Module fields. read consumes them in the same order through the
 * matching setters. Unlike the other modules' wrappers, no Template section is written. The
 * IdentityCollection threaded through both methods, and into the nested LoginSettings calls, lets
 * an instance seen twice in one parcel be stored and restored once.
 */
package com.albelix.module;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class ESWebModule$$Parcelable
    implements Parcelable, ParcelWrapper<ESWebModule>
{

    /**
     * The wrapped module: the source for writeToParcel, the result of getParcel, and set by
     * CREATOR after a decode.
     */
    private ESWebModule wrapped;

    public ESWebModule$$Parcelable(ESWebModule eswebmodule)
    {
        wrapped = eswebmodule;
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i)
    {
        // A fresh collection per top-level write keeps keys local to this parcel.
        write(wrapped, parcel, i, new IdentityCollection());
    }

    public static void write(ESWebModule eswebmodule, Parcel parcel, int i, IdentityCollection identitycollection)
    {
        // -1 means not yet written in this parcel; a known instance is written as its key alone.
        int key = identitycollection.getKey(eswebmodule);
        if(key != -1)
        {
            parcel.writeInt(key);
        } else
        {
            // The key comes first so read can spot a back-reference before consuming any field.
            parcel.writeInt(identitycollection.put(eswebmodule));
            // This order of getter calls is the wire format. The setter calls in read must follow
            // it exactly, or every later field is misread.
            parcel.writeString(eswebmodule.getAuthUrl());
            parcel.writeString(eswebmodule.getRegisterUrl());
            parcel.writeString(eswebmodule.getResetPwUrl());
            parcel.writeString(eswebmodule.getRegisterMessageTemplate());
            parcel.writeString(eswebmodule.getTitle());
            parcel.writeString(eswebmodule.getWebViewAnonymousUrl());
            parcel.writeString(eswebmodule.getWebViewUrl());
            parcel.writeString(eswebmodule.getSsoTemplateString());
            // A plain boolean takes one int with no null marker, unlike the Boolean fields below,
            // which take a marker and then a value.
            parcel.writeInt(eswebmodule.isWebViewAllowBottomBar() ? 1 : 0);
            if(eswebmodule.getShowActivityDensity() == null)
            {
                parcel.writeInt(-1);
            } else
            {
                parcel.writeInt(1);
                parcel.writeInt(eswebmodule.getShowActivityDensity().booleanValue() ? 1 : 0);
            }
            parcel.writeString(eswebmodule.getName());
            // clubId takes -1 when null; otherwise 1 and then the int. For clubId 7 the stream
            // holds 1, 7.
            if(eswebmodule.getClubId() == null)
            {
                parcel.writeInt(-1);
            } else
            {
                parcel.writeInt(1);
                parcel.writeInt(eswebmodule.getClubId().intValue());
            }
            parcel.writeString(eswebmodule.getHelpUrl());
            // The nested writer gets the same collection and flags, keeping shared LoginSettings
            // instances under a single key.
            LoginSettings$$Parcelable.write(eswebmodule.getLoginSettings(), parcel, i, identitycollection);
            if(eswebmodule.getId() == null)
            {
                parcel.writeInt(-1);
            } else
            {
                parcel.writeInt(1);
                // The value is a long, so read must use readLong after the marker.
                parcel.writeLong(eswebmodule.getId().longValue());
            }
            parcel.writeInt(eswebmodule.isModulePartOfApp() ? 1 : 0);
            Module.ModuleType moduletype = eswebmodule.getType();
            String typeName;
            if(moduletype == null)
                typeName = null;
            else
                typeName = moduletype.name();
            parcel.writeString(typeName);
            if(eswebmodule.getHidePriceIfZero() == null)
            {
                parcel.writeInt(-1);
            } else
            {
                parcel.writeInt(1);
                parcel.writeInt(eswebmodule.getHidePriceIfZero().booleanValue() ? 1 : 0);
            }
            parcel.writeString(eswebmodule.getParam1());
            // Written as a bare int, so read always consumes exactly one int here.
            parcel.writeInt(eswebmodule.getIdentityProviderId());
        }
    }

    public ESWebModule getParcel()
    {
        return wrapped;
    }

    public static final android.os.Parcelable.Creator CREATOR = new android.os.Parcelable.Creator() {

        public ESWebModule$$Parcelable createFromParcel(Parcel parcel)
        {
            // Each decode uses a new collection, matching the one writeToParcel used.
            return new ESWebModule$$Parcelable(ESWebModule$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public ESWebModule$$Parcelable[] newArray(int i)
        {
            return new ESWebModule$$Parcelable[i];
        }

    }
;

    public static ESWebModule read(Parcel parcel, IdentityCollection identitycollection)
    {
        // The first int is the identity key; an existing entry means this module was already
        // rebuilt in this parcel.
        int identity = parcel.readInt();
        if(identitycollection.containsKey(identity))
        {
            // A reserved key with no finished object marks a cycle, so decoding stops.
            if(identitycollection.isReserved(identity))
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            else
                return (ESWebModule)identitycollection.get(identity);
        }
        int reservation = identitycollection.reserve();
        ESWebModule eswebmodule = new ESWebModule();
        // The still-empty module fills the reserved slot before any setter runs, so the slot is
        // held during the nested LoginSettings read.
        identitycollection.put(reservation, eswebmodule);
        eswebmodule.setAuthUrl(parcel.readString());
        eswebmodule.setRegisterUrl(parcel.readString());
        eswebmodule.setResetPwUrl(parcel.readString());
        eswebmodule.setRegisterMessageTemplate(parcel.readString());
        eswebmodule.setTitle(parcel.readString());
        eswebmodule.setWebViewAnonymousUrl(parcel.readString());
        eswebmodule.setWebViewUrl(parcel.readString());
        eswebmodule.setSsoTemplateString(parcel.readString());
        // These locals are filled from the stream in the order write used, and each is then passed
        // to its setter.
        boolean allowBottomBar;
        boolean modulePartOfApp;
        Integer clubId;
        boolean hideValue;
        Long id;
        Boolean showActivityDensity;
        Boolean hidePriceIfZero;
        // Anything other than 1 decodes as false.
        if(parcel.readInt() == 1)
            allowBottomBar = true;
        else
            allowBottomBar = false;
        eswebmodule.setWebViewAllowBottomBar(allowBottomBar);
        // A negative marker means null, and no value int follows it.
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
        eswebmodule.setShowActivityDensity(showActivityDensity);
        eswebmodule.setName(parcel.readString());
        if(parcel.readInt() < 0)
            clubId = null;
        else
            clubId = Integer.valueOf(parcel.readInt());
        eswebmodule.setClubId(clubId);
        eswebmodule.setHelpUrl(parcel.readString());
        eswebmodule.setLoginSettings(LoginSettings$$Parcelable.read(parcel, identitycollection));
        if(parcel.readInt() < 0)
            id = null;
        else
            id = Long.valueOf(parcel.readLong());
        eswebmodule.setId(id);
        if(parcel.readInt() == 1)
            modulePartOfApp = true;
        else
            modulePartOfApp = false;
        eswebmodule.setModulePartOfApp(modulePartOfApp);
        String typeName = parcel.readString();
        Module.ModuleType moduletype;
        if(typeName == null)
            moduletype = null;
        else
            moduletype = Enum.valueOf(Module.ModuleType.class, typeName);
        eswebmodule.setType(moduletype);
        if(parcel.readInt() < 0)
        {
            hidePriceIfZero = null;
        } else
        {
            if(parcel.readInt() == 1)
                hideValue = true;
            else
                hideValue = false;
            hidePriceIfZero = Boolean.valueOf(hideValue);
        }
        eswebmodule.setHidePriceIfZero(hidePriceIfZero);
        eswebmodule.setParam1(parcel.readString());
        eswebmodule.setIdentityProviderId(parcel.readInt());
        // Registers the result under the stream's key so later back-references in this parcel
        // return this instance.
        identitycollection.put(identity, eswebmodule);
        return eswebmodule;
    }

}
