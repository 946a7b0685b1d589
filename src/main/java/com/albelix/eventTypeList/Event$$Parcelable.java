/*
 * Writes an Event into a Parcel field by field and rebuilds it in the same order. Parceler's
 * IdentityCollection makes an Event met twice in one parcel be written once and read back as the
 * same object. The CREATOR and writeToParcel each start a fresh IdentityCollection, while the
 * public static write and read let a caller pass a shared one.
 */
package com.albelix.eventTypeList;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel wrapper of Event, in the form of the other wrappers: id, name, image, shortDescription,
 * longDescription, cssUrl, eventSource, showFavourite, eventTypeUrl, eventBaseUrl, defaultCssUrl.
 */
public class Event$$Parcelable
    implements Parcelable, ParcelWrapper<Event>
{

    private Event event;
    public final static Creator<Event$$Parcelable> CREATOR = new Creator<Event$$Parcelable>() {

        @Override
        public Event$$Parcelable createFromParcel(Parcel parcel) {
            // A fresh collection for each top-level read, since keys only have meaning within one
            // parcel.
            return new Event$$Parcelable(Event$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public Event$$Parcelable[] newArray(int size) {
            return new Event$$Parcelable[size] ;
        }

    }
    ;

    public Event$$Parcelable(Event event) {
        this.event = event;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(event, parcel, flags, new IdentityCollection());
    }

    public static void write(Event event, Parcel parcel, int flags, IdentityCollection identitycollection) {
        // -1 means this Event has not been written yet; otherwise only its key is written, as a
        // back-reference that read resolves from its collection.
        int identity = identitycollection.getKey(event);
        if (identity != -1) {
            parcel.writeInt(identity);
            return ;
        }
        // The key goes first so read can tell a back-reference from a full Event before touching
        // any field.
        parcel.writeInt(identitycollection.put(event));
        parcel.writeString(event.id);
        parcel.writeString(event.name);
        parcel.writeString(event.image);
        parcel.writeString(event.shortDescription);
        parcel.writeString(event.longDescription);
        parcel.writeString(event.cssUrl);
        parcel.writeString(event.eventSource);
        // The boolean is written as 1 or 0; read treats only 1 as true.
        parcel.writeInt(event.showFavourite ? 1 : 0);
        parcel.writeString(event.eventTypeUrl);
        parcel.writeString(event.eventBaseUrl);
        // The order of these writes must match the reads below exactly, field for field.
        parcel.writeString(event.defaultCssUrl);
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public Event getParcel() {
        return event;
    }

    public static Event read(Parcel parcel, IdentityCollection identitycollection) {
        int identity = parcel.readInt();
        // A known key is a back-reference; if that key is still only reserved, the Event it points
        // to is still being built, and the read stops with ParcelerRuntimeException.
        if (identitycollection.containsKey(identity)) {
            if (identitycollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((Event) identitycollection.get(identity));
        }
        // The new Event is stored under a reserved index before its fields are read, and under the
        // written key at the end, so later back-references to that key find it.
        int totalIndex = identitycollection.reserve();
        Event event = new Event();
        identitycollection.put(totalIndex, event);
        event.id = parcel.readString();
        event.name = parcel.readString();
        event.image = parcel.readString();
        event.shortDescription = parcel.readString();
        event.longDescription = parcel.readString();
        event.cssUrl = parcel.readString();
        event.eventSource = parcel.readString();
        event.showFavourite = (parcel.readInt() == 1);
        event.eventTypeUrl = parcel.readString();
        event.eventBaseUrl = parcel.readString();
        event.defaultCssUrl = parcel.readString();
        identitycollection.put(identity, event);
        return event;
    }

}
