package com.albelix.views;

/**
 * Stands where the app derives its own hidden signing key: it decodes nothing and hands back
 * what it is given.
 */
public class TriangleView {

    /**
     * Returns the argument unchanged; null comes back as null.
     */
    public String animateWithDuration(String value) {
        return value;
    }
}
