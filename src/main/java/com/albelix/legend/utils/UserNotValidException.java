package com.albelix.legend.utils;

/**
 * No Legend user that can be used: none is stored, or the stored one has no password to log in with again.
 */
public class UserNotValidException extends Exception {

    /**
     * A checked exception, so each caller must catch it or declare it.
     */
    public UserNotValidException(String message) {
        super(message);
    }
}
