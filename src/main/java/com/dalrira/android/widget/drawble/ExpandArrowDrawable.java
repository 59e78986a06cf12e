package com.dalrira.android.widget.drawble;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * An arrow that points down when collapsed (unchecked) and turns to point up when expanded
 * (checked). Mode 0 strokes a chevron, mode 1 fills a triangle.
 */
public class ExpandArrowDrawable extends Drawable {
    private static final int MODE_FILL = 1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int size;
    private int mode;
    private boolean checked;
    private boolean locked;
    private boolean animateEnabled = true;
    /** Turned part of the half turn: 0 down, 1 up. */
    private float fraction;
    private ValueAnimator animator;

    public ExpandArrowDrawable(Context context) {
        size = DensityUtils.dpToPx(context, 16);
        paint.setStrokeWidth(DensityUtils.dpToPx(context, 2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(0xFF8F8F8F);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean isChecked = ViewIdUtils.containsState(stateSet, android.R.attr.state_checked);
        if (checked == isChecked) {
            return false;
        }
        checked = isChecked;
        float target = checked ? 1f : 0f;
        if (animator != null) {
            animator.cancel();
        }
        if (locked || !animateEnabled) {
            fraction = target;
            invalidateSelf();
            return true;
        }
        animator = ValueAnimator.ofFloat(fraction, target).setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        animator.start();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        float half = size / 2f - paint.getStrokeWidth();
        path.reset();
        path.moveTo(cx - half, cy - half / 2);
        path.lineTo(cx, cy + half / 2);
        path.lineTo(cx + half, cy - half / 2);
        if (mode == MODE_FILL) {
            path.close();
        }
        paint.setStyle(mode == MODE_FILL ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        canvas.save();
        canvas.rotate(180f * fraction, cx, cy);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setAnimateEnabled(boolean enabled) {
        animateEnabled = enabled;
    }

    /** QkExtendButton.STROKE_STYLE (0) or FILL_STYLE (1). */
    public void setMode(int mode) {
        this.mode = mode;
        invalidateSelf();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }
}
