package com.albelix.mfClass.model;

/**
 * The state of an event itself ("status.id" of an event document): NONE while it runs as
 * planned, CANCELLED or CHANGED when the club called it off or moved it.
 */
public enum MFEventStatusType {
    /**
     * getFromString matches on these names, so renaming a constant changes which status texts are
     * recognised.
     */
    NONE, CANCELLED, CHANGED;

    /** The constant of that name (any case); NONE for null or any other text. */
    public static MFEventStatusType getFromString(String name) {
        for (MFEventStatusType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return NONE;
    }
}
