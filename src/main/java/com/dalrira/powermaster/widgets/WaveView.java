/*
 * Renders a water-fill indicator by painting two offset sine waves once into a bitmap the size of
 * the view, then drawing a circle or square filled through a BitmapShader of that bitmap.
 * createShader builds the bitmap whenever the size changes or the colors are replaced. onDraw only
 * transforms the shader with a matrix derived from the ratio fields, so changing amplitude, wave
 * length, level or shift never repaints the waves themselves. The bitmap exists only after the
 * view has a non-zero size. Until setShowWave(true) is called, nothing is painted except an
 * optional circular border.
 */
package com.dalrira.powermaster.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class WaveView extends View {

    /**
     * The ratios are fractions of view height (amplitude, level) or width (wave length, shift).
     * The bitmap is always drawn at these defaults and onDraw scales from them, so a ratio equal
     * to its default gives a scale of 1.
     */
    private static final float DEFAULT_AMPLITUDE_RATIO = 0.05f;
    private static final float DEFAULT_WATER_LEVEL_RATIO = 0.5f;
    private static final float DEFAULT_WAVE_LENGTH_RATIO = 1.0f;
    private static final float DEFAULT_WAVE_SHIFT_RATIO = 0.0f;
    public static final int DEFAULT_BEHIND_WAVE_COLOR = Color.parseColor("#246FE7");
    public static final int DEFAULT_FRONT_WAVE_COLOR = Color.parseColor("#4B90FF");
    public static final ShapeType DEFAULT_WAVE_SHAPE = ShapeType.CIRCLE;
    public static final ColorType DEFAULT_WAVE_COLOR = ColorType.TWOCOLOR;
    public static final OrientationType DEFAULT_WAVE_ORIENTATION = OrientationType.LEFTTORIGHT;


    /**
     * Pixel values derived in createShader from the current size; they stay zero until the view is
     * first laid out.
     */
    private double mDefaultAngularFrequency;
    private float mDefaultAmplitude;
    private float mDefaultWaterLevel;
    private float mDefaultWaveLength;

    private float mAmplitudeRatio = DEFAULT_AMPLITUDE_RATIO;
    private float mWaveLengthRatio = DEFAULT_WAVE_LENGTH_RATIO;
    private float mWaterLevelRatio = DEFAULT_WATER_LEVEL_RATIO;
    private float mWaveShiftRatio = DEFAULT_WAVE_SHIFT_RATIO;

    private int mBehindWaveColor = DEFAULT_BEHIND_WAVE_COLOR;
    private int mFrontWaveColor = DEFAULT_FRONT_WAVE_COLOR;

    private ShapeType mShapeType = DEFAULT_WAVE_SHAPE;

    private OrientationType mOrientationType = DEFAULT_WAVE_ORIENTATION;

    private ColorType mColorType = DEFAULT_WAVE_COLOR;
    
    /**
     * Fill paint whose shader is the wave bitmap while waves are shown and null otherwise.
     */
    private Paint mViewPaint;
    private Paint mBorderPaint;
    /**
     * False by default, so a caller must enable it before any wave appears.
     */
    private boolean mShowWave;
    private BitmapShader mWaveShader;
    private Matrix mShaderMatrix;


    public enum ShapeType {
        CIRCLE,
        SQUARE
    }

    public enum OrientationType {
        LEFTTORIGHT,
        RIGHTTOLEFT
    }

    public enum ColorType {
        TWOCOLOR,
        Gradient
    }

    public WaveView(Context context) {
        super(context);
        init();
    }
    
    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public WaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
        mShaderMatrix = new Matrix();
        mViewPaint = new Paint();
        mViewPaint.setAntiAlias(true);
    }
    
    public float getWaveShiftRatio() {
        return mWaveShiftRatio;
    }

    /**
     * Shift is a fraction of view width: 0.25 on a 400 px wide view moves the pattern 100 px.
     * Because the bitmap repeats horizontally, stepping the ratio from 0 to 1 animates one full
     * period. The equality check avoids redundant invalidate calls.
     */
    public void setWaveShiftRatio(float waveShiftRatio) {
        if (mWaveShiftRatio != waveShiftRatio) {
            mWaveShiftRatio = waveShiftRatio;
            invalidate();
        }
    }

    public float getWaterLevelRatio() {
        return mWaterLevelRatio;
    }

    /**
     * The level is applied in onDraw as a vertical translation of the shader.
     */
    public void setWaterLevelRatio(float waterLevelRatio) {
        if (mWaterLevelRatio != waterLevelRatio) {
            mWaterLevelRatio = waterLevelRatio;
        }
    }

    public float getAmplitudeRatio() {
        return mAmplitudeRatio;
    }

    public void setAmplitudeRatio(float amplitudeRatio) {
        if (mAmplitudeRatio != amplitudeRatio) {
            mAmplitudeRatio = amplitudeRatio;
            invalidate();
        }
    }

    public float getWaveLengthRatio() {
        return mWaveLengthRatio;
    }

    public void setWaveLengthRatio(float waveLengthRatio) {
        mWaveLengthRatio = waveLengthRatio;
    }
    
    public boolean isShowWave() {
        return mShowWave;
    }

    public void setShowWave(boolean showWave) {
        mShowWave = showWave;
    }

    /**
     * The paint is created on the first call and reused afterwards; with a width of 0 it stays
     * allocated but onDraw skips drawing it.
     */
    public void setBorder(int width, int color) {
        if (mBorderPaint == null) {
            mBorderPaint = new Paint();
            mBorderPaint.setAntiAlias(true);
            mBorderPaint.setStyle(Paint.Style.STROKE);
        }
        mBorderPaint.setColor(color);
        mBorderPaint.setStrokeWidth(width);
    }

    /**
     * Before layout the size is 0, so only the colors are stored and the first onSizeChanged
     * builds the bitmap with them. After layout the bitmap is rebuilt immediately.
     */
    public void setWaveColor(int behindWaveColor, int frontWaveColor) {
        mBehindWaveColor = behindWaveColor;
        mFrontWaveColor = frontWaveColor;
        if (getWidth() > 0 && getHeight() > 0) {
            mWaveShader = null;
            createShader();
        }
    }

    public void setShapeType(ShapeType shapeType) {
        mShapeType = shapeType;
        invalidate();
    }
    
    public void setColorType(ColorType colorType) {
        mColorType = colorType;
        invalidate();
    }
    
    public void setOrientationType(OrientationType type) {
        mOrientationType = type;
        invalidate();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Every size change rebuilds the bitmap because the wave geometry is tied to pixel width
        // and height.
        super.onSizeChanged(w, h, oldw, oldh);
        createShader();
    }
    
    private void createShader() {
        if (getWidth() > 0 && getHeight() > 0) {
            // One sine period spans the whole width: for width 400 the step is 2π/400 per pixel,
            // so x = 400 completes the cycle and the bitmap tiles seamlessly.
            mDefaultAngularFrequency = 2.0f * Math.PI / getWidth();
            // For a 400 px tall view this gives a 20 px amplitude around a water line at 200 px.
            mDefaultAmplitude = getHeight() * DEFAULT_AMPLITUDE_RATIO;
            mDefaultWaterLevel = getHeight() * DEFAULT_WATER_LEVEL_RATIO;
            mDefaultWaveLength = getWidth();

            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            final Paint wavePaint = new Paint();
            wavePaint.setStrokeWidth(2);
            wavePaint.setAntiAlias(true);

            // One sample per pixel column including both edges, so the arrays hold width + 1
            // values.
            int wavePointCount = getWidth() + 1;
            final int canvasHeight = getHeight();

            switch (mColorType) {
                case TWOCOLOR:
                    // Draw default waves into the bitmap
                    // Draw background wave
                    wavePaint.setColor(mBehindWaveColor);
                    // The back wave's heights are kept so the front wave can reuse them with an
                    // offset instead of recomputing the sine.
                    final float[] wavePointYValue = new float[wavePointCount];
                    // Each column is filled by a vertical line from the wave surface down to the
                    // bottom, so everything under the curve is painted.
                    for (int beginX = 0; beginX < wavePointCount; beginX++) {
                        double wx = beginX * mDefaultAngularFrequency;
                        float beginY = (float) (mDefaultWaterLevel + mDefaultAmplitude *
                                Math.sin(wx));
                        canvas.drawLine(beginX, beginY, beginX, canvasHeight, wavePaint);
                        wavePointYValue[beginX] = beginY;
                    }

                    wavePaint.setColor(mFrontWaveColor);
                    // A quarter of the width is a quarter period. For width 400 the front wave
                    // samples index (x + 100) % 401, so it leads the back wave by 90 degrees and
                    // wraps around at the right edge.
                    int shiftWavePointsCount = (int) (mDefaultWaveLength / 4.0f);
                    for (int beginX = 0; beginX < wavePointCount; beginX++) {
                        canvas.drawLine(
                                beginX,
                                wavePointYValue[(beginX + shiftWavePointsCount)
                                        % wavePointCount],
                                beginX, canvasHeight, wavePaint);
                    }
                    break;
                case Gradient:
                    // The gradient runs from transparent white at the bottom up to the wave color
                    // at the top, so each column fades toward the bottom. The back wave here uses
                    // twice the default amplitude.
                    wavePaint.setShader(new LinearGradient(0, canvasHeight, 0, 0,
                            new int[]{0x00FFFFFF, mBehindWaveColor}, null,
                            Shader.TileMode.REPEAT));

                    // Draw background wave
                    final float[] backwavePointYValue2 = new float[wavePointCount];
                    for (int beginX = 0; beginX < wavePointCount; beginX++) {
                        double wx = beginX * mDefaultAngularFrequency;
                        float beginY = (float) (mDefaultWaterLevel + mDefaultAmplitude * 2 *
                                Math.sin(wx));
                        canvas.drawLine(beginX, beginY, beginX, canvasHeight, wavePaint);
                        backwavePointYValue2[beginX] = beginY;
                    }

                    // Same quarter-period offset as in the two-color branch, applied to the
                    // doubled-amplitude heights.
                    int beginCount = (int) (mDefaultWaveLength / 4.0f);
                    wavePaint.setShader(new LinearGradient(0, canvasHeight, 0, 0,
                            new int[]{0x00FFFFFF, mFrontWaveColor}, null,
                            Shader.TileMode.REPEAT));

                    wavePaint.setAntiAlias(true);
                    wavePaint.setDither(true);
                    for (int beginX = 0; beginX < wavePointCount; beginX++) {
                        canvas.drawLine(beginX, backwavePointYValue2[(beginX + beginCount) %
                                        wavePointCount], beginX, canvasHeight, wavePaint
                        );
                    }
                    break;
            }

            // REPEAT horizontally lets a shifted pattern wrap around. CLAMP vertically stretches
            // the edge rows, so moving the level up or down keeps the area below filled and the
            // area above transparent.
            mWaveShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
            mViewPaint.setShader(mWaveShader);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // modify paint shader according to mShowWave state
        if (mShowWave && mWaveShader != null) {
            // first call after mShowWave, assign it to our paint
            if (mViewPaint.getShader() == null) {
                mViewPaint.setShader(mWaveShader);
            }
            
            // Scales about the pivot (0, default water level), so the water line stays in place
            // while the wave stretches. An amplitude ratio of 0.1 gives a vertical scale of 0.1 /
            // 0.05 = 2, or 4 for the gradient type.
            mShaderMatrix.setScale(
                    mWaveLengthRatio / DEFAULT_WAVE_LENGTH_RATIO,
                            //someway gradient wave need multiple 2x
                            mColorType == ColorType.Gradient ?
                                    mAmplitudeRatio / DEFAULT_AMPLITUDE_RATIO * 2
                                    :mAmplitudeRatio / DEFAULT_AMPLITUDE_RATIO,
                    0,
                    mDefaultWaterLevel);
            // The shift is mirrored for RIGHTTOLEFT. The vertical term moves the water line: level
            // 0.7 on a 400 px view gives (0.5 - 0.7) * 400 = -80, i.e. 80 px higher.
            mShaderMatrix.postTranslate((mOrientationType == OrientationType.LEFTTORIGHT) ?
                            mWaveShiftRatio * getWidth() : -mWaveShiftRatio * getWidth(),
                    (DEFAULT_WATER_LEVEL_RATIO - mWaterLevelRatio) * getHeight());
            // Assign matrix to invalidate the shader.
            mWaveShader.setLocalMatrix(mShaderMatrix);

            // A missing border paint counts as width 0, so the fill then covers the full shape.
            float borderWidth = (mBorderPaint == null ? 0.0f : mBorderPaint.getStrokeWidth());
            switch (mShapeType) {
                case CIRCLE:
                    if (borderWidth > 0.0f) {
                        // The stroke is centered on the path, so the radius is pulled in by half
                        // the border width plus 1 px. Width 400 and border 10 give radius 194,
                        // keeping the stroke inside the view.
                        canvas.drawCircle(getWidth()/2.0f, getHeight()/2.0f,
                                (getWidth() - borderWidth)/2 - 1, mBorderPaint);
                    }
                    // The fill stops at the inner edge of the border: for width 400 and border 10
                    // the radius is 190. Only the width sets the radius, so a non-square view
                    // still gets a circle sized by its width.
                    float radiusWidth = getWidth() / 2.0f - borderWidth;
                    canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, radiusWidth, mViewPaint);
                    break;
                case SQUARE:
                    if (borderWidth > 0.0f) {
                        // Insetting by half the stroke keeps the whole border line inside the
                        // bounds.
                        canvas.drawRect(borderWidth / 2.0f, borderWidth / 2.0f,
                                getWidth() - borderWidth / 2.0f - 0.5f,
                                getHeight() - borderWidth / 2.0f - 0.5f, mBorderPaint);
                    }
                    canvas.drawRect(borderWidth, borderWidth,
                            getWidth() - borderWidth, getHeight() - borderWidth, mViewPaint);
                    break;
            }
        } else {
            // Dropping the shader here is why onDraw reattaches it when waves are turned back on.
            mViewPaint.setShader(null);
            float borderWidth = (mBorderPaint == null ? 0.0f : mBorderPaint.getStrokeWidth());

            // no shader, draw border only
            if (borderWidth > 0.0f) {
                // Without waves the border is always drawn as a circle, whatever the shape type.
                canvas.drawCircle(getWidth()/2.0f, getHeight()/2.0f,
                        (getWidth() - borderWidth)/2 - 1, mBorderPaint);
            }

        }

    }

}
