/*
 * Draws a circular battery gauge: 100 radial dashes, stroked circles, and two pairs of arcs that
 * turn in opposite directions while the level animates. onDraw derives the geometry once from the
 * canvas size and lights dashes below tempLevel. startAnimation drives tempLevel from 0 to level
 * and shifts the arc start angles in parallel, both reaching onDraw through fields and
 * postInvalidate. setBatteryLevel only stores level, so the dashes change only when startAnimation
 * follows it.
 */
package com.dalrira.powermaster.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.dalrira.powermaster.clean.PowerMasterUtils;

// 3.6 degree in every dash
public class LevelGaugeView extends View {
    private static final float DEGREE = 360f / 100f;
    /**
     * Start angle for dash 0; Canvas rotates clockwise for positive angles, so -90 points the
     * first dash straight up and filling proceeds clockwise.
     */
    private static final int ROTATE_DEGREE = -90;

    private Paint mDashPaint;
    private Paint mCirclePaint;
    private Paint mArcPaint;
    private RectF mOuterRect;
    private RectF mInnerRect;

    private DecelerateInterpolator mInterpolator;
    private ValueAnimator levelAnimator;
    private ValueAnimator degreeAnimator;

    private SweepGradient sweepGradient;

    private float outerEdgeRadius;
    private float innerEdgeRadius;
    private float innerCircleRadius;

    private int outerArcWidth = 6;
    private int innerArcWidth = 21;

    private int level;
    /**
     * Count of dashes actually drawn lit; only the level animator writes it, while level is the
     * target.
     */
    private int tempLevel;


    /**
     * Inner and outer start angles are what onDraw uses; the *Temp* fields are the fixed bases the
     * degree animator offsets from. The inner defaults equal their bases minus 90, the outer ones
     * equal their bases.
     */
    private int innerDegree1 = -275;
    private int innerDegree2 = -75;
    private int innerTemp1 = -185;
    private int innerTemp2 = 15;

    private int outerDegree1 = -100;
    private int outerDegree2 = -250;
    private int outerTemp1 = -100;
    private int outerTemp2 = -250;

    private int frontDashColor = Color.parseColor("#05D8FF");
    private int backDashColor = Color.parseColor("#1B2224");
    private int innerCircleColor = Color.parseColor("#587173");
    private int innerArcColor = Color.parseColor("#0061C1");

    private int outerArcStColor = Color.parseColor("#1200FF");
    private int outerArcEdColor = Color.parseColor("#8500FF");

    private Context mContext;
    private boolean needWhiteColor = true;


    public LevelGaugeView(Context context) {
        super(context);
        initPaint(context);
    }

    public LevelGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public LevelGaugeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    public void setNeedWhiteColor(boolean need) {
        needWhiteColor = need;
    }

    /**
     * 初始化paint
     */
    private void initPaint(Context context) {
        mContext = context;
        mInterpolator = new DecelerateInterpolator();
        sweepGradient = createSweepShade(outerArcStColor, outerArcEdColor);

        // Converting from dp replaces the pixel defaults above, keeping stroke widths consistent
        // across screen densities.
        int weight = dip2px(context, 1.0f);
        outerArcWidth = dip2px(context, 2.0f);
        innerArcWidth = dip2px(context, 7.0f);
        mDashPaint = new Paint();
        mDashPaint.setStyle(Paint.Style.FILL);
        mDashPaint.setAntiAlias(true);
        mDashPaint.setDither(true);

        mCirclePaint = new Paint();
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setColor(backDashColor);
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setDither(true);
        mCirclePaint.setStrokeWidth(weight);

        mArcPaint = new Paint();
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setAntiAlias(true);
        mArcPaint.setDither(true);
        mArcPaint.setStrokeWidth(outerArcWidth);
    }

