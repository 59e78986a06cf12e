/*
 * String helpers: an MD5 hex digest of the UTF-8 bytes, and two identical URL form-encoding
 * wrappers; each returns an empty string instead of throwing for null input or a failed encoding
 * step.
 */
package com.dalrira.news.utils;

import android.text.TextUtils;

import com.dalrira.news.annotation.KeepSource;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;

@KeepSource
public class CodecUtils {

    public static String md5(String string) {
        if (string == null) {
            return "";
        } else {
            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("MD5");
                digest.reset();
                digest.update(string.getBytes("UTF-8"));
            } catch (Exception e) {}
            // A null digest means getInstance failed, so the method gives up with an empty result.
            if(digest == null){
                return "";
            }
            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Each byte is masked to 0..255 and left-padded to two hex digits, e.g. 0x0A gives
                // "0a" rather than "a", so the 16 MD5 bytes always become 32 lowercase characters.
                if (Integer.toHexString(0xFF & b).length() == 1) {
                    sb.append("0").append(Integer.toHexString(0xFF & b));
                } else {
                    sb.append(Integer.toHexString(0xFF & b));
                }
            }
            return sb.toString();

        }
    }

    public static String encodeUrl(String urlStr) {
        String newUrl = "";
        if (TextUtils.isEmpty(urlStr)) {
            return newUrl;
        }
        try {
            // URLEncoder applies form encoding, so spaces become '+', e.g. "a b&c" becomes
            // "a+b%26c".
            newUrl = URLEncoder.encode(urlStr, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return newUrl;
    }

    public static String encodeUrlValue(String value) {
        String newValue = "";
        if (TextUtils.isEmpty(value)) {
            return newValue;
        }
        try {
            newValue = URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return newValue;
    }

}
