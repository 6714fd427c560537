/*
 * Builds the FaceID signature, with a fresh random d on every call, so two signs for the same
 * times differ. For key-1, start 1700000000 and finish 1700000360, raw is
 * a=key-1&b=1700000360&c=1700000000&d=<random>. The 20-byte HMAC-SHA1 of raw comes first, raw
 * follows, and the whole is Base64 with no line breaks.
 */
package com.dorrobex.faceid.zhaofei;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The FaceID signature: raw = a=apiKey&b=finishTime&c=startTime&d=random, and the sign is the
 * Base64 of HMAC-SHA1(secret, raw) followed by raw itself.
 */
public class GenerateSign {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String appSign(String apiKey, String secret, long startTime, long finishTime) {
        try {
            // nextInt with this bound yields 0 to 2147483646, so d is never negative.
            int rdm = RANDOM.nextInt(Integer.MAX_VALUE);
            String raw = "a=" + apiKey + "&b=" + finishTime + "&c=" + startTime + "&d=" + rdm;
            byte[] rawBytes = raw.getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] hmac = mac.doFinal(rawBytes);
            byte[] signBytes = new byte[hmac.length + rawBytes.length];
            System.arraycopy(hmac, 0, signBytes, 0, hmac.length);
            System.arraycopy(rawBytes, 0, signBytes, hmac.length, rawBytes.length);
            return Base64.encodeToString(signBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
