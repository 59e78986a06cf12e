package com.dalrira.powermaster.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar of the battery level. While it animates, a lighter segment grows from the level towards
 * full, over and over, as charging goes on.
 */
public class ChargeIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int level;
    private float progress;
    private ValueAnimator animator;

    public ChargeIndicatorView(Context context) {
        super(context);
    }

    public ChargeIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the level, 0 to 100, and starts the charging animation if it is not running.
     */
    public void updateBatteryLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(2000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        }
        invalidate();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        progress = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float radius = height / 2;
        float end = width * level / 100f;
        paint.setColor(0x33FFFFFF);
        canvas.drawRoundRect(0, 0, width, height, radius, radius, paint);
        paint.setColor(0x6600E676);
        canvas.drawRoundRect(0, 0, end + (width - end) * progress, height, radius, radius, paint);
        paint.setColor(0xFF00E676);
        canvas.drawRoundRect(0, 0, end, height, radius, radius, paint);
    }
}
