/*
 * Static helpers for ARGB ints: channel-by-channel linear blending between two colors, and scaling
 * a color's alpha.
 */
package com.dalrira.android.widget.drawble;

import android.graphics.Color;

public class ColorUtils {

    private static int lerpChannel(int deviationColor, int colorEnd, float blendFactor) {
        // The result is rounded to the nearest integer; blending 0 toward 255 at 0.5 gives 128.
        return Math.round(deviationColor + blendFactor * (colorEnd - deviationColor));
    }

    public static int blendColors(int startColor, int endColor, float blendFactor) {
        // Equal colors, and factors of exactly 0 or 1, return an input unchanged without blending.
        if (startColor == endColor) {
            return startColor;
        }
        if (blendFactor == 0) {
            return startColor;
        }
        if (blendFactor == 1) {
            return endColor;
        }
        return Color.argb(
                lerpChannel(Color.alpha(startColor), Color.alpha(endColor), blendFactor),
                lerpChannel(Color.red(startColor), Color.red(endColor), blendFactor),
                lerpChannel(Color.green(startColor), Color.green(endColor), blendFactor),
                lerpChannel(Color.blue(startColor), Color.blue(endColor), blendFactor));
    }

    public static int withAlpha(int someColor, float alpha) {
        // The low 24 RGB bits are kept and alpha becomes the old alpha times the factor, rounded;
        // alpha 200 at 0.5 gives 100.
        return Math.round(Color.alpha(someColor) * alpha) << 24 | ((1 << 24) - 1) & someColor;
    }
}
