/*
 * String helpers: locale-aware formatting that does not throw, an emptiness test, and a decoder
 * that turns backslash escapes written as plain text into the characters they name.
 */
package com.dalrira.news.utils;

import android.text.TextUtils;

import com.dalrira.news.annotation.KeepSource;

import java.util.Arrays;
import java.util.Locale;

@KeepSource
public class StringUtils {

    public static String format(String format, Object... args) {
        String result;
        try {
            // Formats with the default locale; a bad pattern or argument mismatch, such as "%d"
            // with "x", is caught and the result becomes the pattern, a comma and the argument
            // list, like "%d, [x]".
            result = String.format(Locale.getDefault(), format, args);
        } catch (Exception e) {
            result = format + ", " + Arrays.toString(args);
        }
        return result;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Convert a string containing nonvalid unicode characters(e.g. \\u8868) to
     * a string containing unicode characters in Java.(e.g. \u8868)
     *
     * @param theString
     * @return converted string
     */
    public static String unescapeUnicode(String theString) {
        char aChar;
        int len = theString.length();
        StringBuilder outBuffer = new StringBuilder(len);

        for (int x = 0; x < len; ) {
            aChar = theString.charAt(x++);
            if (aChar == '\\') {
                aChar = theString.charAt(x++);
                if (aChar == 'u') {
                    // Read the xxxx
                    int value = 0;
                    // Accumulates exactly four hex digits, four bits each, so "0041" gives 0x41
                    // and appends 'A'; a fifth character is handled by the outer loop as ordinary
                    // text.
                    for (int i = 0; i < 4; i++) {
                        aChar = theString.charAt(x++);
                        switch (aChar) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + aChar - '0';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                // Letters count from 10, so 'c' adds 12 after the shift.
                                value = (value << 4) + 10 + aChar - 'a';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + aChar - 'A';
                                break;
                            default:
                                // Any non-hex character among the four aborts the whole conversion
                                // rather than being copied.
                                throw new IllegalArgumentException(
                                        "Malformed   \\uxxxx   encoding.");
                        }

                    }
                    outBuffer.append((char) value);
                } else {
                    // t, r, n and f become control characters; any other escaped character, such
                    // as a quote or a second backslash, is kept and its backslash dropped.
                    if (aChar == 't') {
                        aChar = '\t';
                    } else if (aChar == 'r') {
                        aChar = '\r';
                    } else if (aChar == 'n') {
                        aChar = '\n';
                    } else if (aChar == 'f') {
                        aChar = '\f';
                    }
                    outBuffer.append(aChar);
                }
            } else {
                outBuffer.append(aChar);
            }
        }
        return outBuffer.toString();
    }
}
