package com.albelix.utils;

/**
 * What made an event happen: the user, a push message or a beacon.
 */
public enum EventSourceType {
    /**
     * These numbers, not the ordinals, are sent to the event log as sourceType.
     */
    NATURAL(1),
    PUSH_MESSAGE(3),
    BEACON(4);

    public static final String PARCEL_KEY = "EventSourceType_PARCEL_KEY";

    private final int value;

    EventSourceType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
