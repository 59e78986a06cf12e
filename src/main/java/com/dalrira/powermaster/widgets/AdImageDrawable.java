package com.dalrira.powermaster.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * A lock-screen background made from one bitmap: the image with a blurred copy over it. The
 * blurred layer starts hidden; setAlpha raises it while the user drags to unlock.
 */
public class AdImageDrawable {
    private static final int BLUR_SCALE = 16;
    private final BitmapDrawable blurred;
    private final LayerDrawable drawable;

    public AdImageDrawable(Context context, Resources resources, Bitmap bitmap) {
        // Scaling down and drawing it back at full size with filtering gives a cheap blur.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / BLUR_SCALE),
                Math.max(1, bitmap.getHeight() / BLUR_SCALE), true);
        blurred = new BitmapDrawable(resources, small);
        blurred.setFilterBitmap(true);
        blurred.setAlpha(0);
        drawable = new LayerDrawable(new Drawable[]{new BitmapDrawable(resources, bitmap), blurred});
    }

    /**
     * 0 shows the plain image, 255 the fully blurred one.
     */
    public void setAlpha(int alpha) {
        blurred.setAlpha(alpha);
        drawable.invalidateSelf();
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
