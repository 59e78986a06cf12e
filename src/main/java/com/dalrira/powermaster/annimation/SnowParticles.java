/*
 * Parallel arrays describe snowflake particles indexed 0 to count-1, and initParticles must run
 * before they are read, reallocating them on each call.
 */
package com.dalrira.powermaster.annimation;

import java.util.Random;

/**
 * 粒子属性
 */
public class SnowParticles {

    // 粒子数量
    public int count = 50;
    public int[] speed;
    public int[] endX;
    public int[] currentX;
    public int[] angle;
    public float[] scale;

    private Random random = new Random();
    public void initParticles(int centerX, int itemStartGap, int itemOffset) {
        speed = new int[count];
        endX = new int[count];
        currentX = new int[count];
        angle= new int[count];
        scale = new float[count];
        int maxA = centerX << 1;
        for (int i = 0; i < count; i++) {
            endX[i] = (int) (centerX + itemStartGap + (itemOffset * random.nextFloat()));
            // Start positions lie in [1 - centerX, centerX], so centerX 540 gives -539 to 540 and
            // flakes reach the centre at staggered times; centerX must be positive or nextInt
            // throws.
            currentX[i] = -random.nextInt(maxA) + centerX;
            speed[i] =  6 + random.nextInt(6);
            angle[i] = random.nextInt(360);
            scale[i] = 0.5f + random.nextFloat() * 0.5f;
        }
    }
}
