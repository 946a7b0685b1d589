package com.albelix.legend.utils;

/**
 * The stored Legend user's token is missing or past its expiry: the user is to be logged in again with the stored credentials.
 */
public class ExpiredUserTokenException extends Exception {

    /**
     * A checked exception, so each caller must catch it or declare it.
     */
    public ExpiredUserTokenException(String message) {
        super(message);
    }
}
