/*
 * Provides MD5 hex hashing and AES string encryption for values kept in preferences. md5 and
 * md5Repeated build on md5Salted, and aesCrypt converts between a string and its Base64
 * ciphertext. Hash failures come back as an empty string, while aesCrypt failures come back as
 * null.
 */
package com.dalrira.lib.noviceprotection;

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

public class SecureUtils {
    public static String md5(String input) {
        String result = "";
        if(TextUtils.isEmpty(input)) {
            result = "";
        } else {
            result = md5Salted(input, "");
        }

        return result;
    }

    /**
     * Hashes rounds + 1 times in total, so rounds 2 means md5(md5(md5(input))), each round hashing
     * the previous 32-character hex text.
     */
    public static String md5Repeated(String input, int rounds) {
        String result = "";
        if(TextUtils.isEmpty(input)) {
            result = "";
        } else {
            result = md5(input);

            for(int i = 0; i < rounds; ++i) {
                result = md5(result);
            }
        }

        return result;
    }

    /**
     * The input and salt are concatenated and encoded with the platform default charset. Each
     * digest byte becomes two zero-padded lowercase hex digits, giving 32 characters; the input
     * variable is reused for each pair.
     */
    public static String md5Salted(String input, String salt) {
        String result = "";
        if(TextUtils.isEmpty(input)) {
            result = "";
        } else {
            try {
                String hex = input + salt;
                byte[] digest = MessageDigest.getInstance("MD5").digest(hex.getBytes());
                int length = digest.length;
                hex = result;

                for(int i = 0; i < length; ++i) {
                    String part = Integer.toHexString(digest[i] & 255);
                    if(part.length() == 1) {
                        input = "0" + part;
                    } else {
                        input = part;
                    }

                    hex += input;
                }

                result = hex;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                result = "";
            }
        }

        return result;
    }

    /**
     * mode 1 encrypts (Cipher.ENCRYPT_MODE), and any other value decrypts. The key bytes set the
     * AES key size, so a 32-character hash key gives AES-256, and the key needs at least 16 bytes
     * to supply the IV. Caught failures such as bad padding return null.
     */
    public static String aesCrypt(String input, String key, int mode) {
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
        // The first 16 key bytes also serve as the IV
        IvParameterSpec ivSpec = new IvParameterSpec(key.getBytes(), 0, 16);

        String result;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if(mode == 1) {
                byte[] plain = input.getBytes("utf-8");
                cipher.init(1, keySpec, ivSpec);
                result = Base64.encodeToString(cipher.doFinal(plain), 0);
            } else {
                cipher.init(2, keySpec, ivSpec);
                result = new String(cipher.doFinal(Base64.decode(input, 0)));
            }
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | UnsupportedEncodingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }
}
