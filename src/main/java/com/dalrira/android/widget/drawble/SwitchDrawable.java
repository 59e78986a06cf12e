/*
 * Draws a toggle switch as a Drawable: two state bitmaps centred in a fixed intrinsic box and
 * cross-faded, with a white pill-shaped thumb on top that slides between two ends of the track.
 * The host view's checked state arrives through onStateChange, which flips the checked field and,
 * unless animation is suppressed or disabled, calls start. Starting either runs two animators that
 * write fadeProgress and moveProgress, or a self-scheduled frame loop that writes moveProgress
 * only, and the updates request redraws through invalidateSelf. draw then picks one of two
 * transition painters by the checked field. While isRunning is true it places the thumb's two ends
 * from those progress values, otherwise at a fixed rest end, and direction mirrors both.
 */
package com.dalrira.android.widget.drawble;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.animation.DecelerateInterpolator;

import com.dalrira.android.widget.QkSwitch;

/**
 * The thumb's two ends follow separate progress values, so the thumb can stretch while one end
 * leads the other; bitmaps are laid out from the intrinsic box, the thumb from the current bounds.
 */
public class SwitchDrawable  extends Drawable  implements Animatable {
    private long startTime;
    /**
     * True while a toggle animator set runs or after a frame is posted through scheduleSelf; both
     * painters read it via isRunning to choose between progress-driven and resting thumb
     * positions.
     */
    private boolean animating = false;
    /**
     * Mirrors android.R.attr.state_checked from the last state set and selects which painter draw
     * uses.
     */
    private boolean checked = false;
    /**
     * Both this flag and animationEnabled are checked in onStateChange; either one blocking skips
     * start, so the next draw shows the resting position.
     */
    private boolean suppressAnimation = false;
    private boolean animationEnabled = true; // 是否允许状态变化时播放动画

    /**
     * Fraction from 0 to 1 that places the thumb's right-hand arc; start resets it to 0.
     */
    private float moveProgress;
    int grayColorDark = Color.rgb(217, 217, 217);
    int grayColorLight = Color.rgb(227, 227, 227);
    /**
     * Fraction from 0 to 1 that places the thumb's left-hand arc and sets the bitmap cross-fade
     * alpha; only the animators write it.
     */
    private float fadeProgress;

    /**
     * Base animation length in milliseconds, 200 by default; animateToggle lengthens one of its
     * two animators past it, and onFrame divides elapsed time by it, so it must stay positive.
     */
    private int duration;
    private int backgroundColor;
    private int direction = 0; // 0 表示正方向，1 表示反方向
    /**
     * Scratch rectangles for the thumb's two end arcs, refilled on every draw so no rectangle is
     * allocated per frame.
     */
    RectF leftArcRect = new RectF();
    RectF rightArcRect = new RectF();
    /**
     * Outline cached by getTrackPath; built from the bounds at its first call and not rebuilt when
     * the bounds change.
     */
    private Path trackPath;
    private Context context;
    public boolean visible = true;
    public void setSuppressAnimation(boolean suppress) {
        this.suppressAnimation = suppress;
    }
    // 设置是否启用动画
    public void setAnimationEnabled(boolean enabled) {
        this.animationEnabled = enabled;
    }
    // 获取动画是否启用
    public boolean isAnimationEnabled() {
        return animationEnabled;
    }
    /**
     * fillPaint paints the white thumb with a soft drop shadow, and setAlpha and setColorFilter
     * act on it alone.
     */
    private Paint fillPaint,shadowPaint,thumbShadowPaint;
    private Paint bitmapPaint;
    private Paint strokePaint;
    /**
     * Track rectangle, trackWidth by trackHeight, centred on the drawable's bounds by
     * onBoundsChange; draw and getTrackPath read its centre.
     */
    private RectF bounds;
    private int bitmapHeight;
    private int bitmapWidth;
    private Bitmap unselectedBitmap;
    private Bitmap currentBitmap;
    private Bitmap selectedBitmap;
    /**
     * Top-left corner for both bitmaps, centring them in the viewWidth by viewHeight box measured
     * from the canvas origin rather than from the bounds.
     */
    int bitmapLeft;
    int bitmapTop;
    /**
     * Half the current bitmap's height; draw uses it as the thumb radius, and the painters
     * subtract insetPx from it.
     */
    int bitmapRadius;
    private int selectedResId;
    private int shadowRadiusPx;
    private int viewWidth;
    private int viewHeight;
    int strokeWidthPx;
    private int onePx;
    private int insetPx;
    int centerXPx;
    /**
     * The thumb's rest centres lie at track centre minus travelPx plus radius, and at track centre
     * plus travelPx minus radius.
     */
    int travelPx;
    float leftX;
    float centerY;
    float rightX;
    float centerYEnd;

