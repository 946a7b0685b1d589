/*
 * Carries an EventSourceType through an Android Parcel as its constant name. writeToParcel writes
 * the name, or null for no value. CREATOR's createFromParcel rebuilds the wrapper by reading that
 * one string back through read(), so the write and the read must agree on this single string
 * field.
 */
package com.albelix.utils;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

/**
 * Parcel wrapper of EventSourceType (NotificationManager hands a beacon notification's source type
 * to the screen it opens): the constant's name, or null.
 */
public class EventSourceType$$Parcelable
    implements Parcelable, ParcelWrapper<EventSourceType>
{

    private EventSourceType eventSourceType$$0;
    /**
     * Android looks up this field to rebuild wrappers from a parcel, so it must stay public,
     * static and named CREATOR.
     */
    public final static Creator<EventSourceType$$Parcelable> CREATOR = new Creator<EventSourceType$$Parcelable>() {

        @Override
        public EventSourceType$$Parcelable createFromParcel(Parcel parcel$$2) {
            return new EventSourceType$$Parcelable(read(parcel$$2));
        }

        @Override
        public EventSourceType$$Parcelable[] newArray(int size) {
            return new EventSourceType$$Parcelable[size] ;
        }

    }
    ;

    public EventSourceType$$Parcelable(EventSourceType eventSourceType$$2) {
        eventSourceType$$0 = eventSourceType$$2;
    }

    @Override
    public void writeToParcel(Parcel parcel$$0, int flags) {
        parcel$$0 .writeString(((eventSourceType$$0 == null)?null:eventSourceType$$0 .name()));
    }

    @Override
    public int describeContents() {
        return  0;
    }

    @Override
    public EventSourceType getParcel() {
        return eventSourceType$$0;
    }

    private static EventSourceType read(Parcel parcel$$3) {
        String name$$0 = parcel$$3 .readString();
        // A string that names no constant of EventSourceType makes Enum.valueOf throw
        // IllegalArgumentException.
        return ((name$$0 == null)?null:Enum.valueOf(EventSourceType.class, name$$0));
    }

}
