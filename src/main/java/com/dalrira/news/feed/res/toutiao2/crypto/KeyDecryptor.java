package com.dalrira.news.feed.res.toutiao2.crypto;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Decodes the key code that the key server sends: Base64 of the key's UTF-8 bytes, each XOR-ed
 * with the salt's bytes in turn.
 */
public class KeyDecryptor {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public String decrypt(String code, String salt) {
        byte[] bytes = Base64.decode(code, Base64.DEFAULT);
        byte[] saltBytes = salt == null ? new byte[0] : salt.getBytes(UTF_8);
        for (int i = 0; saltBytes.length > 0 && i < bytes.length; i++) {
            bytes[i] ^= saltBytes[i % saltBytes.length];
        }
        return new String(bytes, UTF_8);
    }
}
