package com.albelix.esWeb;

/**
 * The stored sign-in of an ES web account: the user name and the Base64 of the password.
 */
public class ESCredentials {

    private final String username;
    private final String password;

    /**
     * Both values are kept exactly as passed; nothing here encodes the password.
     */
    public ESCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
