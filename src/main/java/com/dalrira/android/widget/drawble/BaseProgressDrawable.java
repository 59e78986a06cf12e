package com.dalrira.android.widget.drawble;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Common surface of the progress drawables that QkProgressView shows.
 */
public abstract class BaseProgressDrawable extends Drawable implements Animatable {
    /** View.LAYOUT_DIRECTION_LTR or View.LAYOUT_DIRECTION_RTL. */
    protected int direction = View.LAYOUT_DIRECTION_LTR;

    public abstract float getProgress();

    public abstract void setProgress(float progress);

    public abstract float getSecondaryProgress();

    public abstract void setSecondaryProgress(float progress);

    public abstract float getMaxProgress();

    public abstract void setMaxProgress(float max);

    public abstract int getSegmentCount();

    public abstract void setIndeterminate(boolean indeterminate);

    public abstract void setStrokeWidth(int strokeWidth);

    public abstract void setColors(int... colors);

    public abstract void setStep(int step);

    public void setDirection(int direction) {
        if (this.direction != direction) {
            this.direction = direction;
            invalidateSelf();
        }
    }
}