    /**
     * Colours end, start, end with null positions spread evenly at 0, 0.5 and 1, so the colour
     * meets itself where the sweep wraps. Centre (0, 0) works because onDraw translates to the
     * view centre first; the -35 degree rotation moves where the sweep begins.
     */
    private SweepGradient createSweepShade(int startColor, int endColor) {
        // 扫描渐变
        Matrix m = new Matrix();
        // set sweep gradient of matrix rotate
        m.setRotate(-35);
        SweepGradient shader = new SweepGradient(0, 0, new int[]{endColor, startColor, endColor}, null);

        // 设置sweepGradient局部矩阵，这样的话，就可以通过rotate来改变渐变的方向了
        shader.setLocalMatrix(m);
        return shader;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // Geometry comes from the full smaller side, not half of it, and is cached. All fractions
        // are under 0.5, so everything fits. Example: a 400 side gives dash radii 169.24 and
        // 141.04, centre circle 123.04, arc boxes ±184.6 and ±124.
        if (outerEdgeRadius == 0 || innerEdgeRadius == 0) {
            final int radius = (width < height) ? width : height;
            final float fraction = 0.4231f; // fraction = R / R'
            final float fraction_ = 0.3526f; // fraction = r / r'
            // Outer circumference divided by 200, half of each dash's slot: π × 169.24 / 100 ≈
            // 5.32 for a 400 side.
            final float strokeWidth_ = (float) (Math.PI * (radius * fraction) / 100);
            final float outerRectFraction = 0.4615f;
            final float innerRectFraction = 0.31f;
            final float centerCircleFraction = 0.3076f;
            outerEdgeRadius = radius * fraction;
            innerEdgeRadius = radius * fraction_;
            innerCircleRadius = radius * centerCircleFraction;

            mDashPaint.setStrokeWidth(strokeWidth_);
            mOuterRect = new RectF(-radius * outerRectFraction, -radius * outerRectFraction, radius * outerRectFraction, radius * outerRectFraction);
            mInnerRect = new RectF(-radius * innerRectFraction, -radius * innerRectFraction, radius * innerRectFraction, radius * innerRectFraction);
        }

        canvas.translate(width / 2, height / 2);

        // Outer arc pair: thin stroke with the gradient, sweeping 100 and 80 degrees from the
        // animated start angles.
        mArcPaint.setStrokeWidth(outerArcWidth);
        mArcPaint.setShader(sweepGradient);
        canvas.drawArc(mOuterRect, outerDegree1, 100f, false, mArcPaint);
        canvas.drawArc(mOuterRect, outerDegree2, 80f, false, mArcPaint);

        mCirclePaint.setColor(backDashColor);
        canvas.drawCircle(0, 0, outerEdgeRadius, mCirclePaint);
        canvas.drawCircle(0, 0, innerEdgeRadius, mCirclePaint);
        mCirclePaint.setColor(innerCircleColor);
        canvas.drawCircle(0, 0, innerCircleRadius, mCirclePaint);
        mArcPaint.setStrokeWidth(innerArcWidth);
        // The shader must be cleared, otherwise the gradient would override the solid inner arc
        // colour.
        mArcPaint.setShader(null);
        mArcPaint.setColor(innerArcColor);
        canvas.drawArc(mInnerRect, innerDegree1, 100f, false, mArcPaint);
        canvas.drawArc(mInnerRect, innerDegree2, 65f, false, mArcPaint);

        // Each dash is drawn along the x-axis inside its own save/restore, so rotations don't
        // accumulate. Example: tempLevel 40 lights dashes 0 to 39, 144 degrees clockwise from the
        // top.
        for (int i = 0; i < 100; i++) {
            canvas.save();
            canvas.rotate(ROTATE_DEGREE + i * DEGREE);
            if (i < tempLevel) {
                mDashPaint.setColor(frontDashColor);
            } else {
                mDashPaint.setColor(backDashColor);
            }
            canvas.drawLine(outerEdgeRadius, 0, innerEdgeRadius, 0, mDashPaint);
            canvas.restore();
        }
    }


    public void setBatteryLevel(int level) {
        if (this.level != level) {
            this.level = level;
            postInvalidate();
        }
    }

    /**
     * Both animators share duration and decelerating curve. This one writes each tempLevel as a
     * percent into textView; the end listener writes the final level, and it also runs when the
     * animator is cancelled.
     */
    public void startAnimation(int duration, final TextView textView) {
        levelAnimator = ValueAnimator.ofInt(0, level);
        levelAnimator.setDuration(duration);
        levelAnimator.setInterpolator(mInterpolator);
        levelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                tempLevel = (int) ((Integer) animation.getAnimatedValue());
                textView.setText(PowerMasterUtils.buildBatteryPercentSpan(mContext, tempLevel + "%", needWhiteColor));
                postInvalidate();
            }
        });
        levelAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                textView.setText(PowerMasterUtils.buildBatteryPercentSpan(mContext, level + "%", needWhiteColor));
                super.onAnimationEnd(animation);
            }
        });
        levelAnimator.start();

        // Offsets arc angles from 1 to 270 degrees, turning inner arcs counter-clockwise and outer
        // ones clockwise; at 270 the inner starts are -455 and -255, the outer 170 and 20.
        degreeAnimator = ValueAnimator.ofInt(1, 270);
        degreeAnimator.setDuration(duration);
        degreeAnimator.setInterpolator(mInterpolator);
        degreeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                final int degree = (int) ((Integer) animation.getAnimatedValue());
                innerDegree1 = innerTemp1 - degree;
                innerDegree2 = innerTemp2 - degree;
                outerDegree1 = outerTemp1 + degree;
                outerDegree2 = outerTemp2 + degree;
                postInvalidate();
            }
        });
        degreeAnimator.start();
    }

    /**
     * Safe to call with nothing running; arc angles and tempLevel stay where the animation left
     * them.
     */
    public void stopAnimation() {
        if (levelAnimator != null) {
            levelAnimator.cancel();
            levelAnimator = null;
        }
        if (degreeAnimator != null) {
            degreeAnimator.cancel();
            degreeAnimator = null;
        }
    }

    /**
     * 将dip或dp值转换为px值，保证尺寸大小不变
     */
    public int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }


    /**
     * Uses invalidate, not postInvalidate, so call it on the UI thread; onDraw resets paint
     * colours each frame, so the new ones take effect.
     */
    public void initGaugeView(int frontDashColor, int backDashColor, int innerCircleColor,
                              int innerArcColor, int gradientStartColor, int gradientEndColor) {
        this.frontDashColor = frontDashColor;
        this.backDashColor = backDashColor;
        this.innerCircleColor = innerCircleColor;
        this.innerArcColor = innerArcColor;
        sweepGradient = createSweepShade(gradientStartColor, gradientEndColor);
        invalidate();
    }

}
