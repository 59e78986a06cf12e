/*
 * Holds per-flake arrays for a snow effect, sized by mSnowNum and filled with random values by
 * initDate, which must run before any array is read.
 */
package com.dalrira.powermaster.annimation;

import java.util.Random;

public class Snow {
    public int mSnowNum = 50;
    public int[] mSnowSpeed;
    public int[] mSnowEndPos;
    public int[] mSnowCurPos;
    public int[] mSnowDegree;
    public float[] mSnowScale;
    private Random random = new Random();

    public void initDate(int height, int offset, int big) {
        mSnowSpeed = new int[mSnowNum];
        mSnowEndPos = new int[mSnowNum];
        mSnowCurPos = new int[mSnowNum];
        mSnowDegree = new int[mSnowNum];
        mSnowScale = new float[mSnowNum];
        for (int i = 0; i < mSnowSpeed.length; i++) {
            mSnowEndPos[i] = (int) (height + offset + big * random
                    .nextFloat());
            // nextInt(height * 2) gives 0 to 2h-1, so the start position lies in -h+1 to h; for
            // height 800 that is -799 to 800, and height must be positive or nextInt throws.
            mSnowCurPos[i] = -random.nextInt(height * 2) + height;
            mSnowSpeed[i] = random.nextInt(6) + 6;
            mSnowDegree[i] = random.nextInt(360);
            mSnowScale[i] = random.nextFloat() * 0.5f + 0.5f;
        }
    }
}
