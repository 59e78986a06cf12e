package com.dalrira.news.view.widget.smarttab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrira.news.config.style.ChannelInfo;

/**
 * Tab strip of a ViewPager: one title per page, the selected one underlined, a red point on the
 * tabs whose channel cue is shown.
 */
public class SmartTabLayout extends HorizontalScrollView {
    /** Tab click listener; a(position) gets the clicked tab. */
    public interface OnTabClickListener {
        void onTabClicked(int position);
    }

    private final LinearLayout strip;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SparseBooleanArray cues = new SparseBooleanArray();
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private OnTabClickListener tabClickListener;
    private int[] indicatorColors = {Color.parseColor("#3296FA")};
    private int textColor = Color.DKGRAY;
    private int selectedTextColor = Color.BLACK;
    private int selected;
    private float offset;

    public SmartTabLayout(Context context) {
        this(context, null);
    }

    public SmartTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        strip = new LinearLayout(context) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                drawDecorations(canvas);
            }
        };
        strip.setWillNotDraw(false);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        viewPager = pager;
        strip.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            int padding = dp(14);
            tab.setPadding(padding, 0, padding, 0);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tabClickListener != null) {
                        tabClickListener.onTabClicked(position);
                    }
                    viewPager.setCurrentItem(position);
                }
            });
            strip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                selected = position;
                offset = positionOffset;
                strip.invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        };
        pager.addOnPageChangeListener(pageChangeListener);
        select(pager.getCurrentItem());
    }

    /**
     * Spreads the tabs evenly over the width, or lets each take its own width and scroll.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) strip.getChildAt(i).getLayoutParams();
            lp.width = distributeEvenly ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT;
            lp.weight = distributeEvenly ? 1 : 0;
        }
        strip.requestLayout();
    }

    /**
     * Theme colours: primary for the selected title, secondary for the others, divider as the bar's
     * background; unset (-1) values keep the current ones.
     */
    public void setThemeColors(ChannelInfo.ThemeColors colors) {
        if (colors.getPrimaryColor() != ChannelInfo.UNSET) {
            selectedTextColor = colors.getPrimaryColor();
        }
        if (colors.getSecondaryColor() != ChannelInfo.UNSET) {
            textColor = colors.getSecondaryColor();
        }
        if (colors.getDividerColor() != ChannelInfo.UNSET) {
            setBackgroundColor(colors.getDividerColor());
        }
        select(selected);
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        tabClickListener = listener;
    }

    /**
     * Colours of the underline, taken in turn by tab position.
     */
    public void setSelectedIndicatorColors(int... colors) {
        indicatorColors = colors;
        strip.invalidate();
    }

    /**
     * Shows or hides the cue (red point) of a tab; returns whether that tab is on screen.
     */
    public boolean isPositionVisible(boolean showCue, int position) {
        View tab = strip.getChildAt(position);
        if (tab == null) {
            return false;
        }
        cues.put(position, showCue);
        strip.invalidate();
        return tab.getLocalVisibleRect(new Rect());
    }

    private void select(int position) {
        selected = position;
        offset = 0;
        for (int i = 0; i < strip.getChildCount(); i++) {
            ((TextView) strip.getChildAt(i)).setTextColor(i == position ? selectedTextColor : textColor);
        }
        View tab = strip.getChildAt(position);
        if (tab != null) {
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
        strip.invalidate();
    }

    private void drawDecorations(Canvas canvas) {
        View tab = strip.getChildAt(selected);
        if (tab != null) {
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = strip.getChildAt(selected + 1);
            if (next != null && offset > 0) {
                left += (next.getLeft() - left) * offset;
                right += (next.getRight() - right) * offset;
            }
            paint.setColor(indicatorColors[selected % indicatorColors.length]);
            canvas.drawRect(left + dp(8), strip.getHeight() - dp(3), right - dp(8), strip.getHeight(), paint);
        }
        paint.setColor(Color.RED);
        for (int i = 0; i < cues.size(); i++) {
            View cueTab = strip.getChildAt(cues.keyAt(i));
            if (cues.valueAt(i) && cueTab != null) {
                canvas.drawCircle(cueTab.getRight() - dp(8), cueTab.getTop() + dp(10), dp(3), paint);
            }
        }
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
