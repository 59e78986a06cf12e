/*
 * Flag masking, plus rounding half up through 24-bit fixed point: 2.5 becomes 41943040, plus
 * 8388608, shifted to 3.
 */
package com.dalrira.news.utils;

import com.dalrira.news.annotation.KeepSource;

@KeepSource
public class BitUtils {

    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

    public static int roundFloat(float value) {
        return (int) ((long) (value * 16777216f) + 8388608 >> 24);
    }
}
