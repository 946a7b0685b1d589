package com.albelix.gsClass.modal;

import com.albelix.config.Config;

import org.json.JSONObject;

/**
 * What the club's GS API accepts, from the "gsApiCapabilities" object of the server config.
 */
public class GSApiCapabilities {

    private static GSApiCapabilities instance;

    public static synchronized GSApiCapabilities getInstance() {
        if (instance == null) {
            instance = new GSApiCapabilities();
        }
        return instance;
    }

    /**
     * Reads the server config on every call, so a newer config takes effect on the same instance.
     * A missing object, a missing key, or a value JSONObject cannot read as a boolean all give
     * false.
     */
    private boolean capability(String name) {
        JSONObject capabilities = Config.getInstance().getServerConfig().optJSONObject("gsApiCapabilities");
        return capabilities != null && capabilities.optBoolean(name, false);
    }

    public boolean isAcceptsAuthViaHeader() {
        return capability("acceptsAuthViaHeader");
    }

    public boolean isAcceptsJWTToken() {
        return capability("acceptsJWTToken");
    }

    /** Whether a class booking can take guests (party add-ons); it is then posted as items. */
    public boolean isSupportPartyBooking() {
        return capability("supportsPartyBooking");
    }

    /** Whether one session can be asked for by its id (else the module's whole list is). */
    public boolean isSupportsSingleClassInfo() {
        return capability("supportsSingleClassInfo");
    }

    public boolean isEnabledLoyalty() {
        return capability("loyaltyEnabled");
    }

    public boolean isEnabledCashLess() {
        return capability("cashlessEnabled");
    }
}
