/*
 * Draws a checkbox as one of two bitmaps, chosen in onStateChange from the checked state and
 * painted into a fixed rectangle that an optional GravityListener may move just before each draw.
 * The intrinsic and minimum size default to 26 dp, and the bitmaps are centered in that size once,
 * in the constructor, so a later setWidth or setHeight does not move them. start and stop drive a
 * progress value from 0 to 1 over animDuration by reposting a frame task about every 16 ms; the
 * scheduleSelf override sets the running flag, and it is cleared when progress reaches 1 or on
 * stop.
 */
package com.dalrira.android.widget.drawble;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.dalrira.android.common.R;

public class CheckBoxDrawable extends Drawable implements Animatable {
    private static final float FULL_SCALE = 1f;
    /**
     * The rectangle the current bitmap is scaled into; it starts equal to boundsRect and is the
     * object a GravityListener may rewrite.
     */
    private RectF drawRect;
    /**
     * The centered bitmap area in intrinsic-size coordinates, handed to the GravityListener as the
     * reference bounds.
     */
    private RectF boundsRect;
    private Paint paint;
    private Context context;
    private Bitmap checkedBitmap, uncheckedBitmap;
    private boolean running = false;
    private boolean checked = false;
    private boolean enabled = true;
    private long animStartTime;
    private float animProgress;
    private int width, height;
    private int spacing;
    private GravityListener gravityListener;
    private int animDuration;
    private int trackPadding;
    private int stateColor;
    private ColorStateList tint;

    private final Runnable animationTask = new Runnable() {
        @Override
        public void run() {
            updateAnimation();
        }
    };

    public CheckBoxDrawable(Context context) {

        int size = DensityUtils.dpToPx(context,26f);
        setWidth(size);
        setHeight(size);

        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        boundsRect = new RectF();
        drawRect = new RectF();

        Resources r = this.context.getResources();
        checkedBitmap = BitmapFactory.decodeResource(r,R.drawable.people_btn_check_on);
        uncheckedBitmap =  BitmapFactory.decodeResource(r,R.drawable.people_btn_check_off);

        // Center the bitmap inside the intrinsic size
        int bw = checkedBitmap.getWidth();
        // Offsets go negative when the bitmap is larger than the intrinsic size, and >> 1 rounds
        // toward negative infinity: width 52 and bitmap 48 give ox 2, while width 52 and bitmap 55
        // give ox -2.
        int ox = (width-bw) >> 1;
        int bh = checkedBitmap.getHeight();
        int oy = (height - bh) >> 1;


        // Both rects use the checked bitmap's size, so the unchecked bitmap is scaled to that same
        // rectangle.
        drawRect.set(ox,oy,ox+bw,oy+bh);
        boundsRect.set(ox,oy,ox+bw,oy+bh);

    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public int getMinimumWidth() {
        return width;
    }

    @Override
    public int getMinimumHeight() {
        return height;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    /**
     * Bounds are ignored; the drawing position comes from the constructor's rects and any
     * GravityListener adjustment.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
    }

    @Override
    public void draw(Canvas canvas) {
        // The listener runs on every draw and can change drawRect in place, because the bitmap is
        // then painted into that same object.
        if (gravityListener != null) {
            gravityListener.calculateGravity(this, boundsRect, drawRect);
        }
        drawState(canvas);
    }

    private void drawState(Canvas canvas) {
        if(checked){
            drawChecked(canvas);
        }else{
            drawUnchecked(canvas);
        }
    }

    private void drawChecked(Canvas canvas){
        canvas.drawBitmap(checkedBitmap,null,drawRect,paint);
    }

    private void drawUnchecked(Canvas canvas){
        canvas.drawBitmap(uncheckedBitmap,null,drawRect,paint);
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        // Only state_checked affects the drawing; the enabled flag is kept separately and is not
        // read here.
        boolean isChecked = ViewIdUtils.containsState(stateSet, android.R.attr.state_checked);
        boolean result = false;

        // Reporting a change and invalidating only when the value actually flips avoids redraws
        // when the same state set is applied again.
        if (checked != isChecked) {
            checked = isChecked;
            result = true;
            invalidateSelf();
        }
        return result;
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

    private void resetAnimation() {
        animStartTime = SystemClock.uptimeMillis();
        animProgress = 0f;
    }

    @Override
    public void start() {
        resetAnimation();
        // The first frame is posted about 16 ms ahead, and the scheduleSelf override marks the
        // drawable as running before posting.
        scheduleSelf(animationTask, SystemClock.uptimeMillis() + 16);
        invalidateSelf();
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(animationTask);
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void scheduleSelf(Runnable what, long when) {
        running = true;
        super.scheduleSelf(what, when);
    }

    private void updateAnimation() {
        // Progress is elapsed time over animDuration, capped at 1; for example, 150 ms into a 300
        // ms animation gives 0.5.
        animProgress = Math.min(FULL_SCALE, (SystemClock.uptimeMillis() - animStartTime) / (float) animDuration);
        if (animProgress == FULL_SCALE) {
            running = false;
        }
        // Once progress reaches 1 the running flag is false, so no further frame is posted and the
        // loop ends after this invalidate.
        if (isRunning()) {
            scheduleSelf(animationTask, SystemClock.uptimeMillis() + 16);
        }
        invalidateSelf();
    }

    public void setDuration(int duration) {
        this.animDuration = duration;
    }

    public void setGravityListener(GravityListener listener) {
        this.gravityListener = listener;
    }

    public void setStateAlpha(int alpha) {
    }

    public void setTintColor(int color) {
        tint = ColorStateList.valueOf(color);
    }

    public void setTintColorList(ColorStateList list) {
        tint = list;
    }

    public void setRippleSize(int size) {
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setInnerPadding(int padding) {
    }

    public void setOuterPadding(int padding) {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setAnimating(boolean animating) {
    }

    /**
     * Lets the owner reposition the content rect relative to the bounds rect at draw time.
     */
    public interface GravityListener {
        void calculateGravity(Drawable drawable, RectF bounds, RectF content);
    }

}