    int centerYPx;
    float thumbStartX;
    float thumbEndX;
    int trackWidth;
    int trackHeight;
    /**
     * Path the painters reset and refill on every draw with the current thumb outline.
     */
    Path clipPath;
    /**
     * Frame-loop callback posted when pendingStart is set; each run calls onFrame, which may post
     * it again.
     */
    private final Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            onFrame();
        }
    }; 
    
    // 为 true 时 start() 使用逐帧调度而不是属性动画
    boolean pendingStart = false;
    private QkSwitch switchView;

    // 设置选中状态的位图资源
    public void setSelectedResId(int resId) {
        // Decoding relies on the context stored by the constructor; the new bitmap becomes both
        // the selected and the displayed bitmap, and setSelectedBitmap then recomputes its size
        // and centre.
        selectedResId = resId;
        selectedBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        currentBitmap = selectedBitmap; // 更新当前位图
        // 更新其他相关属性
        setSelectedBitmap(currentBitmap);
    }

  public void setUnselectedResId(int resId) {
        // Replaces only the unselected bitmap without measuring it, because drawing places it at
        // the displayed bitmap's offsets.
        unselectedBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
  }
    public void setSelectedBitmap(Bitmap bitmap) {
        // A null bitmap is ignored and the old layout kept. Example: with viewWidth 41 and a
        // bitmap 40 wide, integer division gives bitmapLeft = 20 - 20 = 0.
        if (bitmap != null) {
            currentBitmap = bitmap;
            bitmapTop = viewHeight / 2 - currentBitmap.getHeight() / 2;
            bitmapLeft = viewWidth / 2 - currentBitmap.getWidth() / 2;
            bitmapWidth = currentBitmap.getWidth();
            bitmapHeight = currentBitmap.getHeight();
            bitmapRadius = bitmapHeight / 2;
        }
    }

    public void setUnselectedBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            unselectedBitmap = bitmap;
        }
    }
    /**
     * Sizes are converted from dp once here: the intrinsic box is the 40 by 24 dp track plus 1 dp
     * of width and 10 dp of height, and the thumb's rest ends are placed using a 20 dp half-span.
     */
    public SwitchDrawable(Context context) {
        setBackgroundColor(0xFFD9D9D9);

        setDuration(200);

        this.context = context;
        onePx = DensityUtils.dpToPx(this.context, 1f);
        shadowRadiusPx = DensityUtils.dpToPx(this.context, 2f);
        insetPx = DensityUtils.dpToPx(this.context, 2);
        trackWidth = DensityUtils.dpToPx(this.context, 40);
        travelPx = DensityUtils.dpToPx(this.context, 20);
        trackHeight = DensityUtils.dpToPx(this.context, 24);
        viewWidth = trackWidth + onePx;
        viewHeight = trackHeight +onePx* 10;
        strokeWidthPx = onePx;
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(0);
        fillPaint.setColor(Color.WHITE);
        // The thumb fill casts a 2 dp blurred shadow, offset 2 dp downward, in translucent black.
        fillPaint.setShadowLayer(shadowRadiusPx, 0, shadowRadiusPx, Color.argb(61, 0, 0, 0));

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);

        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setStrokeWidth(0);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setShadowLayer(30f, 5f, 2f, Color.argb(125, 255, 0, 0));


        // 带阴影的画笔 thumbShadowPaint
        thumbShadowPaint = new Paint();
        thumbShadowPaint.setAntiAlias(true);

        thumbShadowPaint.setStyle(Paint.Style.FILL);
        thumbShadowPaint.setStrokeWidth(0);
        thumbShadowPaint.setColor(Color.BLACK);
        thumbShadowPaint.setShadowLayer(onePx*8, 0, onePx*8, Color.argb(255 , 0, 0, 0));
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setStyle(Paint.Style.FILL);


        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setStrokeWidth(onePx);
        strokePaint.setColor(Color.WHITE);

        // 加载并初始化位图
        int resourceId = context.getResources().getIdentifier("qkwidget_switch_select", "drawable", context.getPackageName());
        // Bitmaps are looked up by resource name in the app's own package, so those drawables must
        // exist there; the selected bitmap's size is read a few lines below.
        selectedResId =resourceId;
        selectedBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        currentBitmap = selectedBitmap; // 当前显示选中状态的位图
        int resourceId2 = context.getResources().getIdentifier("qkwidget_switch_unselect", "drawable", context.getPackageName());
        unselectedBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId2);

        // 初始化位置和剪裁路径
        bitmapTop = viewHeight / 2 - currentBitmap.getHeight() / 2;
        // Centres the selected bitmap in the intrinsic box, the same way setSelectedBitmap does
        // for later replacements.
        bitmapLeft = viewWidth / 2 - currentBitmap.getWidth() / 2;
        centerXPx = viewWidth / 2; // Center X coordinate
         centerYPx = viewHeight / 2;
        clipPath = new Path();
        bounds = new RectF();

        bitmapWidth = currentBitmap.getWidth();
        bitmapHeight = currentBitmap.getHeight();
        bitmapRadius = bitmapHeight / 2;


    }

    /**
     * Same setup as the one-argument constructor, and it also keeps the host switch view.
     */
    public SwitchDrawable(Context context,QkSwitch switchView){
        this(context);
        this.switchView=switchView;
    }

    /**
     * The intrinsic and minimum sizes report the fixed dp-derived box, so the host is sized to it
     * whatever the bitmap size.
     */
    @Override
    public int getIntrinsicWidth() {
        return viewWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return viewHeight;
    }

    @Override
    public int getMinimumWidth() {
        return viewWidth;
    }

    @Override
    public int getMinimumHeight() {
        return viewHeight;
    }

    /**
     * Returning true makes a view pass its drawable state to setState, which is how state_checked
     * reaches onStateChange.
     */
    @Override
    public boolean isStateful() {
        // 是否需要响应状态变化
        return true;
    }

    // 以绘制区域中心确定开关轨道范围
    @Override
    protected void onBoundsChange(Rect bounds) {
        // 重写 onBoundsChange 来获取绘制区域 rect
        this.bounds.set(
                bounds.exactCenterX() - (float) (trackWidth / 2),
                bounds.exactCenterY() - (float) (trackHeight / 2),
                bounds.exactCenterX() + (float) (trackWidth / 2),
                bounds.exactCenterY() + (float) (trackHeight / 2)
        );
    }

    /**
     * Recomputes the thumb's two rest centres from the bounds on every draw: for example, centre X
     * 60, travelPx 40 and radius 24 give leftX 44 and rightX 76, and both share the bounds' centre
     * Y.
     */
    @Override
    public void draw(Canvas canvas) {

            float radius = bitmapRadius;
            // 计算中心点
            float centerXLeftSide = bounds.centerX(); // 中心点的 X 坐标
            float centerYLeftSide = bounds.centerY(); // 中心点的 Y 坐标

            leftX = centerXLeftSide - travelPx + radius;
            centerY = centerYLeftSide;
            rightX = centerXLeftSide + travelPx - bitmapRadius;
            centerYEnd = centerYLeftSide;

        // 保存当前画布状态
        canvas.save();

        if (isReversed()) {
       }
        // When direction is 0, the checked state rests the thumb at rightX through
        // drawReverseTransition and the unchecked state rests it at leftX through
        // drawForwardTransition.
        if (checked) {
            // 绘制反方向动画，传递轨迹路径
            drawReverseTransition(canvas, radius, leftX, centerY, rightX, centerYEnd, clipPath);
        } else {
            // 绘制正方向动画，传递轨迹路径
            drawForwardTransition(canvas, radius, leftX, centerY, rightX, centerYEnd, clipPath);
        }
        // 恢复画布状态
        canvas.restore();
    }
    /**
     * Builds a stadium outline once, with its left cap centred 2 dp right of centre minus travelPx
     * plus radius and its right cap at the right rest centre; later calls return the same object
     * even if the bounds or radius differ.
     */
    public Path getTrackPath(float radius) {
        // The path is built once and cached
        if (trackPath == null) {
            // 计算中心点
            float centerX = this.bounds.centerX(); // 中心点的 X 坐标
            float centerY = this.bounds.centerY(); // 中心点的 Y 坐标

            float drawableStartX = centerX - travelPx + radius+onePx*2; // Rectangle start X
            float drawableEndX = centerX + travelPx - bitmapRadius; // Rectangle end X

            // Create a path for the rounded rectangle
            trackPath = new Path();
            trackPath.reset();

            // Move to the bottom of the left semicircle
            trackPath.moveTo(drawableStartX, centerY + radius);

            // Left semicircle, from bottom over the left side to top (clockwise)
            RectF leftArc = new RectF();
            leftArc.set(drawableStartX - radius, centerY - radius, drawableStartX + radius, centerY + radius);
            // A 180-degree sweep from 90 degrees runs from the bottom through the left side to the
            // top; the right arc below mirrors it from -90.
            trackPath.addArc(leftArc, 90, 180);

            // Straight line along the top to the right semicircle
            trackPath.lineTo(drawableEndX, centerY - radius);

            // Right semicircle, from top over the right side to bottom (clockwise)
            RectF rightArc = new RectF();
            rightArc.set(drawableEndX - radius, centerY - radius, drawableEndX + radius, centerY + radius);
            trackPath.addArc(rightArc, -90, 180);

            // Line back to the left semicircle's starting point
            trackPath.lineTo(drawableStartX, centerY + radius);
        }
        return trackPath;
    }

    /**
     * 绘制正方向动画
     */
    private void drawForwardTransition(Canvas canvas, float radius, float startX, float startY, float endX, float endY, Path trackPath) {
        // 保持整体白色部分的半径与起始和终结状态一致
        float realRadius = radius - insetPx; // 白色滑块半径为位图半径减去内边距
        float currentLeftX;
        float currentRightX;
        int fadeAlpha;
        // While running, fadeProgress drives the left-hand arc and moveProgress the right-hand
        // one, both moving from endX toward startX unless reversed. Example: endX 76, startX 44,
        // fadeProgress 0.5 and moveProgress 0.75 give left 60 and right 52, so the thumb is
        // stretched between them.
        if (isRunning()) {
            // 左半圆圈（白色）随进度移动
            float progress = fadeProgress;
            if (isReversed()) {
                currentLeftX = startX + (endX - startX) * progress;
                currentRightX = startX + (endX - startX) * moveProgress;
            } else {
                currentLeftX = endX - (endX - startX) * progress;
                currentRightX = endX - (endX - startX) * moveProgress;
            }


            // 计算透明度（从 0 渐变到 255）
            fadeAlpha = (int) (255 * progress);
            // 设置 bitmap 透明度
            bitmapPaint.setAlpha(fadeAlpha);
             // 颜色渐变
            float fadeProgress = progress;
            int fillStartColor = Color.WHITE;
            int fillEndColor = backgroundColor;
            int fillColor = ColorUtils.blendColors(fillStartColor, fillEndColor, fadeProgress);

        } else {
            // 停止状态
            fadeAlpha = 255; // 默认透明度
            // At rest both arcs coincide at startX, or at endX when reversed, so the thumb is a
            // circle, and the unselected bitmap is fully opaque.
            if (isReversed()) {
                currentLeftX = endX;
                currentRightX = endX;
            } else {
                currentLeftX = startX;
                currentRightX = startX;
            }
        }
        //目的背景bitmap
        // 两张位图使用互补的透明度
        int alpha = fadeAlpha;
        bitmapPaint.setAlpha(alpha);
        // Cross-fade: the unselected bitmap takes fadeAlpha and currentBitmap the complement, so
        // their alphas sum to 255; at rest currentBitmap is drawn fully transparent.
        canvas.drawBitmap(unselectedBitmap, bitmapLeft, bitmapTop, bitmapPaint);

        //原始背景bitmap
        alpha = 255-alpha;
        bitmapPaint.setAlpha(alpha);
        canvas.drawBitmap(currentBitmap, bitmapLeft, bitmapTop, bitmapPaint);


        // 每帧重新定义矩形区域并绘制白色半圆圈
        // 定义左半矩形区域
        leftArcRect.set(
                currentLeftX - (realRadius),
                startY - realRadius,
                currentLeftX + (realRadius),
                startY + realRadius
        );

        // 定义右半矩形区域
        rightArcRect.set(
                currentRightX - realRadius,
                endY - realRadius,
                currentRightX + realRadius,
                endY + realRadius
        );

        // 创建圆角矩形路径内部白色半圆
        trackPath.reset();
        // The outline joins the right half of the left-hand arc to the left half of the right-hand
        // arc, so the thumb stretches as the two ends separate and is a plain circle when they
        // coincide.
        trackPath.moveTo(currentLeftX, startY - realRadius);
        trackPath.addArc(leftArcRect, 270, 180); // Clockwise
        trackPath.lineTo(currentRightX, endY + realRadius);
        trackPath.addArc(rightArcRect, 90, 180); // Clockwise
        trackPath.lineTo(currentLeftX, startY - realRadius);

        canvas.drawPath(trackPath, fillPaint);
    }

    /**
     * 绘制反方向动画
     */
    private void drawReverseTransition(Canvas canvas, float radius, float startX, float startY, float endX, float endY, Path trackPath) {
        // 保持整体白色部分的半径与起始和终结状态一致
        float realRadius = radius - insetPx; // 白色滑块半径为位图半径减去内边距
        float currentLeftX ;
        float currentRightX ;
        int fadeAlpha;
        // Mirror of the forward painter, with the ends moving from startX toward endX, or back
        // when reversed. Example: startX 44, endX 76, fadeProgress 0.75 and moveProgress 0.5 give
        // left 68 and right 60; when checked and not reversed, animateToggle lengthens the move
        // animator, so the right-hand arc trails.
        if (isRunning()) {
            float progress = fadeProgress;
            float progress1 = 1 - fadeProgress;
            // 左半圆圈（白色）随进度移动
            if (isReversed()) {
                currentLeftX = endX - (endX - startX) * progress;
                currentRightX = endX - (endX - startX) * moveProgress;
            } else {
                currentLeftX = startX + (endX - startX) * progress;
                currentRightX = startX + (endX - startX) * moveProgress;
            }
            // 计算透明度（从 0 渐变到 255）
            fadeAlpha = (int) (255 * progress);
            // 设置 bitmap 透明度
            bitmapPaint.setAlpha(fadeAlpha);
            // 颜色渐变
            float fadeProgress = progress1;
            int fillStartColor;
            int fillEndColor;
            if(isReversed()) {
                fillStartColor = backgroundColor;
                fillEndColor = 0x00FFFFFF;
            } else {
                fillStartColor = backgroundColor;
                fillEndColor = Color.WHITE;
            }
            int fillColor = ColorUtils.blendColors(fillStartColor, fillEndColor, progress);
        } else {
            fadeAlpha = 255; // 默认透明度
            // At rest the thumb sits at endX, or at startX when reversed, and currentBitmap is
            // fully opaque over a transparent unselected bitmap.
            if (isReversed()) {
                currentLeftX = startX;
                currentRightX = startX;
            } else {
                currentLeftX = endX;
                currentRightX = endX;
            }
       }
           // 目的背景bitmap
           int alpha = fadeAlpha;
           bitmapPaint.setAlpha(alpha);
           // The bitmap roles are swapped relative to the forward painter: currentBitmap fades in
           // with fadeAlpha while the unselected bitmap fades out.
           canvas.drawBitmap(currentBitmap, bitmapLeft, bitmapTop, bitmapPaint);
         // 原始背景bitmap
           alpha = 255-alpha;
           bitmapPaint.setAlpha(alpha);
           canvas.drawBitmap(unselectedBitmap, bitmapLeft, bitmapTop, bitmapPaint);

          // 每帧重新定义矩形区域并绘制白色半圆圈
           // 定义左半矩形区域
           leftArcRect.set(
                currentLeftX - (realRadius),
                startY  - realRadius,
                   currentLeftX  + (realRadius),
                startY  + realRadius
        );

     // 定义右半矩形区域
        rightArcRect.set(
              currentRightX  - realRadius,
                 endY - realRadius,
                 currentRightX  + realRadius,
                 endY + realRadius
           );

      // 创建圆角矩形路径内部白色半圆
        trackPath.reset();
        trackPath.moveTo(currentLeftX, startY - realRadius);
        trackPath.addArc(leftArcRect, 270, 180); // Clockwise
       trackPath.lineTo(currentRightX, endY + realRadius);
        trackPath.addArc(rightArcRect, 90, 180); // Clockwise
                trackPath.lineTo(currentLeftX, startY- realRadius);

      canvas.drawPath(trackPath, fillPaint);
    }

    /**
     * Acts only when state_checked changes, so repeated state sets with the same value return
     * false and start nothing; other state bits are ignored.
     */
    @Override
    protected boolean onStateChange(final int[] stateSet) {
        boolean changed = false;

        final boolean isChecked = ViewIdUtils.containsState(stateSet, android.R.attr.state_checked);
        if (checked != isChecked) {
            checked = isChecked;

            changed = true;
            // When either flag blocks, checked still changes, and the next draw shows the new rest
            // position without animating.
            if (!suppressAnimation && animationEnabled) {
                start(); // 开始动画序列
            }
        }

        return changed;
    }
    /**
     * Only fillPaint is affected; bitmapPaint's alpha is overwritten on every draw by the
     * cross-fade.
     */
    @Override
    public void setAlpha(int alpha) {
        // 实现透明度设置
        fillPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        fillPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // 返回透明状态
        return PixelFormat.TRANSLUCENT;
    }


    /**
     * Marks the frame loop's time origin and puts moveProgress back to 0 before either animation
     * path begins.
     */
    private void resetStartTime() {
        startTime = SystemClock.uptimeMillis();
        moveProgress = 0f;
    }


    /**
     * pendingStart selects the path: false runs animateToggle's pair of animators, true posts the
     * frame loop. A call during a running animation starts a new run without stopping the old one.
     */
    @Override
    public void start() {
        resetStartTime();
       if (!pendingStart) {
        animateToggle();
    } else {
        scheduleFrame();
    }
    }


    /**
     * 动画补间
     */
    public void animateToggle() {
        // Extra milliseconds added to one of the two animators so that one thumb end leads: when
        // checked, they go to move if not reversed and to fade if reversed, and unchecked does the
        // opposite. With the default 200, one animator runs 200 ms and the other 300 ms.
        long align = 100;
        long moveDuration = duration;
        long fadeDuration = duration;

        if (isReversed()) {
        }
        if (checked) {
            if (isReversed()) {
                fadeDuration += align;
            } else {
                moveDuration += align;
            }
        } else {
            if (isReversed()) {
                moveDuration += align;
            } else {
                fadeDuration += align;
            }
        }

        // The int range 0 to 100 only gives the animator something to run; the listeners read
        // getAnimatedFraction, which the set's DecelerateInterpolator eases.
        ValueAnimator fadeAnimator = ObjectAnimator.ofInt(0, 100);
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fadeProgress = animation.getAnimatedFraction();
                invalidateSelf();
            }
        });
        fadeAnimator.setDuration(fadeDuration);

        // Animator for thumb move
        ValueAnimator moveAnimator = ObjectAnimator.ofInt(0, 100);
        moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveProgress = animation.getAnimatedFraction();
                invalidateSelf();
            }
        });
        moveAnimator.setDuration(moveDuration);

        // Set up the AnimatorSet for fade and move animations
        AnimatorSet thumbAnimatorSet = new AnimatorSet();
        // Both animators start together; animating turns true when the set starts and false when
        // it ends, and that is what makes draw use the progress values.
        thumbAnimatorSet.playTogether(fadeAnimator, moveAnimator);
        thumbAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        thumbAnimatorSet.setInterpolator(new DecelerateInterpolator());
        thumbAnimatorSet.start();
    }


    /**
     * 仅播放滑块的渐变动画
     */
    public void animateThumbFade() {
        // Runs fadeProgress alone over duration without touching animating, so the painters use it
        // only while isRunning is true because of another animation.
        ValueAnimator fadeAnimator = ObjectAnimator.ofInt(0, 100);
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fadeProgress = animation.getAnimatedFraction();

                invalidateSelf();
            }
        });
        fadeAnimator.setDuration(duration);
        fadeAnimator.start();

    }

    /**
     * Posts the first frame FRAME_DELAY_MS ahead; going through scheduleSelf sets animating, so
     * isRunning is true from this point.
     */
    private void scheduleFrame() {
        scheduleSelf(frameRunnable, SystemClock.uptimeMillis() + ViewIdUtils.FRAME_DELAY_MS);
        invalidateSelf();
    }


    @Override
    public void stop() {

    }

    @Override
    public boolean isRunning() {
        return animating;
    }

    /**
     * Raises animating before handing the callback to the Drawable's normal scheduling, so any
     * posted frame counts as running.
     */
    @Override
    public void scheduleSelf(Runnable what, long when) {
        animating = true;
        super.scheduleSelf(what, when);
    }

    private void onFrame() {
        // Example: with duration 200 and 50 ms since start this gives 0.25, and past 200 ms it
        // clamps to 1.
        moveProgress = Math.min(1f, (float) (SystemClock.uptimeMillis() - startTime) / duration);
        // At 1 the loop ends by clearing animating and not reposting; otherwise it reposts while
        // running and requests a redraw.
        if (moveProgress == 1f) {
            animating = false;
        } else {
            if (isRunning()) {
                scheduleSelf(frameRunnable, SystemClock.uptimeMillis() + ViewIdUtils.FRAME_DELAY_MS);
            }
            invalidateSelf();
        }
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setDuration(final int duration) {
        this.duration = duration;
    }


    /**
     * Swaps only the displayed bitmap and redraws; it changes neither the checked field nor the
     * thumb, and it starts no animation.
     */
    public void setChecked(boolean checked){
        if(checked){
            currentBitmap = selectedBitmap;
      }else{
            currentBitmap=unselectedBitmap;
        }
        invalidateSelf();
    }
    // 设置动画方向
    public void setDirection(int direction) {
        this.direction = direction;
    }

    // 判断当前动画是否为反方向
    public boolean isReversed() {
        // Any value other than 1 counts as the forward direction.
        return direction == 1;
    }
}
