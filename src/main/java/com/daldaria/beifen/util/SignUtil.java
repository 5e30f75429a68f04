package com.daldaria.beifen.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Request tokens: an MD5 over the timestamp, a fixed app salt and the user id. The backend
 * computes the same value to check each request. Plain Java, so the backend stand-in uses it too.
 */
public class SignUtil {
    private static final String SALT = "daldaria.beifen#calc";

    public static String sign(String timestamp, String userId) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((timestamp + SALT + userId).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The backend hands out upload tokens reversed; reversing them again gives the token the
     * upload client sends (access key : sign : policy). Applying it twice gives the input back.
     */
    public static String encode(String token) {
        return new StringBuilder(token).reverse().toString();
    }
}
