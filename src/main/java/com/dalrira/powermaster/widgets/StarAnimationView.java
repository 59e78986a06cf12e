/*
 * Draws eight star bitmaps that drift upward from just below the bottom edge and restart there
 * once they leave the top. Positions are fixed fractions of the view size, computed in onLayout,
 * while each star's speed (one of three density-scaled steps) and alpha are picked at random at
 * start and on every restart. Motion is driven by the draw pass itself: while started, onDraw
 * draws and moves the stars, and resetStarMove calls invalidate so another frame is requested.
 * startAnimation and stopAnimation toggle that loop and the view's visibility.
 */
package com.dalrira.powermaster.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dalrira.powermaster.R;

import java.util.ArrayList;
import java.util.Random;

public class StarAnimationView extends View {

    private final int mStarNum = 8;
    /**
     * Per-star {x, y} fractions of the view width and height; y above 1 places each star below the
     * bottom edge, e.g. 1.15 on a 1000 px tall view gives y 1150. There must be at least mStarNum
     * rows.
     */
    private static final float[][] STAR_LOCATION = { { 0.15f, 1.15f },
        { 0.2f, 1.17f }, { 0.35f, 1.13f }, { 0.48f, 1.08f },
        { 0.45f, 1.03f }, { 0.68f, 1.15f }, { 0.75f, 1.07f }, { 0.85f, 1.1f } };

    private ArrayList<StarInfo> mStarInfos;
    private Paint mPaint;
    private Bitmap mStarBitmap;
    private int mStarBitmapWidth;
    private int mStarBitmapHeight;
    private int mTotalWidth;
    private int mTotalHeight;
    private int mRaiseLowSpeed;
    private int mRaiseMidSpeed;
    private int mRaiseFastSpeed;
    private boolean isStarted = false;

    /**
     * Per-star state: base* is the restart position, position* the current top-left corner of the
     * bitmap in view pixels.
     */
    private class StarInfo {
        int baseX;
        int baseY;
        int positionX;
        int positionY;
        int raiseSpeed;
        float alpha;


        /**
         * A star is recycled only once its top has risen a full bitmap height above 0, i.e. it is
         * completely off the top; it then returns to its base Y with a new speed and alpha.
         */
        void resetPosition() {
            if (positionY <= -mStarBitmapHeight) {
                positionY = baseY;
                raiseSpeed = getRaiseSpeed();
                alpha = getAlphaValue(0.2f, 0.9f);
            }
        }
    }

    public StarAnimationView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public StarAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public StarAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        mStarInfos = new ArrayList<StarInfo>();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);

        initStarBitmap(context);
        initRaiseSpeeds(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        mTotalWidth = this.getWidth();
        mTotalHeight = this.getHeight();

        // Star positions depend on the laid-out size, so they are rebuilt on every layout pass,
        // sending all stars back to their start points.
        initStarInfo();
    }

    private void initStarBitmap(Context context) {
        mStarBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_star)).getBitmap();
        mStarBitmapWidth = mStarBitmap.getWidth();
        mStarBitmapHeight = mStarBitmap.getHeight();
    }

    private void initRaiseSpeeds(Context context) {
        // These are speeds in pixels per step. The (int) cast truncates: at density 2.0, 0.35 dp
        // is 0.7 px and would be 0, so each speed is kept at 1 px or more so that every star moves.
        mRaiseLowSpeed = Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.35f, context.getResources().getDisplayMetrics()));
        mRaiseMidSpeed = Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.55f, context.getResources().getDisplayMetrics()));
        mRaiseFastSpeed = Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.75f, context.getResources().getDisplayMetrics()));
    }

    private int getRaiseSpeed() {
        int returnSpeed;
        // Picks one of the three speeds with equal chance; nextInt(3) only yields 0 to 2, so the
        // default branch is never reached.
        switch (new Random().nextInt(3)) {
            case 0:
                returnSpeed = mRaiseLowSpeed;
                break;
            case 1:
                returnSpeed = mRaiseMidSpeed;
                break;
            case 2:
                returnSpeed = mRaiseFastSpeed;
                break;
            default:
                returnSpeed = mRaiseMidSpeed;
                break;
        }
        return returnSpeed;
    }

    private float getAlphaValue(float min, float max) {

        // A first draw strictly between min and max is returned; otherwise a second draw from [0,
        // 1) is returned without a range check.
        float alpha = (float) Math.random();
        if (min < alpha && alpha < max) {
            return alpha;
        } else {
            return (float) Math.random();
        }
    }

    private void initStarInfo() {
        mStarInfos.clear();
        for (int i = 0; i < mStarNum; i++) {
            StarInfo info = new StarInfo();
            float[] raletiveLocation = STAR_LOCATION[i];
            info.baseX = info.positionX = (int) (mTotalWidth * raletiveLocation[0]);
            info.baseY = info.positionY = (int) (mTotalHeight * raletiveLocation[1]);
            info.raiseSpeed = getRaiseSpeed();
            info.alpha = getAlphaValue(0.2f, 0.9f);
            mStarInfos.add(info);
        }
    }

    private void drawStarDynamic(Canvas canvas, StarInfo info, Paint paint) {
        int left = info.positionX;
        int top = info.positionY;
        Rect starRect = new Rect();
        starRect.set(left, top, left + mStarBitmapWidth, top + mStarBitmapHeight);

        canvas.save();
        canvas.drawBitmap(mStarBitmap, null, starRect, mPaint);
        canvas.restore();
    }

    private void resetStarMove() {
        for (int i = 0; i < mStarNum; i++) {
            StarInfo starInfo = mStarInfos.get(i);
            // Moves every star up by its speed, then recycles those that have left the top; the
            // invalidate schedules the next onDraw, which keeps the animation going.
            starInfo.positionY = starInfo.positionY - starInfo.raiseSpeed;
            starInfo.resetPosition();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each star's alpha is applied to the shared paint before drawing it; nothing is drawn or
        // moved until startAnimation sets isStarted.
        if (isStarted) {
            for (int i = 0; i < mStarNum; i++) {
                mPaint.setAlpha((int) (mStarInfos.get(i).alpha * 255f));
                drawStarDynamic(canvas, mStarInfos.get(i), null);
                resetStarMove();
            }
        }
    }

    public void startAnimation() {
        setVisibility(View.VISIBLE);
        isStarted = true;
        invalidate();
    }

    public void stopAnimation() {
        // Clearing isStarted stops the invalidate loop, because onDraw no longer calls
        // resetStarMove.
        setVisibility(View.GONE);
        isStarted = false;
    }

}
