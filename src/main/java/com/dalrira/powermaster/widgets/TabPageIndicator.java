/*
 * Draws a row of equal-weight tab titles over a ViewPager with a sliding underline, and blends the
 * title colors as pages scroll. setViewPager registers this view as page-change listener and
 * builds one TextView per adapter page. After that, each onPageScrolled stores position and
 * offset, recolors the tabs and invalidates so onDraw moves the line. Page events are forwarded to
 * an optional external listener first. The color setters keep the per-channel differences between
 * selected and normal colors current, since both blending methods use them.
 */
package com.dalrira.powermaster.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrira.powermaster.R;

public class TabPageIndicator extends RelativeLayout implements ViewPager.OnPageChangeListener {

    private int mNormalTextColor;
    private int mSelectTextColor;
    /**
     * Per-channel selected-minus-normal differences, refreshed by updateColorData whenever either
     * color changes.
     */
    private int mColorRedData;
    private int mColorGreenData;
    private int mColorBlueData;

    /**
     * Page index and fraction (0 to 1) toward the next page, as last reported by onPageScrolled;
     * onDraw and animationTabColor read both.
     */
    private int mCurrentPosition = 0;
    private float mOffset;
    private boolean mIsRtl = false;

    private int mTextSize;
    private int mTabCount;
    private int mTabPadding;
    private int mLineHeight;
    private int mLineMinWidth;
    private int mLineBotomMargin;

    private Paint mSelectLinePaint;

    private LinearLayout mLinearLayout;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabPageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // RelativeLayout skips onDraw by default; this enables it so the underline is painted.
        setWillNotDraw(false);

