/*
 * Judges whether a bitmap is dark by sampling a grid of at most about 200 pixels and summing their
 * red, green and blue channels. The sums are weighted into an average luma with BT.709
 * coefficients. isDark reports a null bitmap, or a luma below 180, as dark. averageLuma returns 0
 * when any exception occurs, which isDark therefore also reports as dark.
 */
package com.dalrira.powermaster.clean;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

public class ImageBrightness {

    private static final int LUMA_MODE_BT709 = 2;
    private static final int LUMA_MODE_ADOBE = 3;
    private static final int SAMPLE_LIMIT = 200;
    private static final int DARK_THRESHOLD = 180;

    /**
     * Weights the channel sums and divides by pixelCount, which equals weighting the per-channel
     * averages; an unknown mode falls back to the 0.299, 0.587, 0.114 set.
     */
    private static int computeLuma(int mode, int pixelCount, long red, long green, long blue) {
        double coeffR, coeffG, coeffB;
        switch (mode) {
        case LUMA_MODE_BT709:
            coeffR = 0.2126729;
            coeffG = 0.7151522;
            coeffB = 0.072175;
            break;
        case LUMA_MODE_ADOBE:
            coeffR = 0.2973769;
            coeffG = 0.6273491;
            coeffB = 0.0752741;
            break;
        default:
            coeffR = 0.299;
            coeffG = 0.587;
            coeffB = 0.114;
            break;
        }

        double weighted = coeffR * red + coeffG * green + coeffB * blue;
        return (int) (weighted / pixelCount);
    }

    /**
     * Calculate the average brightness of a bitmap image; returns 0 on failure
     */
    private static int averageLuma(Bitmap bitmap, int[] colorOut) {
        int resultLuma = 0;
        try {
            final int imgWidth = bitmap.getWidth();
            final int imgHeight = bitmap.getHeight();
            final Rect rect = new Rect(0, 0, imgWidth, imgHeight);

            if (rect.left < 0) {
                rect.left = 0;
            }
            if (rect.right > imgWidth) {
                rect.right = imgWidth;
            }
            if (rect.top < 0) {
                rect.top = 0;
            }
            if (rect.bottom > imgHeight) {
                rect.bottom = imgHeight;
            }

            final int width = rect.width();
            final int height = rect.height();
            final int sampleSize = SAMPLE_LIMIT;

            int sample = width * height;
            if (sample >= sampleSize) {
                sample = sampleSize;
            }

            // The grid keeps the bitmap's aspect ratio. Example: a 1000 x 500 bitmap gives sampleH
            // = sqrt(200 * 500 / 1000) = 10 and sampleW = 1000 * 10 / 500 = 20, so 200 samples
            // spaced 50 pixels apart, starting 25 pixels in.
            int sampleH = (int) Math.sqrt((double) sample * height / width);
            int sampleW = (int) ((float) width * sampleH / height);
            // sample is recomputed from the rounded grid so the averages divide by the number of
            // pixels actually read.
            sample = sampleW * sampleH;

            long lightLevel = 0;
            long r = 0;
            long g = 0;
            long b = 0;

            // A zero-size bitmap, or one so thin that a grid side rounds to 0, makes this integer
            // division throw; the catch then leaves the result at 0.
            int stepW = width / sampleW;
            int stepH = height / sampleH;
            int offsetW = stepW >> 1;
            int offsetH = stepH >> 1;

            int stduiW = 0;
            int stduiH = 0;
            int pixel = 0;
            int border = 0;

            for (int i = 0; i < sampleW; i++) {
                for (int j = 0; j < sampleH; j++) {
                    // border alternates 0 and 1 in a checkerboard, nudging every other sample one
                    // pixel right and down; the min calls keep that nudge inside the bitmap.
                    border = (i + j) & 0x01;
                    stduiW = Math.min(i * stepW + offsetW + border, width - 1);
                    stduiH = Math.min(j * stepH + offsetH + border, height - 1);

                    pixel = bitmap.getPixel(stduiW, stduiH);
                    r += Color.red(pixel);
                    g += Color.green(pixel);
                    b += Color.blue(pixel);
                }
            }

            // colorOut[0] receives the average color; isDark passes a fresh array and ignores it.
            if (colorOut != null && colorOut.length > 0)
                colorOut[0] = Color.rgb((int)(r / (float)sample), (int)(g / (float)sample), (int)(b / (float)sample));

            lightLevel = computeLuma(LUMA_MODE_BT709, sample, r, g, b);

            resultLuma = (int) lightLevel;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultLuma;
    }

    public static boolean isDark(Bitmap bitmap) {
        return bitmap == null || averageLuma(bitmap, new int[3]) < DARK_THRESHOLD;
    }

}
