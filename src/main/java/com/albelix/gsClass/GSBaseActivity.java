package com.albelix.gsClass;

import android.widget.Toast;

import com.albelix.gsClass.api.GSBaseRequest;
import com.albelix.gsClass.api.LogGsLoginApi;
import com.albelix.gsClass.modal.GSScheduleItem;
import com.albelix.modal.AppUser;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.DateUtils;
import com.albelix.utils.EventSourceType;
import com.albelix.utils.KinesisEventLog;

import java.util.Date;

/**
 * Base of the GS screens: the member logged in to the module's GS provider, the event logger
 * with that member and the details of a class or activity, and the events of share and calendar.
 */
public class GSBaseActivity extends BaseActivity {

    /** The GS member stored for this module's identity provider; null when nobody is logged in. */
    public AppUser getGSUser() {
        if (getModule() == null || getModule().getProviderIdAsString() == null) {
            return null;
        }
        return AppUser.getUserByProviderId(getModule().getProviderIdAsString());
    }

    public boolean hasGSCredential() {
        return getGSUser() != null;
    }

    /** The screen's logger, with the provider and the member (when one is logged in). */
    @Override
    public KinesisEventLog getEventLogger() {
        KinesisEventLog eventLog = super.getEventLogger();
        if (getModule() != null) {
            eventLog.addHeaderParam("externalIdentityProvider", getModule().getProviderIdAsString());
        }
        AppUser user = getGSUser();
        if (user != null) {
            eventLog.addHeaderParam("externalIdentityId", user.getMemberId());
            eventLog.addHeaderParam("memberId", user.getMemberId());
        }
        return eventLog;
    }

    /** The screen's logger with the call's url, duration, auth type, token expiry and parameters. */
    public KinesisEventLog getEventLoggerForRequest(GSBaseRequest request) {
        KinesisEventLog eventLog = getEventLogger();
        if (request != null) {
            eventLog.addApiParam("url", request.getUrl());
            eventLog.addApiParam("duration", request.getExecutionTime());
            eventLog.addHeaderParam("authType", request.authType);
            if (request.tokenExpireTime != null) {
                eventLog.addHeaderParam("tokenExpiry", DateUtils.getISO8601StringFromDate(new Date(request.tokenExpireTime * 1000)));
            }
            if (request.getRequestMethod() == com.android.volley.Request.Method.POST) {
                eventLog.addApiParam("body", request.postParams);
                eventLog.addApiParam("params", null);
            } else {
                eventLog.addApiParam("body", null);
                eventLog.addApiParam("params", request.postParams);
            }
            eventLog.addApiParam("apiVer", request.apiVer);
        }
        return eventLog;
    }

    /** Adds the class or activity and the member's booking of it to the event's body. */
    public void addDetail(GSScheduleItem item, KinesisEventLog event) {
        event.addBodyParam("ActivityID", item.getActivityId() != null ? item.getActivityId() : item.getId());
        event.addBodyParam("ActivityName", item.getTitle());
        event.addBodyParam("ClubID", item.getSite() != null ? item.getSite().getId() : null);
        event.addBodyParam("ClubName", item.getSite() != null ? item.getSite().getName() : null);
        if (item.getSlot() != null) {
            event.addBodyParam("StartTimeUTC", DateUtils.getISO8601StringFromDate(new Date(item.getSlot().getStartTime() * 1000)));
            event.addBodyParam("Price", item.getSlot().getPrice());
        }
        event.addBodyParam("Capacity", item.slotsTotal);
        event.addBodyParam("NumberOfBookings", item.slotsTotal - item.slotsAvailable);
        event.addBodyParam("NumberOnWaitingList", item.waitListCount);
        event.addBodyParam("WaitingListEnabled", item.waitListCount >= 0);
        event.addBodyParam("UserBookingStatus", item.getBookingStatus() != null ? item.getBookingStatus().toString() : null);
        event.addBodyParam("UserBookingId", item.getMyBookingId());
    }

    public void showDialog(int titleRes, int messageRes) {
        showDialog(getString(titleRes), getString(messageRes));
    }

    public void showErrorToast(int messageRes) {
        Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show();
    }

    /** Tells the app backend that the member logged in to the GS provider (AppLogin/log). */
    public void logSyncUser(AppUser user, Integer providerId, EventSourceType sourceType) {
        LogGsLoginApi request = new LogGsLoginApi(null);
        if (user != null) {
            request.addParam("externalId", user.getMemberId());
            request.addParam("username", user.getUserName());
        }
        if (providerId != null && providerId > 0) {
            request.addParam("providerId", providerId);
        }
        request.addParam("sourceType", sourceType.getValue());
        request.fire();
    }

    public void sendSuccessShareEvent(GSScheduleItem item) {
        sendItemEvent(KinesisEventLog.ServerLogEventType.MF_SCHEDULE_SESSION_SHARE_SUCCESS, item);
    }

    public void sendSuccessCalenderEvent(GSScheduleItem item) {
        sendItemEvent(KinesisEventLog.ServerLogEventType.MF_SCHEDULE_ADD_TO_CALENDAR_SUCCESS, item);
    }

    public void sendFailureCalenderEvent(GSScheduleItem item) {
        sendItemEvent(KinesisEventLog.ServerLogEventType.MF_SCHEDULE_ADD_TO_CALENDAR_FAILURE, item);
    }

    private void sendItemEvent(KinesisEventLog.ServerLogEventType type, GSScheduleItem item) {
        KinesisEventLog event = getEventLogger();
        event.addHeaderParam("eventType", type.getValue());
        if (item != null) {
            event.addHeaderParam("sourceId", item.getId());
            addDetail(item, event);
        } else {
            event.addHeaderParam("sourceId", null);
        }
        event.save();
        event.submit();
    }
}
