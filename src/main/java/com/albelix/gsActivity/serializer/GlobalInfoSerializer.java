package com.albelix.gsActivity.serializer;

import com.albelix.myfitapplib.model.gs.GSGlobalInfo;

/**
 * The answer of the global-info call: the booking system's settings.
 */
public class GlobalInfoSerializer {

    public GSGlobalInfo globalInfo;

    public GlobalInfoSerializer(GSGlobalInfo globalInfo) {
        this.globalInfo = globalInfo;
    }
}
