/*
 * Plays a one-shot cooling animation: a ring bitmap with a spinning overlay, snowflakes streaking
 * outward from a centre point along rotated rays, and a caption. All geometry is computed once in
 * init from screen display metrics, not from the view's laid-out size. startSnowAnimation resets
 * the particles and runs a ValueAnimator whose updates set the rotation angle and view alpha and
 * call invalidate; each onDraw then advances every particle by one step. Over the last fifth of
 * the run the view fades out, and at the end it is set to GONE and the registered listener is
 * told.
 */
package com.dalrira.powermaster.annimation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dalrira.powermaster.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SnowView extends View {
    private Paint mPaint;
    private Paint mTextPaint;

    private int mCx;
    private int mCy;
    private String mCoolingText;

    private int mTextX;
    private int mTextY;
    
    /**
     * Rotation in degrees for the overlay bitmap, written by the animator's update listener.
     */
    private float mSnowRolatDegree;
    private RectF mSnowWheelBitmapRect;
    private RectF mSnowRolateBitmapRect;
    private RectF mSnowRect;
    private int mSnowWidthH;
    private Paint mSnowPaint;

    private Bitmap mSnowWheelBgBitmp;
    private Bitmap mSnowRotateBitmap;
    private Bitmap mSnow;

    private int mRadius;

    /**
     * Three rings of 15 points each, filled once by buildPoints during init.
     */
    private List<SnowPoint> listPoints = new ArrayList<SnowPoint>(10);
    private List<SnowPoint> listPoints1 = new ArrayList<SnowPoint>(10);
    private List<SnowPoint> listPoints2 = new ArrayList<SnowPoint>(10);
    private final Random random = new Random();
    /**
     * Scratch line reused by getLine, so each call overwrites the previous result.
     */
    private Line line = new Line();
    /**
     * Gates all drawing in onDraw; it is set true on start and no shown code sets it back.
     */
    public boolean isStartSnow = false;
    
    public SnowView(Context context) {
        super(context);
        init(context);
    }

    public SnowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SnowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    private int mAlphaLoc;
    private SnowParticles mSnowUtil;
    private Context mContext;
    private void init(Context context) {
        mContext = context;
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels ;
        
        int titlebarHeight = getResources().getDimensionPixelSize(R.dimen.title_bar_height);
        int statusbarHeight = getResources().getDimensionPixelSize(R.dimen.status_bar_height);
        mCx = width >> 1 ;
        // The centre is half the screen height minus the title and status bar heights, so it
        // matches a view placed below both bars.
        mCy = (height >> 1 ) - (titlebarHeight + statusbarHeight);
        mRadius = context.getResources().getDimensionPixelSize(R.dimen.heatsource_circle_radius);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(2);
        mPaint.setColor(Color.BLUE);
        mPaint.setStyle(Style.FILL);
        // Shades from transparent at the centre to translucent blue at mRadius, clamping beyond
        // it.
        RadialGradient gradient = new RadialGradient(mCx, mCy, mRadius,
                new int[] {
                        0, 0x452f9df0
                }, null,
                Shader.TileMode.CLAMP);
        mPaint.setShader(gradient);
        buildPoints();

        mSnowWheelBitmapRect = new RectF();
        mSnowWheelBgBitmp = BitmapFactory.decodeResource(
                getResources(),
                R.drawable.hs_snow_wheel);
        int snowWheelBitmpW_H = mSnowWheelBgBitmp.getWidth() >> 1;
        int snowWheelBitmpH_H = mSnowWheelBgBitmp.getHeight() >> 1;
        mSnowWheelBitmapRect.set(mCx - snowWheelBitmpW_H,
                mCy - snowWheelBitmpH_H,
                mCx + snowWheelBitmpW_H,
                mCy + snowWheelBitmpH_H);
        mSnowRotateBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.hs_snow_rolate);
        int snowRolateBitmapW_H = mSnowRotateBitmap.getWidth() >> 1;
        int snowRolateBitmapH_H = mSnowRotateBitmap.getHeight() >> 1;
        mSnowRolateBitmapRect = new RectF();
        mSnowRolateBitmapRect.set(mCx - snowRolateBitmapW_H,
                mCy - snowRolateBitmapH_H,
                mCx + snowRolateBitmapW_H,
                mCy + snowRolateBitmapH_H);
        mSnow = BitmapFactory.decodeResource(
                getResources(),
                R.drawable.hs_snow);
        mSnowRect = new RectF();
        mSnowWidthH = mSnow.getWidth() >> 1;
        int snowHeightH = mSnow.getHeight() >> 1;
        mSnowRect.set(mCx - mSnowWidthH,
                mCy - snowHeightH,
                mCx + mSnowWidthH,
                mCy + snowHeightH);
        
        mSnowPaint = new Paint();
        mSnowPaint.setStyle(Style.FILL);
        mSnowPaint.setColor(Color.RED);
        
        mTextPaint = new Paint();
        mTextPaint.setStyle(Style.FILL);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.temperature_cooling_text_size));
        mCoolingText = getResources().getString(R.string.temperature_optimizing);
        mTextX = (int) ((width - mTextPaint.measureText(mCoolingText)) / 2);
        // The caption sits below the wheel's bottom edge, pushed down by a further status bar
        // height.
        mTextY = mCy + snowWheelBitmpH_H + statusbarHeight ;
        // Distance in pixels over which a flake fades in after passing the centre.
        mAlphaLoc = dpToPx(100);
        
    }

    private void buildPoints() {
        // 24 degrees times 15 points covers exactly one full turn.
        double step = Math.toRadians(24.0);
        buildPointsList(step, listPoints);
        buildPointsList(step, listPoints1);
        buildPointsList(step, listPoints2);
    }

    private void buildPointsList(double step, List<SnowPoint> points) {
        for (int i = 0; i < 15; i++) {
            SnowPoint point = new SnowPoint();
            float sPx = mCx + mRadius * (float)Math.sin(i * step);
            // This simplifies to mCy - mRadius * cos, so i = 0 lands at the top of the circle
            // (mCx, mCy - mRadius) and points advance clockwise on screen.
            float sPy = mCy - mRadius + mRadius * (1.0f - (float)Math.cos(i * step));
            point.startX = sPx;
            point.startY = sPy;
            setPointChangeLocRadio(point);
            getLineExtendsPoint(point, mCx, mCy, sPx, sPy,point.eventPointStartRadio);
            points.add(point);
        }
    }
    
    /**
     * Moves (x, y) along the ray from the base point by radio times its distance, giving p + (p -
     * base) * radio; negative radio moves it inward. For base (500, 800), point (500, 600) and
     * radio 0.05 the result is (500, 590).
     */
    private void getLineExtendsPoint(SnowPoint originPoint,float baseX,float baseY,float x,float y,float radio) {
        // A vertical ray has no finite slope, so it is extended directly in y; this is hit at i =
        // 0, where sin is exactly zero.
        if(x == baseX) {
            originPoint.setExtendPos(baseX, y + (y - baseY) * radio);
        } else{
            getLine(line,baseX, baseY, x, y);
            final float localXLocExt = x + ((x - baseX) * radio);
            originPoint.setExtendPos(localXLocExt,
                    (line.slope * localXLocExt) + line.intercept );
        }
    }

    /**
     * Stores the line through two points in the shared Line object; the x values must differ or
     * the slope divides by zero.
     */
    private void getLine(Line line,final float sPx, final float sPy, final float cPx,
            final float cPy) {
        line.slope = (cPy - sPy) / (cPx - sPx);
        line.intercept = cPy - (line.slope * cPx);
    }
     float eventPointStartRadio = 0.1f;
     float eventPointRadioOff = 0.1f;
    private void setPointChangeLocRadio(SnowPoint point) {
        // (0.5 - [0, 1)) * 0.1 puts the start ratio in (-0.05, 0.05].
        point.eventPointStartRadio = (0.5f - random.nextFloat()) * eventPointStartRadio;
        // The change ratio always moves toward zero by up to eventPointRadioOff and may cross it;
        // start 0.03 with a random value of 0.4 gives -0.01.
        if(point.eventPointStartRadio > 0) {
            point.eventPointChangeRadio = point.eventPointStartRadio 
                    - (random.nextFloat() * eventPointRadioOff);
        }else{
            point.eventPointChangeRadio = point.eventPointStartRadio 
                    + (random.nextFloat() * eventPointRadioOff);
        }
    }

    private void drawSnowBg(Canvas canvas) {
        if (mSnowWheelBgBitmp != null) {
            canvas.drawBitmap(mSnowWheelBgBitmp, null, mSnowWheelBitmapRect, mPaint);
        }

        if (mSnowRotateBitmap != null) {
            // save and restore keep the rotation from reaching the flakes and text drawn
            // afterwards.
            canvas.save();
            canvas.rotate(mSnowRolatDegree,mCx,mCy);
            canvas.drawBitmap(mSnowRotateBitmap, null, mSnowRolateBitmapRect, mPaint);
            canvas.restore();
        }

    }

    private OnAnimationEndListener mOnAnimationEndListener;
    public void registerAnimationEndListener(OnAnimationEndListener listener) {
        mOnAnimationEndListener = listener;
    }
    
    public void startSnowAnimation() {
        isStartSnow = true;
        initDate();
        // Runs from 0 to 2880 degrees, eight full turns, over three seconds.
        ValueAnimator va = ObjectAnimator.ofInt(0, 3600 - 720);
        // setDurationScale is a static call, not a setting on this animator.
        ValueAnimator.setDurationScale(1f);
        va.setDuration(3000);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mSnowRolatDegree = (Integer) animation.getAnimatedValue();
                float animatedFraction = animation.getAnimatedFraction();
                if(animatedFraction > 0.8f) {
                    // Fractions from 0.8 to 1.0 map to 0 to 1, so 0.9 gives dt 0.5 and half alpha.
                    float dt = mapValueFromRangeToRange(animatedFraction, 0.8f, 1.0f, 0.0f, 1.0f);
                    SnowView.this.setAlpha(1 - dt);
                }
                invalidate();
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            
            @Override
            public void onAnimationStart(Animator animation) {
                isStartSnow = true;
                SnowView.this.setAlpha(1);
                // Restores opacity and visibility that the previous run's fade and end handler
                // removed.
                SnowView.this.setVisibility(VISIBLE);
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            
            @Override
            public void onAnimationEnd(Animator animation) {
                SnowView.this.setVisibility(View.GONE);
                if(mOnAnimationEndListener != null){
                    mOnAnimationEndListener.onAnimationEnd();
                }
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        va.start();
    }
    
    /**
     * Linear map from one range to another; fromHigh must differ from fromLow.
     */
    private float mapValueFromRangeToRange(float value,float fromLow,float fromHigh,float toLow,float toHigh) {
        return toLow + (value - fromLow) / (fromHigh - fromLow) * (toHigh - toLow);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(isStartSnow) {
            drawSnowBg(canvas);
            drawSnow(canvas);
            drawText(canvas);
        }
    }

    /**
     * Needs mSnowUtil from initDate, so it must only run after startSnowAnimation. Movement is per
     * frame, so speed is in pixels per frame and the effective speed follows the frame rate.
     */
    private void drawSnow(Canvas canvas) {
        for (int i = 0; i < mSnowUtil.count; i++) {
            mSnowUtil.currentX[i] = mSnowUtil.currentX[i] + mSnowUtil.speed[i];
             int currentX = mSnowUtil.currentX[i];
             // A flake is drawn only once it has passed the centre, which staggers appearances
             // from the negative start positions.
             if(currentX >= mCx) {
                 mSnowRect.left = currentX - mSnowWidthH;
                 mSnowRect.right = currentX + mSnowWidthH;
                 canvas.save();
                 // Each flake moves along a horizontal track through the centre that is turned by
                 // its own angle, which makes the track a ray, then scaled about the flake.
                 canvas.rotate(mSnowUtil.angle[i],mCx, mCy);
                 float s = mSnowUtil.scale[i];
                 canvas.scale(s,s,currentX,mCy);
                 int alpha;
                 // Half the distance from the centre to endX marks where fading out begins. With
                 // endX 100dp to 300dp past the centre, this is 50dp to just under 150dp, so for
                 // some flakes fade-out starts before the 100dp fade-in ends.
                 int centerEndX = (mSnowUtil.endX[i] - mCx) >> 1;
                 int centerCurrentX = mSnowUtil.currentX[i] - mCx;
                 // The fade-out test runs first and wins. With mCx 540 and endX 840, centerEndX is
                 // 150, and currentX 765 gives 255 - 75 * 255 / 150 = 127, reaching 0 at endX.
                 if(centerCurrentX > centerEndX) {
                     alpha = (int) (255 - ((( centerCurrentX - centerEndX )* 255f) / (centerEndX)));
                 }else if(centerCurrentX < mAlphaLoc){
                     alpha = (int) (255 * (float)centerCurrentX / mAlphaLoc);
                 }else{
                     alpha = 255;
                 }
                 // currentX can overshoot endX by up to one step before the reset, which would
                 // give a negative alpha.
                 if(alpha < 0){
                     alpha = 0;
                 }
                 mSnowPaint.setAlpha(alpha);
                 canvas.drawBitmap(mSnow, null, mSnowRect, mSnowPaint);
                 canvas.restore();
                 // Flakes past their end loop back to the centre and fly again with the same
                 // angle, speed and scale.
                 if (currentX> mSnowUtil.endX[i]) {
                     mSnowUtil.currentX[i] = mCx;
                 }
             }
        }
    }

    private void drawText(Canvas canvas) {
        canvas.drawText(mCoolingText, mTextX, mTextY, mTextPaint);
    }
    
    private void initDate() {
        isStartSnow = true;
        if(mSnowUtil == null){
            mSnowUtil = new SnowParticles();
        }
        // Flakes end between 100dp and 300dp beyond the centre.
        int speedDistance = dpToPx(200);
        mSnowUtil.initParticles(mCx,dpToPx(100),speedDistance);
    }

    private int dpToPx(int dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                   dp, mContext.getResources().getDisplayMetrics()) + 0.5f);
    }
    
    @Override
    public boolean hasOverlappingRendering() {
        // View returns true by default, so this returns false, telling the framework the view can
        // apply alpha without an offscreen layer.
        return !super.hasOverlappingRendering();
    }
    
    /**
     * Callback fired once the animation ends, after the view has been set to GONE.
     */
    public interface OnAnimationEndListener{
        void onAnimationEnd();
    }
}
