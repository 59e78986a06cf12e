/*
 * Hex MD5 helpers and an AES/CBC string cipher that uses Base64 text. md5 and hashRepeatedly both
 * go through md5Salted. aesCrypt takes both its key and its IV from one key string, so an MD5 hex
 * string is a fitting key.
 */
package com.dalrira.news.time.ntp;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    public static String md5(String notNullString) {
        return TextUtils.isEmpty(notNullString) ? "" : md5Salted(notNullString, "");
    }

    /**
     * Applies MD5 n+1 times, each round hashing the previous 32-character hex string, so n = 2
     * gives three rounds. Empty or null input yields an empty string.
     */
    public static String hashRepeatedly(String s, int n) {
        if (TextUtils.isEmpty(s)) return "";
        s = md5(s);
        for (int i = 0; i < n; ++i) {
            s = md5(s);
        }
        return s;
    }

    public static String md5Salted(String str, String salt) {
        if (TextUtils.isEmpty(str)) return "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The salt is appended, not prepended. With an empty salt this is a plain MD5 of the
            // string's default-charset bytes.
            str += salt;
            byte[] digest = md5.digest(str.getBytes());
            str = "";
            for (byte oneByte : digest) {
                // Masking with 0xff turns a signed byte into 0..255, and single-digit results are
                // zero-padded. Byte 0x0a becomes "0a", so the output is always 32 hex characters.
                String hex = Integer.toHexString(oneByte & 0xff);
                if (hex.length() == 1) {
                    hex = "0".concat(hex);
                }
                str = str.concat(hex);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            str = "";
        }
        return str;
    }

    /**
     * op 1 encrypts to Base64 and any other value decrypts. The key bytes serve as the AES key,
     * and their first 16 bytes serve as the IV. A key of 16, 24 or 32 bytes is needed; a
     * 32-character MD5 hex string gives AES-256. Other lengths make init fail, and checked crypto
     * failures return null.
     */
    public static String aesCrypt(String s, String encryptKey, int op) {
        SecretKeySpec skeySpec = new SecretKeySpec(encryptKey.getBytes(), "AES");
        IvParameterSpec iv = new IvParameterSpec(encryptKey.getBytes(), 0, 16);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if (op == 1) { // encrypt
                byte[] plaintext = s.getBytes("utf-8");
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
                byte[] encrypted = cipher.doFinal(plaintext);
                s = Base64.encodeToString(encrypted, Base64.DEFAULT);
            } else { // decrypt
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
                byte[] bytes = cipher.doFinal(Base64.decode(s, Base64.DEFAULT));
                s = new String(bytes);
            }
            return s;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException |
                UnsupportedEncodingException | InvalidKeyException |
                InvalidAlgorithmParameterException | IllegalBlockSizeException |
                BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

}
