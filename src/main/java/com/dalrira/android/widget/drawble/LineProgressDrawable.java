package com.dalrira.android.widget.drawble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.dalrira.android.common.R;

/**
 * A horizontal bar: a faint track, the secondary progress half-tinted and the progress in the first
 * color, growing from the start edge. Indeterminate, a quarter-width segment travels along the
 * track by step pixels a frame.
 */
public class LineProgressDrawable extends BaseProgressDrawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;
    private float secondaryProgress;
    private float maxProgress = 1f;
    private boolean indeterminate;
    private int strokeWidth;
    private int[] colors;
    private int step = 2;
    private float offset;
    private boolean running;

    private final Runnable frameCallback = new Runnable() {
        @Override
        public void run() {
            offset += step;
            invalidateSelf();
            if (running) {
                scheduleSelf(this, SystemClock.uptimeMillis() + ViewIdUtils.FRAME_DELAY_MS);
            }
        }
    };

    public LineProgressDrawable(Context context) {
        strokeWidth = DensityUtils.dpToPx(context, 4);
        colors = new int[]{context.getResources().getColor(R.color.qkwidget_system_blue)};
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float top = bounds.exactCenterY() - strokeWidth / 2f;
        paint.setColor(ColorUtils.withAlpha(colors[0], 0.2f));
        canvas.drawRect(bounds.left, top, bounds.right, top + strokeWidth, paint);
        int width = bounds.width();
        if (indeterminate) {
            float segment = width / 4f;
            float start = offset % (width + segment) - segment;
            drawBar(canvas, start, start + segment, top, colors[0]);
        } else if (maxProgress > 0) {
            drawBar(canvas, 0, width * secondaryProgress / maxProgress, top,
                    ColorUtils.withAlpha(colors[0], 0.5f));
            drawBar(canvas, 0, width * progress / maxProgress, top, colors[0]);
        }
    }

    /** from and to are measured from the start edge, which is the right one in RTL. */
    private void drawBar(Canvas canvas, float from, float to, float top, int color) {
        Rect bounds = getBounds();
        paint.setColor(color);
        if (direction == View.LAYOUT_DIRECTION_RTL) {
            canvas.drawRect(bounds.right - to, top, bounds.right - from, top + strokeWidth, paint);
        } else {
            canvas.drawRect(bounds.left + from, top, bounds.left + to, top + strokeWidth, paint);
        }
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

    @Override
    public void start() {
        if (!running) {
            running = true;
            scheduleSelf(frameCallback, SystemClock.uptimeMillis() + ViewIdUtils.FRAME_DELAY_MS);
        }
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(frameCallback);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public float getProgress() {
        return progress;
    }

    /** Clamped to 0..max. */
    @Override
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(maxProgress, progress));
        invalidateSelf();
    }

    @Override
    public float getSecondaryProgress() {
        return secondaryProgress;
    }

    @Override
    public void setSecondaryProgress(float progress) {
        secondaryProgress = Math.max(0f, Math.min(maxProgress, progress));
        invalidateSelf();
    }

    @Override
    public float getMaxProgress() {
        return maxProgress;
    }

    @Override
    public void setMaxProgress(float max) {
        maxProgress = max;
        progress = Math.max(0f, Math.min(maxProgress, progress));
        secondaryProgress = Math.max(0f, Math.min(maxProgress, secondaryProgress));
        invalidateSelf();
    }

    /**
     * The progress mode QkProgressView reads: 1 (animated) when indeterminate, else 0.
     */
    @Override
    public int getSegmentCount() {
        return indeterminate ? 1 : 0;
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        invalidateSelf();
    }

    /** The bar height in pixels. */
    @Override
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidateSelf();
    }

    /** The first color draws the bar; the track and secondary progress are tints of it. */
    @Override
    public void setColors(int... colors) {
        if (colors != null && colors.length > 0) {
            this.colors = colors;
            invalidateSelf();
        }
    }

    /** Pixels the indeterminate segment moves each frame. */
    @Override
    public void setStep(int step) {
        this.step = step;
    }
}
