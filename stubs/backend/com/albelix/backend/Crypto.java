package com.albelix.backend;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in's crypto, shared by its systems: HMAC-SHA256, Base64url, random opaque tokens and
 * JWTs (HS256) signed with a secret made when the class loads.
 */
final class Crypto {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] SECRET = randomBytes(32);

    private Crypto() {
    }

    static byte[] hmac(String key, String data) {
        return hmac(key.getBytes(StandardCharsets.UTF_8), data);
    }

    static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String base64Url(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** A random opaque token of length bytes, Base64url. */
    static String randomToken(int length) {
        return base64Url(randomBytes(length));
    }

    /** A random text of length characters from alphabet. */
    static String randomText(String alphabet, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return text.toString();
    }

    /** header.payload.signature, Base64url without padding, HS256 with the server secret. */
    static String jwt(JSONObject payload) {
        String head = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64Url(payload.toString().getBytes(StandardCharsets.UTF_8));
        return head + "." + base64Url(hmac(SECRET, head));
    }

    /** The payload of a JWT this server signed and whose exp (seconds) is still ahead; else null. */
    static JSONObject verifyJwt(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(
                base64Url(hmac(SECRET, parts[0] + "." + parts[1])).getBytes(StandardCharsets.UTF_8),
                parts[2].getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        try {
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return payload.optLong("exp") > nowSeconds() ? payload : null;
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
