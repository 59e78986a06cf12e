/*
 * Bit-flag testing and float rounding through fixed-point shifts.
 */
package com.dalrira.news.utils;

import com.dalrira.news.annotation.KeepSource;

@KeepSource
public class Maths {

    public static boolean hasFlag(int source, int flag) {
        return (source & flag) == flag;
    }

    public static int round(float f) {
        // Scales by 2^24, adds half (0x800000), then shifts back, so 2.5f gives 3.
        return (int)((((long)(f * 16777216f)) + 0x800000) >> 24);
    }

}
