package com.dalrira.news.sdk.report.control;

import com.dalrira.news.sdk.report.util.CodecUtil;

/**
 * Bits -1 or the no-argument constructor mean unlimited; the latter keeps bits 0, but every hasFlag
 * is true.
 */
public class LevelFlags {

    private long bits;
    private Boolean unlimited = false;

    public LevelFlags() {
        unlimited = true;
    }

    public LevelFlags(long bits) {
        this.bits = bits;
        unlimited = bits == -1;
    }

    public boolean hasFlag(int pos) {
        return unlimited || CodecUtil.isBitSet(bits, pos);
    }

    public Boolean isUnlimited() {
        return unlimited;
    }

    public long getBits() {
        return bits;
    }

    @Override
    public String toString() {
        return Long.toBinaryString(bits);
    }
}
