/*
 * Shows an app-wide overlay: a small floating button in the top-end corner and, when it is tapped,
 * a full-screen tips pager with an enable button and a close button. The static state flag drives
 * the swap: NORMAL means the button is up, OPEN means the tips are up, and changeState removes one
 * view and shows the other. Both views are added to the WindowManager as system-level windows.
 * Each show method first removes any existing copy, so repeated calls never stack duplicates. The
 * pager cycles through pages while a row of dots tracks the current page modulo PAGE_COUNT.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.sdk.report.QHStatAgent;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.utils.Utils;
import com.dalrira.powermaster.widgets.FloatImageView;

public class FloatWindowManager {
    public static final int NORMAL_STATE = 1; //悬浮按钮 初始
    public static final int OPEN_STATE = 2; //打开
    /**
     * Set after the enable button is pressed; changeState has no branch for it, so taps on a
     * re-shown button change nothing until setState puts the state back to NORMAL_STATE.
     */
    private static final int CLOSE_STATE = -1; //由于点击tips界面的立即开启时，设置为关闭状态

    private Context mContext;
    private FloatImageView mImageView;
    private WindowManager mWinManager;
    private FrameLayout mTipsView;
    private ViewPager mViewPager;
    private TipPagerListener mTipPagerListener;

    private TextView mEnableBtn;
    private ImageView mCloseBtn;
    private LinearLayout mPointerContainer;

    /**
     * Dot index of the visible tip page, from 0 to PAGE_COUNT - 1; it is not reset when the tips
     * close, so reopening them starts on the same dot.
     */
    private int mCurrentPosition = 0;
    /**
     * Set to 4 or 5 in initTipsView and used as the modulus for the dots, so it must be set before
     * the pager listener fires.
     */
    private int PAGE_COUNT;
    private LayoutInflater mInflater;
    /**
     * Gates only the QHStatAgent.b calls; it does not change which views are shown.
     */
    private boolean mPermissionGranted;

    /**
     * Static, so every FloatWindowManager instance shares one state; volatile makes a write on one
     * thread visible to reads on others.
     */
    private static volatile int state = NORMAL_STATE;

    public FloatWindowManager(Context context) {
        // Keeps the application context; initTipsView and the enable click later cast it to
        // PowerMasterApplication, so the application must be of that type.
        mContext = context.getApplicationContext();
        mWinManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mInflater = LayoutInflater.from(mContext);
    }

    public void setPermissionGranted(boolean granted) {
        this.mPermissionGranted = granted;
    }

    private void initInductionButton() {
        mImageView = new FloatImageView(mContext);
        mImageView.setImageResource(R.drawable.ic_home_hint);
    }

    /**
     * 显示悬浮按钮
     */
    public void showInductionButton() {
        // Removing first ensures only one button window exists and that mImageView refers to the
        // one added below.
        removeInductionButton();
        initInductionButton();

        // click open btn
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeState();

                if (mPermissionGranted) {
                    QHStatAgent.b(mContext, "inductionClick");
                }
            }
        });

        // Offsets come from dimension resources; with END | TOP gravity, x is measured from the
        // end edge and y from the top.
        int x = mContext.getResources().getDimensionPixelSize(R.dimen.open_btn_x);
        int y = mContext.getResources().getDimensionPixelSize(R.dimen.open_btn_y);
        // TYPE_SYSTEM_ERROR places the button above other apps' windows, and FLAG_NOT_FOCUSABLE
        // leaves key input with the window underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, x, y,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.RGBA_8888);
        params.gravity = Gravity.END | Gravity.TOP;
        mImageView.setParams(params);
        mWinManager.addView(mImageView, params);

        if (mPermissionGranted) {
            QHStatAgent.b(mContext, "inductionShow");
        }
    }

    /**
     * 移除悬浮按钮
     */
    public void removeInductionButton() {
        if (mImageView != null) {
            // removeViewImmediate detaches synchronously, so the old view is gone before a
            // replacement is added in the same call.
            mWinManager.removeViewImmediate(mImageView);
            mImageView = null;
        }
    }

    /**
     * 更改状态
     */
    private void changeState() {
        // NORMAL to OPEN swaps the button for the tips, and OPEN to NORMAL does the reverse; any
        // other value, such as CLOSE_STATE, leaves both views as they are.
        if (state == NORMAL_STATE) {
            setState(OPEN_STATE);
            removeInductionButton();
            showTipsView();
        } else if (state == OPEN_STATE) {
            setState(NORMAL_STATE);
            removeTipsView();
            showInductionButton();
        }
    }

    private void initTipsView() {
        mTipsView = (FrameLayout) mInflater.inflate(R.layout.induction_big_view, null);
        mViewPager = (ViewPager) mTipsView.findViewById(R.id.tips_viewpager);
        mPointerContainer = (LinearLayout) mTipsView.findViewById(R.id.page_indicator);
        TipsViewAdapter adapter;
        // With a forced link required the pager has 4 pages; otherwise there are 5 pages, and the
        // fifth dot, the child at index 4, is made visible.
        if (((PowerMasterApplication) mContext).isForcedLinkRequired()) {
            PAGE_COUNT = 4;
            adapter = new TipsViewAdapter(mContext, PAGE_COUNT);
        } else {
            PAGE_COUNT = 5;
            adapter = new TipsViewAdapter(mContext, PAGE_COUNT);
            // 最后一个点，在没有获得权限的情况下，设置为可见，便于用户开启权限
            mPointerContainer.getChildAt(PAGE_COUNT - 1).setVisibility(View.VISIBLE);
        }
        mViewPager.setAdapter(adapter);
        // Starting at mCurrentPosition + 20 leaves room to swipe backwards. Because 20 is a
        // multiple of both 4 and 5, the dot math in onPageSelected maps page 20 + n back to dot n;
        // for example, 22 % 5 = 2.
        mViewPager.setCurrentItem(mCurrentPosition + 20); // 初始化也设置成从中间开始，这样就可以直接前滑和后滑
        initPointerContainer(mCurrentPosition);
        mTipPagerListener = new TipPagerListener();
        // The listener is kept in a field so removeTipsView can detach it.
        mViewPager.addOnPageChangeListener(mTipPagerListener);
        mEnableBtn = (TextView) mTipsView.findViewById(R.id.induction_open_btn);
        mEnableBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tips are removed and the state is then set to CLOSE_STATE, so no overlay
                // remains and changeState will not toggle one back.
                removeTipsView();

                PowerMasterApplication ctx = (PowerMasterApplication) mContext;
                if (!ctx.isForcedLinkRequired()) {
                    // Called only when no forced link is required, the same case that shows the
                    // fifth page.
                    ctx.applyPermissionState(3);
                }

                setState(CLOSE_STATE);

                // Enables the charge screen, then starts the business service with a
                // settings-changed action.
                Utils.enableChargeScreen(mContext);
                PowerMasterUtils.startBusinessService(mContext, "com.dalrira.powermaster.SETTING_CHANGED", 2);

                QHStatAgent.b(mContext, "TipsClick");
            }
        });

        mCloseBtn = (ImageView) mTipsView.findViewById(R.id.close_tips_btn);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the state is OPEN, this closes the tips and brings back the floating
                // button.
                changeState();

                if (mPermissionGranted) {
                    QHStatAgent.b(mContext, "TipsClose");
                }
            }
        });
    }

    public void showTipsView() {
        removeTipsView();
        initTipsView();
        int flags;
        // On KitKat and later the tips window also gets a translucent status bar; in both cases
        // FLAG_NOT_TOUCH_MODAL lets touches outside the window pass through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        } else {
            flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, 0, 0,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                flags, PixelFormat.RGBA_8888);
        mWinManager.addView(mTipsView, params);
        if (mPermissionGranted) {
            QHStatAgent.b(mContext, "TipsShow");
        }
    }

    public void removeTipsView() {
        if (mTipsView != null) {
            // Every view reference is cleared after the window is detached, so the next
            // showTipsView inflates fresh views and isShowing can report false.
            mWinManager.removeViewImmediate(mTipsView);
            mViewPager.removeOnPageChangeListener(mTipPagerListener);
            mTipsView.removeAllViews();
            mViewPager.removeAllViews();
            mTipsView = null;
            mViewPager = null;
            mTipPagerListener = null;
            mCloseBtn = null;
            mEnableBtn = null;
            mPointerContainer = null;
        }
    }

    public void setState(int state) {
        FloatWindowManager.state = state;
    }

    public int getState() {
        return state;
    }

    /**
     * True while either window is attached, since each remove method nulls its field.
     */
    public boolean isShowing() {
        return mTipsView != null || mImageView != null;
    }

    /**
     * Only marks the selected dot; the other dots keep whatever image the layout gives them.
     */
    private void initPointerContainer(int selectedIndex) {
        ImageView pointer = (ImageView) mPointerContainer.getChildAt(selectedIndex);
        pointer.setImageResource(R.drawable.pointer_selected);
    }

    private void setSelectedIndex(int prePosition, int selectedIndex) {
        // Does nothing for an out-of-range or unchanged previous position. For example, moving
        // from 1 to 3 resets dot 1 to normal and marks dot 3 selected.
        if (prePosition >= 0 && prePosition < PAGE_COUNT && prePosition != selectedIndex) {
            ImageView pointer = (ImageView) mPointerContainer.getChildAt(prePosition);
            pointer.setImageResource(R.drawable.pointer_normal);
            pointer = (ImageView) mPointerContainer.getChildAt(selectedIndex);
            pointer.setImageResource(R.drawable.pointer_selected);
        }
    }

    private class TipPagerListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // 滑动的时候更新位置
            position %= PAGE_COUNT;
            if (position < 0) {
                position += PAGE_COUNT;
            }

            int pre = mCurrentPosition;
            mCurrentPosition = position;
            setSelectedIndex(pre, mCurrentPosition);
        }

        @Override
        public void onPageScrollStateChanged(int scrollState) {

        }
    }
}
