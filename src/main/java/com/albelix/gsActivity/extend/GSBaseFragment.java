package com.albelix.gsActivity.extend;

import com.albelix.gsClass.GSBaseActivity;
import com.albelix.gsClass.api.GSBaseRequest;
import com.albelix.utils.KinesisEventLog;

/**
 * Base of the GS activity tabs: logs like their host screen (a GSBaseActivity, the tab screen).
 */
public class GSBaseFragment extends BaseFragment {

    /** The host's logger with the call's url, duration, auth type and parameters. */
    public KinesisEventLog getEventLoggerForRequest(GSBaseRequest request) {
        return ((GSBaseActivity) getActivity()).getEventLoggerForRequest(request);
    }
}
