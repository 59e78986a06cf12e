/*
 * Lenient string-to-primitive parsing that returns a caller-supplied default instead of throwing.
 * The shorter overloads pass false or 0 as the default, and the int and long forms all end in a
 * radix-aware core that trims the text, strips a hex prefix and catches parse failures.
 */
package com.dalrira.news.utils;

import android.text.TextUtils;

import com.dalrira.news.annotation.KeepSource;

@KeepSource
public class LangUtils {

    public static boolean parseBoolean(String text) {
        return parseBoolean(text, false);
    }

    public static boolean parseBoolean(String text, boolean defVal) {
        // Only null or empty text yields defVal; any other text except "true" in any case gives
        // false, so "yes" returns false.
        if (!TextUtils.isEmpty(text)) {
            return Boolean.parseBoolean(text);
        }
        return defVal;
    }

    public static int parseInt(String text) {
        return parseInt(text, 0);
    }

    public static int parseInt(String text, int defVal) {
        return parseInt(text, 10, defVal);
    }

    public static int parseInt(String text, int radix, int defVal) {
        if (!TextUtils.isEmpty(text)) {
            text = text.trim();
            try {
                // For radix 8 or 16 a leading 0x/0X is dropped first, so ("0x1F", 16) parses "1F"
                // to 31.
                if (radix == 16 || radix == 8) {
                    if(text.startsWith("0x") || text.startsWith("0X")) {
                        text = text.substring(2);
                    }
                    return Integer.parseInt(text, radix);
                }

                if(radix == 10) {
                    return Integer.parseInt(text);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defVal;
    }

    public static long parseLong(String text) {
        return parseLong(text, 0);
    }

    public static long parseLong(String text, long defVal) {
        return parseLong(text, 10, defVal);
    }

    public static long parseLong(String text, int radix, long defVal) {
        // Same rules as the int core, with overflow judged against the long range.
        if (!TextUtils.isEmpty(text)) {
            text = text.trim();
            try {
                if (radix == 16 || radix == 8) {
                    if(text.startsWith("0x") || text.startsWith("0X")) {
                        text = text.substring(2);
                    }
                    return Long.parseLong(text, radix);
                }

                if(radix == 10) {
                    return Long.parseLong(text);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defVal;
    }

}
