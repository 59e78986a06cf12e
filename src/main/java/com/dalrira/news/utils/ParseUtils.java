/*
 * Turns strings into booleans, ints and longs, falling back to the caller's default, or false and
 * 0, when the text is null or empty, fails to parse, or the radix is not 8, 10 or 16.
 */
package com.dalrira.news.utils;

import android.text.TextUtils;

import com.dalrira.news.annotation.KeepSource;

@KeepSource
public class ParseUtils {

    public static boolean parseBoolean(String bool) {
        return parseBoolean(bool, false);
    }

    public static boolean parseBoolean(String bool, boolean def) {
        boolean result = def;

        // Only empty input keeps the default; any non-empty text other than "true" in any case,
        // such as "yes", yields false.
        if (!TextUtils.isEmpty(bool)) {
            result = Boolean.parseBoolean(bool);
        }
        return result;
    }

    public static int parseInt(String intString) {
        return parseInt(intString, 0);
    }

    public static int parseInt(String intString, int def) {
        return parseInt(intString, 10, def);
    }

    public static int parseInt(String hexString, int radix, int def) {
        int result = def;

        if (!TextUtils.isEmpty(hexString)) {
            // Surrounding whitespace is trimmed first, so " 42 " parses to 42.
            hexString = hexString.trim();
            try {
                if (radix == 16 || radix == 8) {
                    // A 0x or 0X prefix is dropped for radix 16 and 8, so "0x1F" with radix 16
                    // gives 31.
                    if (hexString.startsWith("0x") || hexString.startsWith("0X")) {
                        hexString = hexString.substring(2);
                    }
                    result = Integer.parseInt(hexString, radix);
                }
                if (radix == 10) {
                    result = Integer.parseInt(hexString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static long parseLong(String intString) {
        return parseLong(intString, 0);
    }

    public static long parseLong(String intString, long def) {
        return parseLong(intString, 10, def);
    }

    public static long parseLong(String hexString, int radix, long def) {
        long result = def;

        if (!TextUtils.isEmpty(hexString)) {
            hexString = hexString.trim();
            try {
                // Mirrors the int parser, but values up to Long.MAX_VALUE fit, so "4294967296"
                // parses here yet falls back to the default in parseInt.
                if (radix == 16 || radix == 8) {
                    if (hexString.startsWith("0x") || hexString.startsWith("0X")) {
                        hexString = hexString.substring(2);
                    }
                    result = Long.parseLong(hexString, radix);
                }
                if (radix == 10) {
                    result = Long.parseLong(hexString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
