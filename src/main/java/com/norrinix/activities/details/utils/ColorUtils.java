/*
 * Moves the red, green and blue channels of an ARGB color toward black or toward white by a
 * fraction, keeping alpha unchanged.
 */
package com.norrinix.activities.details.utils;

import android.graphics.Color;

/**
 * Color 工具类
 */
public class ColorUtils {

    /**
     * 让一个颜色变深
     *
     * @param baseColor  原始颜色
     * @param fraction 暗化的程度，取值0~1
     * @return 暗化后的颜色
     */
    public static int darkenColor(int baseColor, float fraction) {
        int alpha = Color.alpha(baseColor);
        // Each channel is multiplied by 1 - fraction and floored; e.g. red 200 with fraction 0.25
        // gives 150, and fraction 1 gives 0.
        int red = (int) Math.floor(Color.red(baseColor) * (1 - fraction));
        int green = (int) Math.floor(Color.green(baseColor) * (1 - fraction));
        int blue = (int) Math.floor(Color.blue(baseColor) * (1 - fraction));

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * 让一个颜色变浅
     *
     * @param baseColor  原始颜色
     * @param fraction 变浅的程度, 取值0~1
     * @return 变浅后的颜色
     */
    public static int lightenColor(int baseColor, float fraction) {
        int alpha = Color.alpha(baseColor);
        int red = Color.red(baseColor);
        int green = Color.green(baseColor);
        int blue = Color.blue(baseColor);

        // 每个分量加上剩余值的百分比
        red = (int) Math.floor(red + (255 - red) * fraction);
        green = (int) Math.floor(green + (255 - green) * fraction);
        blue = (int) Math.floor(blue + (255 - blue) * fraction);

        return Color.argb(alpha, red, green, blue);
    }

}
