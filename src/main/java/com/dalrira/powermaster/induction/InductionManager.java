/*
 * Manages two overlay windows for a guide: a small floating image at the top-right, and a centred
 * tips panel with a swipeable pager and a row of indicator dots. Tapping the float or the panel's
 * close button calls toggleState, which removes one window, shows the other, and flips state
 * between STATE_ACTIVE and STATE_IDLE. The open button removes both windows, sets STATE_DISMISSED,
 * turns the user setting on and notifies the business service. Each show method first removes its
 * existing window and rebuilds the views. currentPage outlives those rebuilds, so the panel
 * reopens on the last tip viewed.
 */
package com.dalrira.powermaster.induction;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrira.powermaster.R;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.clean.StatsReporter;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.widgets.FloatImageView;

import java.util.Locale;

/**
 * 引导悬浮球与引导大视图的显示管理：用户点击悬浮球，弹出大视图
 */
public class InductionManager {

    public static final int STATE_IDLE = 1;
    public static final int STATE_ACTIVE = 2;
    public static final int STATE_DISMISSED = -1;
    private Context context;
    private WindowManager windowManager;

    private FloatImageView floatImage;

    private TextView openButton;
    private ImageView closeButton;
    private ViewPager tipsPager;
    private LinearLayout pageIndicator;
    /**
     * Logical tip index in the range 0 to tipCount-1; it is kept across hideTips and showTips.
     */
    private int currentPage = 0;
    private int tipCount;
    private PageChangeListener pageListener;
    private LayoutInflater inflater;
    private LinearLayout tipsView;
    private int state = STATE_IDLE;
    /**
     * Gates most stats reports; the TipsClick report from the open button is sent regardless of
     * this flag.
     */
    private boolean statsEnabled;

    public InductionManager(Context context) {
        this.context = context.getApplicationContext();
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        inflater = LayoutInflater.from(this.context);
    }

    public void setStatsEnabled(boolean statsEnabled) {
        this.statsEnabled = statsEnabled;
    }

    private void createFloatImage() {
        floatImage = new FloatImageView(context);
        floatImage.setImageResource(R.drawable.ic_home_hint);
    }

