/*
 * Draws a ring of SCALE_COUNT radial ticks and lights the first mNowScale of them in a colour
 * ramp, leaving the rest in SCALE_BACKGROUND_COLOR. initPaint precomputes one colour per tick, and
 * onDraw reads those colours and mNowScale. setTempTemperature jumps mNowScale to half the
 * temperature, while startRotateAnimation counts it up from zero and mirrors it into a TextView.
 * startRotateAnimation reads the temperature field, so setTempTemperature must run first.
 */
package com.dalrira.powermaster.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class InstrumentPanelView extends View {
    private static final int ROTATE_DEGREE = 140;
    /**
     * Angular step in radians between neighbouring ticks, fed to Math.sin and Math.cos; tick i
     * sits DEGREE * i from the rotated x-axis.
     */
    private static final double DEGREE = 0.17453292519943295;
    private static final int SCALE_COUNT = 27;
    /**
     * Ticks with index below this get their ramp colour; values above SCALE_COUNT light every
     * tick, and zero or less lights none.
     */
    private int mNowScale = 0;
    private static final int SCALE_COLOR_ONE = 0xFF1AF45F;
    private static final int SCALE_COLOR_TWO = 0xFFFFB100;
    private static final int SCALE_COLOR_THREE = 0xFFFF2E2E;
    private static final int SCALE_BACKGROUND_COLOR = 0xFFE8E8E8;
    private static final int SCALE_WEIGHT = 2;
    private Paint mPaint;
    private int mOutRadius, mInRadius;
    private int temperature;

    int[] colors = new int[SCALE_COUNT];

    public InstrumentPanelView(Context context) {
        super(context);
        initPaint();
    }

    public InstrumentPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public InstrumentPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    /**
     * 初始化paint
     */
    private void initPaint() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);

        float fraction;
        ArgbEvaluator argb = new ArgbEvaluator();

        for (int i = 0; i < SCALE_COUNT; i++) {
            // fraction runs from 2/27 at i = 0 to 2 at i = 26. At i = 13 it is 28/27, above 1, so
            // it clamps to SCALE_COLOR_TWO; i = 14 gives 30/27, so the second blend starts near
            // 0.11; i = 26 ends exactly on SCALE_COLOR_THREE.
            fraction = (1 + i) / (float) SCALE_COUNT * SCALE_WEIGHT;
            if (i <= SCALE_COUNT / 2.0) {
                colors[i] = (fraction > 1) ?
                        (Integer) argb.evaluate(1f, SCALE_COLOR_ONE, SCALE_COLOR_TWO)
                        : (Integer) argb.evaluate(fraction, SCALE_COLOR_ONE, SCALE_COLOR_TWO);
            } else {
                colors[i] = (fraction > SCALE_WEIGHT) ?
                        (Integer) argb.evaluate(1f, SCALE_COLOR_TWO, SCALE_COLOR_THREE)
                        : (Integer) argb.evaluate(fraction - 1, SCALE_COLOR_TWO, SCALE_COLOR_THREE);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // Radii are computed on the first draw and then kept; a zero result from an empty canvas
        // retries next draw. Example: 300 x 400 gives outer 150, inner 125, stroke (150 - 125) / 4
        // = 6.
        if (mOutRadius == 0 || mInRadius == 0) {
            mOutRadius = ((width < height) ? width : height) / 2;
            mInRadius = mOutRadius * 5 / 6;

            final int scaleWeigth = (mOutRadius - mInRadius) / 4;
            mPaint.setStrokeWidth(scaleWeigth);
        }
        // 画刻度
        canvas.translate(width / 2, height / 2);
        canvas.rotate(ROTATE_DEGREE);
        double rad1, rad2;
        for (int i = 0; i < SCALE_COUNT; i++) {

            if (mNowScale >= i + 1) {
                //代表当前为有效刻度
                mPaint.setColor(colors[i]);
            } else {
                //代表当前为无效刻度
                mPaint.setColor(SCALE_BACKGROUND_COLOR);
            }
            rad1 = Math.sin(DEGREE * i);
            rad2 = Math.cos(DEGREE * i);
            canvas.drawLine((float) (mOutRadius * rad2), (float) (mOutRadius * rad1), (float) (mInRadius * rad2), (float) (mInRadius * rad1), mPaint);
        }
    }


    /**
     * Repeats of the same value are ignored. Integer division halves the value into a tick count,
     * e.g. 35 lights 17 ticks. postInvalidate allows calls off the UI thread.
     */
    public void setTempTemperature(int temperature) {
        if (this.temperature != temperature) {
            this.temperature = temperature;
            mNowScale = this.temperature / 2;
            postInvalidate();
        }

    }

    /**
     * Animates linearly, since a null interpolator means linear. Text shows twice the tick count,
     * so only even numbers, until the end listener writes the exact temperature; 35 counts to 34,
     * then shows 35.
     */
    public void startRotateAnimation(int time, final TextView textView) {
        mNowScale = 0;
        /**
         *  创建从0 到 temperature/2 的动画
         */
        ValueAnimator animator = ValueAnimator.ofInt(0, temperature / 2);
        animator.setDuration(time);
        animator.setInterpolator(null);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                mNowScale = (int) ((Integer) animation.getAnimatedValue());
                textView.setText(String.valueOf(mNowScale * 2));
                postInvalidate();
            }
        });
        //当动画结束时，显示实际温度
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(final Animator animation) {
                textView.setText(String.valueOf(InstrumentPanelView.this.temperature));
                super.onAnimationEnd(animation);
            }

        });
        animator.start();
    }

}
