/*
 * Carries a LoginViewButton through an Android Parcel. writeToParcel and createFromParcel each
 * start a fresh IdentityCollection and call the static write or read, which can also be called
 * with a shared collection. Every button is prefixed by an integer identity, so a button met twice
 * in one pass is written once and read back as one shared object.
 */
package com.albelix.login;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcelable wrapper for LoginViewButton; write and read walk the fields in the same order:
 * label, url.
 */
public class LoginViewButton$$Parcelable
    implements Parcelable, ParcelWrapper<LoginViewButton>
{

    private LoginViewButton loginViewButton;
    public final static Creator<LoginViewButton$$Parcelable> CREATOR = new Creator<LoginViewButton$$Parcelable>() {


        @Override
        public LoginViewButton$$Parcelable createFromParcel(Parcel parcel) {
            return new LoginViewButton$$Parcelable(LoginViewButton$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public LoginViewButton$$Parcelable[] newArray(int size) {
            return new LoginViewButton$$Parcelable[size] ;
        }

    }
    ;

    public LoginViewButton$$Parcelable(LoginViewButton loginViewButton) {
        this.loginViewButton = loginViewButton;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A new collection per call means identities are only shared within this one write.
        write(loginViewButton, parcel, flags, new IdentityCollection());
    }

    public static void write(LoginViewButton loginViewButton, Parcel parcel, int flags, IdentityCollection identitycollection) {
        // A null button or one already written in this pass is written as its identity only.
        int identity = identitycollection.getKey(loginViewButton);
        if (identity != -1) {
            parcel.writeInt(identity);
            return ;
        }
        // put registers the button and returns the identity that read later maps back to the
        // object it builds.
        parcel.writeInt(identitycollection.put(loginViewButton));
        parcel.writeString(loginViewButton.label);
        parcel.writeString(loginViewButton.url);
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public LoginViewButton getParcel() {
        return loginViewButton;
    }

    public static LoginViewButton read(Parcel parcel, IdentityCollection identitycollection) {
        int identity = parcel.readInt();
        // A known identity that is still only reserved cannot be resolved to a finished button, so
        // reading stops with an exception. Otherwise the stored button is returned as the shared
        // instance.
        if (identitycollection.containsKey(identity)) {
            if (identitycollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((LoginViewButton) identitycollection.get(identity));
        }
        // A slot is reserved and holds the empty button before its fields are read.
        int totalIndex = identitycollection.reserve();
        LoginViewButton loginViewButton = new LoginViewButton();
        identitycollection.put(totalIndex, loginViewButton);
        loginViewButton.label = parcel.readString();
        loginViewButton.url = parcel.readString();
        // Storing the button under the identity read from the parcel lets a later occurrence of
        // that identity return this same button.
        identitycollection.put(identity, loginViewButton);
        return loginViewButton;
    }

}
