/*
 * Converts a WebModule to and from an Android Parcel through its getters and setters, keeping one
 * fixed field order in read and write. The three web fields (webViewUrl, ssoTemplateString,
 * webViewAllowBottomBar) come first, followed by the fields common to modules in the order the
 * other module wrappers use. Any change to the field list must be made identically in both
 * methods. A per-operation IdentityCollection, also passed to the LoginSettings wrapper, turns
 * repeated references into a single key and back into one shared object.
 */
package com.albelix.module;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Holds one WebModule for Parcelable APIs; getParcel returns it as given.
 */
public class WebModule$$Parcelable
implements Parcelable,
ParcelWrapper<WebModule> {
    private WebModule module;
    public static final Parcelable.Creator<WebModule$$Parcelable> CREATOR = new Parcelable.Creator<WebModule$$Parcelable>(){

        @Override
        public WebModule$$Parcelable createFromParcel(Parcel parcel) {
            // Each top-level read gets a new IdentityCollection, paired with the new one in
            // writeToParcel, so keys are only meaningful within one parcel operation.
            return new WebModule$$Parcelable(WebModule$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public WebModule$$Parcelable[] newArray(int size) {
            return new WebModule$$Parcelable[size];
        }
    };

    public WebModule$$Parcelable(WebModule webModule) {
        this.module = webModule;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        WebModule$$Parcelable.write(this.module, parcel, flags, new IdentityCollection());
    }

    @Override
    public WebModule getParcel() {
        return this.module;
    }

    /**
     * Reads the leading key first and returns the finished object it names if one exists;
     * otherwise it builds a WebModule field by field in write's order.
     */
    public static WebModule read(Parcel parcel, IdentityCollection identityCollection) {
        int identity = parcel.readInt();
        if (identityCollection.containsKey(identity)) {
            // A still-reserved key points at an object under construction higher in the call
            // chain, and an exception is thrown instead of returning it.
            if (!identityCollection.isReserved(identity)) return (WebModule)identityCollection.get(identity);
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        }
        // Registering the blank instance before filling it lets nested reads that loop back to it
        // be detected.
        int reservation = identityCollection.reserve();
        WebModule webModule = new WebModule();
        identityCollection.put(reservation, webModule);
        webModule.setWebViewUrl(parcel.readString());
        webModule.setSsoTemplateString(parcel.readString());
        // webViewAllowBottomBar is a primitive boolean: one int, where only 1 gives true.
        webModule.setWebViewAllowBottomBar(parcel.readInt() == 1);
        // Nullable Boolean: -1 yields null, otherwise the next int decides, so the ints 1, 1 give
        // TRUE.
        webModule.setShowActivityDensity(parcel.readInt() < 0 ? null : Boolean.valueOf(parcel.readInt() == 1));
        webModule.setName(parcel.readString());
        webModule.setClubId(parcel.readInt() < 0 ? null : Integer.valueOf(parcel.readInt()));
        webModule.setHelpUrl(parcel.readString());
        webModule.setLoginSettings(LoginSettings$$Parcelable.read(parcel, identityCollection));
        webModule.setId(parcel.readInt() < 0 ? null : Long.valueOf(parcel.readLong()));
        webModule.setModulePartOfApp(parcel.readInt() == 1);
        String type = parcel.readString();
        // An unknown name makes ModuleType.valueOf throw IllegalArgumentException.
        webModule.setType(type == null ? null : Module.ModuleType.valueOf(type));
        webModule.setHidePriceIfZero(parcel.readInt() >= 0 ? Boolean.valueOf(parcel.readInt() == 1) : null);
        webModule.setParam1(parcel.readString());
        webModule.setIdentityProviderId(parcel.readInt());
        // Binds the completed object to its stream key for later lookups of the same key.
        identityCollection.put(identity, webModule);
        return webModule;
    }

    public static void write(WebModule webModule, Parcel parcel, int flags, IdentityCollection identityCollection) {
        // An instance already written with this collection is emitted only as its key.
        int key = identityCollection.getKey(webModule);
        if (key != -1) {
            parcel.writeInt(key);
            return;
        }
        key = identityCollection.put(webModule);
        parcel.writeInt(key);
        parcel.writeString(webModule.getWebViewUrl());
        parcel.writeString(webModule.getSsoTemplateString());
        int allowBottomBar = webModule.isWebViewAllowBottomBar() ? 1 : 0;
        parcel.writeInt(allowBottomBar);
        Boolean showActivityDensity = webModule.getShowActivityDensity();
        // The flag is set true only when getHidePriceIfZero is TRUE, so a FALSE value writes 0
        // after the marker.
        boolean hidePriceIfZero = false;
        if (showActivityDensity == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeInt(webModule.getShowActivityDensity() != false ? 1 : 0);
        }
        parcel.writeString(webModule.getName());
        if (webModule.getClubId() == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeInt(webModule.getClubId());
        }
        parcel.writeString(webModule.getHelpUrl());
        // The shared collection lets a LoginSettings reused across objects be written once.
        LoginSettings$$Parcelable.write(webModule.getLoginSettings(), parcel, flags, identityCollection);
        // id is written as a marker of -1 when null, otherwise 1 followed by the long, matching
        // read's check for a negative marker.
        if (webModule.getId() == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(webModule.getId());
        }
        int modulePartOfApp = webModule.isModulePartOfApp() ? 1 : 0;
        parcel.writeInt(modulePartOfApp);
        Module.ModuleType type = webModule.getType();
        parcel.writeString(type == null ? null : type.name());
        if (webModule.getHidePriceIfZero() == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            if (webModule.getHidePriceIfZero().booleanValue()) {
                hidePriceIfZero = true;
            }
            parcel.writeInt(hidePriceIfZero ? 1 : 0);
        }
        parcel.writeString(webModule.getParam1());
        // Primitive int with no null marker, the last field read consumes.
        parcel.writeInt(webModule.getIdentityProviderId());
    }

}
