/*
 * Signs outgoing API requests with HMAC-SHA1. The signed text is the method, the body's MD5 hex,
 * the content type, the date header and the full URL, one per line. The key joins the app secret
 * from UninstallUtility with a built-in secret. The shared static Mac is rebuilt for each call
 * under the class lock, so concurrent callers do not share a half-built key.
 */
package com.velvirio.uninstall.utils;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HashUtilNew {


    private static final String POST_DATA = "POST";

    private static final String CONTENT_TYPE = "application/json";
    private static SecretKeySpec signingKey;

    private static Mac mMac;

    public synchronized static String generateHash(String params, String currentDate, String urls,
                                                   Context context) {
        // Example: a body whose digest is 16 bytes becomes 32 lowercase hex characters in the
        // second line of the signed text.
        String contentMD5 = getMd5(params);
        String dataToSign = POST_DATA + "\n" + contentMD5 + "\n" + CONTENT_TYPE +

                "\n" + currentDate + "\n" + urls;
        String SYS_SECRET = "YOUR_SYS_SECRET";
        String CONSUMER_SECRET = UninstallUtility.getAppSecret(context);

        try {


            setKey(CONSUMER_SECRET + SYS_SECRET);
            byte[] signBytes = mMac.doFinal(dataToSign.getBytes());
            return encodeBase64(signBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null when key setup or signing throws, and callers pass that value into the
        // Authorization header.
        return null;
    }

    private static synchronized String encodeBase64(byte[] s) {

        // NO_WRAP keeps the signature on one line so it fits in a single header value.
        return Base64.encodeToString(s, Base64.NO_WRAP);
    }

    private static synchronized void setKey(String secretKey)

            throws Exception {

        mMac = Mac.getInstance("HmacSHA1");

        byte[] keyBytes = secretKey.getBytes("UTF8");

        signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");

        mMac.init(signingKey);
    }

    /**
     * Hex-encodes the MD5 digest, left-padding each byte to two digits; for example 0x0A becomes
     * "0a". Returns an empty string if MD5 is unavailable.
     */
    public static String getMd5(String in) {

        try {
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(in.getBytes());
            byte[] messageDigest = digest.digest();
            int len = messageDigest.length;
            // Two hex characters per byte, so the capacity is the byte count doubled.
            StringBuffer sb = new StringBuffer(len << 1);
            for (int i = 0; i < len; i++) {
                String t = Integer.toHexString(messageDigest[i] & 0xff);
                while (t.length() < 2)
                    t = "0" + t;
                sb.append(t);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
