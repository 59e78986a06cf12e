/*
 * Bit constants and helpers for grading comparisons. hasFlag tests a single bit, while isNone and
 * isOne need an exact value, so 3 is neither.
 */
package com.dalrira.news.config;

abstract class FlagHelper<T> {
    // bits of a comparison result
    static final int FLAG_NONE = 0x00;
    static final int FLAG_ONE = 0x01;
    static final int FLAG_TWO = 0x02;

    boolean hasFlag(int flag, int anotherFlag) {
        return (flag & anotherFlag) > 0;
    }

    boolean isNone(int flag) {
        return flag == FLAG_NONE;
    }

    boolean isOne(int flag) {
        return flag == FLAG_ONE;
    }
}
