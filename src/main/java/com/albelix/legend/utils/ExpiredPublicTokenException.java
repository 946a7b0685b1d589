package com.albelix.legend.utils;

/**
 * The stored public token of a Legend provider is missing or past its expiry: a new one is to be fetched.
 */
public class ExpiredPublicTokenException extends Exception {

    /**
     * A checked exception, so each caller must catch it or declare it.
     */
    public ExpiredPublicTokenException(String message) {
        super(message);
    }
}
