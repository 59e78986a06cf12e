/*
 * Builds a signature from a timestamp, nonce and secret: the three strings are sorted, joined and
 * hashed with SHA-1 into lowercase hex.
 */
package com.dalrira.news.feed.res.pangolin.sign;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Signer {
    public static String sign(String timestamp, String nonce, String appsec) {
        List<String> params = new ArrayList<>(3);
        params.add(timestamp);
        params.add(nonce);
        params.add(appsec);
        // Sorting makes the result independent of argument order, since the strings are compared
        // lexicographically.
        Collections.sort(params);
        StringBuilder sb = new StringBuilder();
        for (String str : params) {
            sb.append(str);
        }
        String str = "";
        try {
            str = sha1(sb.toString());
        } catch (NoSuchAlgorithmException ignored) {
        }
        return str;
    }

    static String sha1(String toCheck) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        byte[] bytes = md.digest(toCheck.getBytes());
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits so dropping the first keeps a zero-padded pair,
            // e.g. byte -1 gives 511, "1ff", "ff", and byte 5 gives "105", "05".
            sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

}
