/*
 * Moves LoginSettings through Android parcels for Parceler: write puts the identity key, the title
 * and the button list, and read rebuilds them in that order. Buttons are handed to
 * LoginViewButton$$Parcelable with the same IdentityCollection, so a button referenced twice in
 * one pass is written once and read back as one object.
 */
package com.albelix.module;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelix.login.LoginViewButton;
import com.albelix.login.LoginViewButton$$Parcelable;

import java.util.ArrayList;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcelable wrapper for LoginSettings; write and read walk the fields in the same order:
 * loginViewTitle, buttons.
 */
public class LoginSettings$$Parcelable
    implements Parcelable, ParcelWrapper<LoginSettings>
{

    private LoginSettings loginSettings;
    public final static Creator<LoginSettings$$Parcelable> CREATOR = new Creator<LoginSettings$$Parcelable>() {


        @Override
        public LoginSettings$$Parcelable createFromParcel(Parcel parcel) {
            return new LoginSettings$$Parcelable(LoginSettings$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public LoginSettings$$Parcelable[] newArray(int size) {
            return new LoginSettings$$Parcelable[size] ;
        }

    }
    ;

    public LoginSettings$$Parcelable(LoginSettings loginSettings) {
        this.loginSettings = loginSettings;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A top-level write starts a fresh identity collection; nested writes from
        // InfoModule$$Parcelable pass in the caller's instead.
        write(loginSettings, parcel, flags, new IdentityCollection());
    }

    public static void write(LoginSettings loginSettings, Parcel parcel, int flags, IdentityCollection identitycollection) {
        // Null settings (a module without "loginSettings") or settings already written in this
        // pass are written as their identity only.
        int identity = identitycollection.getKey(loginSettings);
        if (identity != -1) {
            parcel.writeInt(identity);
            return ;
        }
        // put assigns the next key, which read takes as the identity before any field.
        parcel.writeInt(identitycollection.put(loginSettings));
        parcel.writeString(loginSettings.loginViewTitle);
        // The list size doubles as the null marker: -1 for a null list.
        if (loginSettings.buttons == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(loginSettings.buttons.size());
            for (LoginViewButton button : loginSettings.buttons) {
                // Each button is written with the shared collection, so a button repeated in the
                // list is written the second time as its key alone.
                LoginViewButton$$Parcelable.write(button, parcel, flags, identitycollection);
            }
        }
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public LoginSettings getParcel() {
        return loginSettings;
    }

    public static LoginSettings read(Parcel parcel, IdentityCollection identitycollection) {
        int identity = parcel.readInt();
        if (identitycollection.containsKey(identity)) {
            // A reserved key belongs to a LoginSettings still being read; reaching it again throws
            // rather than returning it half-built.
            if (identitycollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((LoginSettings) identitycollection.get(identity));
        }
        // The slot is reserved and filled before the buttons are read; the parcel key is
        // registered only once all fields are set.
        int totalIndex = identitycollection.reserve();
        LoginSettings loginSettings = new LoginSettings();
        identitycollection.put(totalIndex, loginSettings);
        loginSettings.loginViewTitle = parcel.readString();
        int size = parcel.readInt();
        ArrayList<LoginViewButton> buttons;
        // Any negative size gives back null, and 0 gives an empty list, so the two stay distinct.
        if (size < 0) {
            buttons = null;
        } else {
            buttons = new ArrayList<LoginViewButton>(size);
            for (int i = 0; i < size; i++) {
                buttons.add(LoginViewButton$$Parcelable.read(parcel, identitycollection));
            }
        }
        loginSettings.buttons = buttons;
        identitycollection.put(identity, loginSettings);
        return loginSettings;
    }

}
