/*
 * Builds one ServerLogRequest per event and fires it. The public overloads turn a SourceInfo or an
 * EventSourceType into the integer source type, then the private logEvent adds each parameter and
 * calls fire().
 */
package com.albelix.utils;

import com.albelix.module.Module;

/**
 * Sends the app's usage events to the server's event log (ServerLogRequest).
 */
public class LogManager {

    public static final String SOURCE_ID_PARCEL_KEY = "SOURCE_ID_PARCEL_KEY";
    public static final String META1_PARCEL_KEY = "META1_PARCEL_KEY";
    public static final String META2_PARCEL_KEY = "META2_PARCEL_KEY";

    public static void logEvent(SourceInfo sourceInfo, ServerLogRequest.EventType eventType, Module module) {
        if (sourceInfo == null) {
            // A missing SourceInfo counts as a natural event: source type 1 (NATURAL) with no
            // source id.
            sourceInfo = new SourceInfo(EventSourceType.NATURAL.getValue(), null);
        }
        logEvent(eventType, module, null, sourceInfo.getSourceType(), sourceInfo.getSourceId(),
                sourceInfo.getMeta1(), sourceInfo.getMeta2());
    }

    public static void logEvent(ServerLogRequest.EventType eventType, Module module, String objectId,
                                EventSourceType sourceType, String sourceId, String meta1, String meta2) {
        // sourceType must not be null; its integer value is what gets sent, e.g. BEACON as 4.
        logEvent(eventType, module, objectId, sourceType.getValue(), sourceId, meta1, meta2);
    }

    private static void logEvent(ServerLogRequest.EventType eventType, Module module, String objectId,
                                 Integer sourceType, String sourceId, String meta1, String meta2) {
        ServerLogRequest request = new ServerLogRequest(null);
        request.addParam("eventType", eventType.getValue());
        // moduleId is added only when a module is given, while the other keys are added whatever
        // their value.
        if (module != null) {
            request.addParam("moduleId", module.getId());
        }
        request.addParam("objectId", objectId);
        request.addParam("sourceType", sourceType);
        request.addParam("sourceId", sourceId);
        request.addParam("meta1", meta1);
        request.addParam("meta2", meta2);
        request.fire();
    }
}
