package com.albelix.login;

import com.albelix.module.LoginSettings;

/**
 * What a login screen is built from: the module's login settings (title and extra buttons).
 */
public class LoginModal {

    /**
     * Null when the module has none; the screen then shows the default title and no extra buttons.
     */
    private LoginSettings loginSettings;

    public void setLoginSettings(LoginSettings loginSettings) {
        this.loginSettings = loginSettings;
    }

    public LoginSettings getLoginSettings() {
        return loginSettings;
    }
}
