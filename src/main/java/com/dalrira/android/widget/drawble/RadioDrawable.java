package com.dalrira.android.widget.drawble;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.dalrira.android.common.R;

/**
 * A ring, gray when unchecked and blue when checked, with the selected bitmap (or a blue dot)
 * growing inside it when checked.
 */
public class RadioDrawable extends Drawable {
    private final Context context;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int size;
    private final int ringWidth;
    private final int checkedColor;
    private Bitmap bitmap;
    private boolean checked;
    private boolean locked;
    private boolean animateEnabled = true;
    /** 0 shows the unchecked look, 1 the checked one. */
    private float fraction;
    private ValueAnimator animator;

    public RadioDrawable(Context context) {
        this.context = context;
        size = DensityUtils.dpToPx(context, 20);
        ringWidth = DensityUtils.dpToPx(context, 2);
        checkedColor = context.getResources().getColor(R.color.qkwidget_system_blue);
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
        // Locked (edit mode) or not animated: the new look shows at once.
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
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
        paint.setColor(ColorUtils.blendColors(Color.GRAY, checkedColor, fraction));
        canvas.drawCircle(cx, cy, (size - ringWidth) / 2f, paint);
        if (fraction <= 0f) {
            return;
        }
        float inner = (size / 2f - ringWidth * 2) * fraction;
        if (bitmap != null) {
            rect.set(cx - inner, cy - inner, cx + inner, cy + inner);
            canvas.drawBitmap(bitmap, null, rect, paint);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(checkedColor);
            canvas.drawCircle(cx, cy, inner, paint);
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

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setAnimateEnabled(boolean enabled) {
        animateEnabled = enabled;
    }

    public void setBitmapResource(int resId) {
        setBitmap(BitmapFactory.decodeResource(context.getResources(), resId));
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidateSelf();
    }
}