        initView(context);
    }

    private void initView(Context context) {
        mTabPadding = getResources().getDimensionPixelSize(R.dimen.tab_indicator_padding);
        mLineMinWidth = getResources().getDimensionPixelSize(R.dimen.tab_indicator_min_width);
        mLineHeight = getResources().getDimensionPixelSize(R.dimen.tab_indicator_height);
        mLineBotomMargin = getResources().getDimensionPixelSize(R.dimen.tab_indicator_bottom_margin);
        mNormalTextColor = getResources().getColor(R.color.topbar_normal_text_color);
        mSelectTextColor = getResources().getColor(R.color.topbar_select_text_color);
        // 16 dp converted to pixels and rounded to nearest by the +0.5 before truncation, e.g.
        // 40.6 px becomes 41.
        int padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getContext().getResources().getDisplayMetrics()) + 0.5f);

        mTextSize = padding;

        updateColorData();

        mSelectLinePaint = new Paint();
        mSelectLinePaint.setAntiAlias(true);

        mLinearLayout = new LinearLayout(context);
        mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mLinearLayout.setLayoutParams(params);
        mLinearLayout.setGravity(Gravity.CENTER_VERTICAL);
        addView(mLinearLayout);
    }

    /**
     * The pager must be non-null with its adapter already set, since initTabView reads page count
     * and titles from it; calling again rebuilds all tabs.
     */
    public void setViewPager(ViewPager vp) {
        mViewPager = vp;
        if (mViewPager != null) {
            mViewPager.addOnPageChangeListener(this);
        }
        initTabView();
    }

    /**
     * Applied to the tab row's side padding only when initTabView next runs, while onDraw reads
     * the new value right away.
     */
    public void setHorizontalPadding(int padding) {
        mTabPadding = padding;
    }

    private void initTabView() {
        mLinearLayout.removeAllViews();
        // Layout direction is sampled here, when tabs are built, and decides how onDraw moves the
        // underline.
        mIsRtl = (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
        PagerAdapter adapter = mViewPager.getAdapter();
        mTabCount = adapter.getCount();

        mLinearLayout.setPadding(mTabPadding, 0, mTabPadding, 0);
        for (int j = 0; j < mTabCount; j++) {
            addTabView(adapter.getPageTitle(j), j);
        }
    }

    private void addTabView(CharSequence title, final int position) {
        TextView textView = new TextView(getContext());

        // Zero width with weight 1 makes the tabs split the row's free width equally;
        // even-positioned tabs also get an end margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        params.weight = 1f;

        if (position % 2 == 0) {
            params.setMarginEnd(getContext().getResources().getDimensionPixelSize(R.dimen.tab_item_margin));
        }
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setText(title);
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setMarqueeRepeatLimit(-1);
        textView.setTextColor(mNormalTextColor);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a tab switches the pager, whose scroll callbacks then move the underline
                // and colors.
                mViewPager.setCurrentItem(position);
            }
        });

        mLinearLayout.addView(textView, position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mOnPageChangeListener != null)
            mOnPageChangeListener.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mOnPageChangeListener != null)
            mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        this.mCurrentPosition = position;
        this.mOffset = positionOffset;
        animationTabColor();
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        if (mOnPageChangeListener != null)
            mOnPageChangeListener.onPageSelected(position);
    }

    private void animationTabColor() {
        // Every page but the last blends two tabs: with offset 0.25, the current tab moves a
        // quarter of the way from selected toward normal color and the next tab a quarter from
        // normal toward selected. On the last page colors are set directly, and every child is
        // assumed to be a TextView.
        if (mCurrentPosition < mTabCount - 1) {
            View view = mLinearLayout.getChildAt(mCurrentPosition);
            if (view instanceof TextView) {
                setSelectingTextColor((TextView) view, mOffset, 0xff);
            }

            view = mLinearLayout.getChildAt(mCurrentPosition + 1);
            if (view instanceof TextView) {
                setUnselectingTextColor((TextView) view, mOffset, 0xff);
            }
        }
        else {
            for (int j = 0; j < mTabCount; j++) {
                TextView tView = (TextView) mLinearLayout.getChildAt(j);
                if (j != mCurrentPosition) {
                    tView.setTextColor(mNormalTextColor);
                    tView.setSelected(false);
                } else {
                    tView.setTextColor(mSelectTextColor);
                    tView.setSelected(true);
                }
            }
        }
    }

    /**
     * At rate 0 the result is the selected color, at rate 1 the normal color, since subtracting
     * the full difference per channel gives back the normal value.
     */
    public void setSelectingTextColor(TextView view, float rate, int alpha) {
        view.setTextColor(Color.argb(alpha,
                Color.red(mSelectTextColor) - (int) (mColorRedData * rate),
                Color.green(mSelectTextColor) - (int) (mColorGreenData * rate),
                Color.blue(mSelectTextColor) - (int) (mColorBlueData * rate)));
        view.setSelected(true);
    }

    /**
     * Mirror of setSelectingTextColor: rate 0 gives the normal color and rate 1 the selected
     * color.
     */
    public void setUnselectingTextColor(TextView view, float rate, int alpha) {
        view.setTextColor(Color.argb(alpha,
                Color.red(mNormalTextColor) + (int) (mColorRedData * rate),
                Color.green(mNormalTextColor) + (int) (mColorGreenData * rate),
                Color.blue(mNormalTextColor) + (int) (mColorBlueData * rate)));
        view.setSelected(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTabCount == 0) return;

        mSelectLinePaint.setColor(mSelectTextColor);

        View firstView = mLinearLayout.getChildAt(mCurrentPosition);
        // Width inside the side padding, divided evenly per tab; the line is mLineMinWidth wide
        // and centered in that share. With 1000 px, padding 50 and 3 tabs: 900 / 3 = 300, so with
        // min width 60 the line spans left + 120 to left + 180 (integer division).
        int linearLayoutWidth = mLinearLayout.getMeasuredWidth() - mTabPadding - mTabPadding;
        float startX = firstView.getLeft() + ((linearLayoutWidth / mTabCount - mLineMinWidth) / 2);
        float stopX = firstView.getLeft() + ((linearLayoutWidth / mTabCount + mLineMinWidth) / 2);
        if (mOffset > 0 && mCurrentPosition < mTabCount - 1) {
            View secondView = mLinearLayout.getChildAt(mCurrentPosition + 1);
            float moveDistance = secondView.getLeft() - firstView.getLeft();
            // Between pages the right edge moves linearly and the left edge by the square of the
            // rate, so the line stretches and then catches up: at offset 0.5 stopX has moved half
            // the distance and startX a quarter. In RTL the rate is mirrored, so the movement runs
            // from the other end.
            float rate = mIsRtl ? 1f - mOffset : mOffset;
            startX += moveDistance * (mIsRtl ? 1f - rate * rate : rate * rate);
            stopX += moveDistance * (mIsRtl ? 1f - rate : rate);
        }

        // The line is mLineHeight tall and sits mLineBotomMargin above the bottom of this view.
        canvas.drawRect(startX, getMeasuredHeight() - mLineHeight - mLineBotomMargin, stopX, getMeasuredHeight() - mLineBotomMargin, mSelectLinePaint);
    }

    public void setTextSize(int textSize) {
        mTextSize = textSize;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public void setLineBotomMargin(int margin) {
        mLineBotomMargin = margin;
    }

    public void setLineMinWidth(int width) {
        mLineMinWidth = width;
    }

    public void setLineHeight(int height) {
        mLineHeight = height;
    }

    /**
     * The mColor*Data differences are computed in initView and recomputed by this setter and
     * setSelectTextColor.
     */
    public void setNormalTextColor(int color) {
        mNormalTextColor = color;
        updateColorData();
    }

    public void setSelectTextColor(int color) {
        mSelectTextColor = color;
        updateColorData();
    }

    /**
     * Differences can be negative; the blending methods add or subtract them scaled by the scroll
     * rate.
     */
    private void updateColorData() {
        mColorRedData = Color.red(mSelectTextColor) - Color.red(mNormalTextColor);
        mColorGreenData = Color.green(mSelectTextColor) - Color.green(mNormalTextColor);
        mColorBlueData = Color.blue(mSelectTextColor) - Color.blue(mNormalTextColor);
    }

}
