/*
 * Sends one event log entry per instance to the gslog.php endpoint on the active host. The request
 * is built lazily on the first call to getRequest, fire, setType or setURL. It starts with app,
 * device, version, module and club params and an evtType of P. Later setters overwrite or add
 * params on that same request, and fire sends it with no response handler.
 */
package com.albelix.utils;

import com.albelix.config.Config;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.network.DeviceUuidFactory;

public class GSErrorLog {
    public enum GSActivityLogTypes {
        LIST_SUCCESS,
        LIST_ERROR,
        BOOK_SUCCESS,
        BOOK_ERROR,
        CANCEL_SUCCESS,
        CANCEL_ERROR,
        ACTIVITY_LIST_SUCCESS,
        ACTIVITY_LIST_ERROR,
        ACTIVITY_INFO_SUCCESS,
        ACTIVITY_INFO_ERROR,
        ACTIVITY_AVAILABILITY_SUCCESS,
        ACTIVITY_AVAILABILITY_ERROR,
        ACTIVITY_BOOK_SUCCESS,
        ACTIVITY_BOOK_ERROR,
        BOOKING_LIST_SUCCESS,
        BOOKING_LIST_ERROR,
        ACTIVITY_GLOBAL_INFO_SUCCESS,
        ACTIVITY_GLOBAL_INFO_ERROR,
        ACTIVITY_LOGIN_SUCCESS,
        ACTIVITY_LOGIN_ERROR,
        ACTIVITY_PRICE_SUCCESS,
        ACTIVITY_PRICE_ERROR,
        ACTIVITY_PAY_SUCCESS,
        ACTIVITY_PAY_ERROR,

    }

    private com.albelix.module.Module module;
    private  MFRequest request;
    public GSErrorLog(com.albelix.module.Module module){
        this.module = module;
    }

    public void fire(){
        getRequest().fire();
    }

    /**
     * Built once and reused, so calling fire twice sends the same params again.
     */
    public MFRequest getRequest(){
        if (request == null) {
            int clubId = Config.getInstance().getDefaultClubId();
            String baseUrl = Preferences.getActiveHost(App.instance());
            request = new MFRequest(baseUrl + "/events/gslog.php", null);
            request.addParam("appid", Config.getAppId());
            DeviceUuidFactory uuidFactory = new DeviceUuidFactory(App.instance());
            request.addParam("uid", uuidFactory.getDeviceUuid().toString());
            request.addParam("appver", App.instance().getVersionCode());
            request.addParam("mod", module.id);
            request.addParam("club",clubId);
            request.addParam("evtType","P");
        }
        return request;
    }
    public void setType(GSActivityLogTypes type){
        // Replaces the default P; for example, BOOK_ERROR sends evtType=BOOK_ERROR.
        getRequest().addParam("evtType",type.name());
    }
    public void setURL(String url){
        // A null or empty url is dropped by addParam, so rURL is then left out.
        getRequest().addParam("rURL",url);
    }


}
