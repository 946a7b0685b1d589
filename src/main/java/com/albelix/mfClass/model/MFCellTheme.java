package com.albelix.mfClass.model;

import org.parceler.Parcel;

/**
 * The look of an event's list row. Event documents carry none, so an item's theme stays unset;
 * it travels with the item between screens.
 */
@Parcel
public class MFCellTheme {

    /**
     * Reading a theme back from a parcel calls this constructor.
     */
    public MFCellTheme() {
    }
}
