package com.albelix.eventTypeList;

import android.content.Intent;

import com.albelix.aws.SLApiClient;
import com.albelix.mfClass.MFBaseActivity;
import com.albelix.rpc.MFResponseError;
import com.albelix.splash.ModuleLoaderActivity;
import com.albelix.utils.KinesisEventLog;

/**
 * Base of the event type screens: the event type's details for their usage events, and the
 * app's own links found in their pages, which open through ModuleLoaderActivity.
 */
public class EventTypeBaseActivity extends MFBaseActivity {

    /** Adds the event type's details to a usage event, and the call's duration or error when given. */
    public void addDetail(Event event, KinesisEventLog eventLog, SLApiClient request, MFResponseError error) {
        // These three details are always added; duration and error are only added when request or
        // error is not null.
        eventLog.addBodyParam("EventTypeId", event.getId());
        eventLog.addBodyParam("EventTypeName", event.getName());
        eventLog.addBodyParam("EventSource", event.getEventSource());
        if (request != null) {
            eventLog.addApiParam("duration", request.getExecutionTime());
        }
        if (error != null) {
            eventLog.setApiError(error);
        }
    }

    /** Opens the module an app link points at. */
    public void openDeepLink(String url) {
        // The link goes to ModuleLoaderActivity as an extra under DEEP_LINK_PARCEL_KEY, which
        // decides which module to open.
        Intent intent = new Intent(this, ModuleLoaderActivity.class);
        intent.putExtra(ModuleLoaderActivity.DEEP_LINK_PARCEL_KEY, url);
        startActivity(intent);
    }
}