    /**
     * 显示悬浮球，点击后切换到引导大视图
     */
    public void showFloat() {
        // Removing any current float first keeps repeated showFloat calls from leaving an orphaned
        // window behind.
        hideFloat();
        createFloatImage();
        floatImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleState();
                if (statsEnabled) {
                    StatsReporter.reportTrackedEvent(context, "inductionClick");
                }
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                0, 0,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.RGBA_8888);
        params.gravity = Gravity.TOP | Gravity.END;
        // The FloatImageView receives the same params object that is used for addView.
        floatImage.setParams(params);
        windowManager.addView(floatImage, params);
        if (statsEnabled) {
            StatsReporter.reportTrackedEvent(context, "inductionShow");
        }
    }

    public void hideFloat() {
        if (floatImage != null) {
            windowManager.removeViewImmediate(floatImage);
            floatImage = null;
        }
    }

    private void toggleState() {
        // STATE_DISMISSED is treated like idle, so tapping the float after a dismissal opens the
        // panel again.
        if (state == STATE_IDLE || state == STATE_DISMISSED) {
            setState(STATE_ACTIVE);
            hideFloat();
            showTips();
        } else if (state == STATE_ACTIVE) {
            setState(STATE_IDLE);
            hideTips();
            showFloat();
        }
    }

    private void buildTipsView() {
        Locale locale = context.getResources().getConfiguration().locale;
        int layoutResId;
        // The Tibetan language code selects a separate layout for the panel.
        if ("bo".equals(locale.getLanguage())) /* for tibet */ {
            layoutResId = R.layout.induction_big_view_special;
        } else {
            layoutResId = R.layout.induction_big_view;
        }
        tipsView = (LinearLayout) inflater.inflate(layoutResId, null);
        tipsPager = (ViewPager) tipsView.findViewById(R.id.tips_viewpager);
        pageIndicator = (LinearLayout) tipsView.findViewById(R.id.page_indicator);
        TipsViewAdapter tipsViewAdapter;

        // The cast requires the application context to be PowerMasterApplication, otherwise it
        // throws ClassCastException. The forced-link case drops the first tip, leaving three.
        if (((PowerMasterApplication)context).isForcedLinkRequired()) {
            tipCount = 3;
            tipsViewAdapter = new TipsViewAdapter(context, tipCount);
        } else {
            tipCount = 4;
            tipsViewAdapter = new TipsViewAdapter(context, tipCount);
            // Only the four-tip case makes the last indicator dot visible.
            pageIndicator.getChildAt(tipCount - 1).setVisibility(View.VISIBLE);
        }

        tipsPager.setAdapter(tipsViewAdapter);
        // Starts well inside the virtual range so the user can also swipe backwards. 12 is a
        // multiple of both 3 and 4, so for example currentPage 2 gives item 14, and 14 % 4 = 2 and
        // 14 % 3 = 2.
        tipsPager.setCurrentItem(currentPage + 12);
        // Only the restored page is marked; the other dots keep the freshly inflated layout's
        // look.
        selectIndicator(currentPage);
        pageListener = new PageChangeListener();
        tipsPager.addOnPageChangeListener(pageListener);

        openButton = (TextView) tipsView.findViewById(R.id.induction_open_btn);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTips();
                hideFloat();
                PowerMasterApplication application = ((PowerMasterApplication) context);
                if (!application.isForcedLinkRequired()) {
                    application.applyPermissionState(3);
                }
                setState(STATE_DISMISSED);
                PowerMasterUtils.setUserSettingOn(context);
                PowerMasterUtils.startBusinessService(context, "com.dalrira.powermaster.SETTING_CHANGED", 2);
                StatsReporter.reportTrackedEvent(context, "TipsClick");
            }
        });
        closeButton = (ImageView) tipsView.findViewById(R.id.close_tips_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleState();
                if (statsEnabled) {
                    StatsReporter.reportTrackedEvent(context, "TipsClose");

                }
            }
        });
    }

    public void showTips() {
        hideTips();
        buildTipsView();

        int flag;
        // Below KitKat the translucent-status flag is not used. NOT_TOUCH_MODAL lets touches
        // outside the panel reach the windows behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flag = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        } else {
            flag = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                0, 0,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                flag,
                PixelFormat.RGBA_8888);
        params.gravity = Gravity.CENTER;
        windowManager.addView(tipsView, params);
        if (statsEnabled) {
            StatsReporter.reportTrackedEvent(context, "TipsShow");
        }
    }

    public void hideTips() {
        if (tipsView != null) {
            // The window is removed before the listener and child views are released. Clearing
            // every reference makes isShowing false and lets showTips rebuild from scratch.
            windowManager.removeViewImmediate(tipsView);
            tipsPager.removeOnPageChangeListener(pageListener);
            tipsView.removeAllViews();
            tipsPager.removeAllViews();
            tipsView = null;
            tipsPager = null;
            pageListener = null;
            closeButton = null;
            openButton = null;
            pageIndicator = null;
        }

    }
    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    /**
     * True while either the float or the panel is attached.
     */
    public boolean isShowing() {
        return tipsView != null || floatImage != null;
    }

    /**
     * position must be a valid child index of pageIndicator, that is, below tipCount.
     */
    private void selectIndicator(int position) {
        ((ImageView)pageIndicator.getChildAt(position)).setImageResource(R.drawable.pointer_selected);
    }

    private void updateIndicator(int oldPosition, int newPosition) {
        // Does nothing when the page did not change, so a reselect never clears the current dot.
        if (0 <= oldPosition && oldPosition < tipCount // guard against out-of-range indices
                && oldPosition != newPosition) {
            ((ImageView)pageIndicator.getChildAt(oldPosition)).setImageResource(R.drawable.pointer_normal);
            ((ImageView)pageIndicator.getChildAt(newPosition)).setImageResource(R.drawable.pointer_selected);
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Maps the adapter's huge virtual position onto a tip index; for example, position 13
            // with 4 tips gives 1.
            int realPosition = position % tipCount;
            if (realPosition < 0) {
                realPosition += tipCount;
            }
            int oldPage = currentPage;
            currentPage = realPosition;
            updateIndicator(oldPage, currentPage);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

}
