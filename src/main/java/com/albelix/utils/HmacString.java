/*
 * Signs a text with HMAC-SHA256 under a key, both taken as UTF-8 bytes, and returns the digest as
 * one line of Base64 with no newlines.
 */
package com.albelix.utils;

import android.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * RFC 2104 HMAC (SHA-256) of a text, Base64 encoded.
 */
public class HmacString {

    private static final String HMAC_SHA256 = "HmacSHA256";

    public static String calculateRFC2104HMAC(String data, String key) throws Exception {
        Mac mac = Mac.getInstance(HMAC_SHA256);
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), HMAC_SHA256));
        return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
