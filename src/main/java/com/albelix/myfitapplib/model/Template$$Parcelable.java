/*
 * Carries a Template through a Parcel, so it can travel in intent extras or saved state. The
 * static write puts the object's key from the IdentityCollection first, then its name and type
 * strings. The static read takes that key and returns an object already built in the same pass;
 * otherwise it builds a new Template from the next two strings. CREATOR and writeToParcel each
 * start a pass with a new collection, and getParcel returns the wrapped Template.
 */
package com.albelix.myfitapplib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcelable wrapper for Template in the form of the module wrappers; write and read walk the
 * fields in the same order: name, type.
 */
public class Template$$Parcelable
    implements Parcelable, ParcelWrapper<Template>
{

    private Template template;
    public final static Creator<Template$$Parcelable> CREATOR = new Creator<Template$$Parcelable>() {


        @Override
        public Template$$Parcelable createFromParcel(Parcel parcel) {
            return new Template$$Parcelable(Template$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public Template$$Parcelable[] newArray(int size) {
            return new Template$$Parcelable[size] ;
        }

    }
    ;

    public Template$$Parcelable(Template template) {
        this.template = template;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(template, parcel, flags, new IdentityCollection());
    }

    /**
     * The fields must go out in exactly the order read takes them back; swapping name and type on
     * one side only would give every parcelled Template the other field's value.
     */
    public static void write(Template template, Parcel parcel, int flags, IdentityCollection identitycollection) {
        // A null template or one already written in this pass is written as its identity only.
        int identity = identitycollection.getKey(template);
        if (identity != -1) {
            parcel.writeInt(identity);
            return ;
        }
        parcel.writeInt(identitycollection.put(template));
        parcel.writeString(template.name);
        parcel.writeString(template.type);
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public Template getParcel() {
        return template;
    }

    /**
     * Example: a template named "Share" of type "1" comes back as its key, then "Share" into name,
     * then "1" into type.
     */
    public static Template read(Parcel parcel, IdentityCollection identitycollection) {
        int identity = parcel.readInt();
        if (identitycollection.containsKey(identity)) {
            if (identitycollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((Template) identitycollection.get(identity));
        }
        // The new object is stored under the next read index before its fields are read, and under
        // the key from the parcel afterwards, so a later reference to that key in the same pass
        // returns this same object.
        int totalIndex = identitycollection.reserve();
        Template template = new Template();
        identitycollection.put(totalIndex, template);
        template.name = parcel.readString();
        template.type = parcel.readString();
        identitycollection.put(identity, template);
        return template;
    }

}
