package com.albelix.myfitapplib;

/**
 * Thrown by SSOActivityWebView when the stored token of the page's identity provider has to be
 * refreshed before the page can load.
 */
public class SSOExpiredTokenException extends Exception {

    /**
     * This exception is checked, so every caller of a throwing method must catch it.
     */
    public SSOExpiredTokenException(String message) {
        super(message);
    }
}
