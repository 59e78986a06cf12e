/*
 * Drives a lock screen skin. It shows the date, the battery percentage and temperature as digit
 * images, a star animation while charging, an overheat hint, and either an advertisement or a
 * power usage list in one shared container. initViews finds the views and may bind a pending ad
 * right away. onStart and the power, screen, charge-type and battery callbacks then update those
 * views, and most callbacks post their work with runOnUiThread. The overheat path shares
 * mWaitingShow, mLastTemperature and mHandler: reports made while the screen is off are held until
 * onScreenOn. Hiding a report always also animates the top panel margin back.
 */
package com.dalrira.powermaster.activities;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.advsource.AdvDiversityUtil;
import com.dalrira.powermaster.advsource.BackupData;
import com.dalrira.powermaster.beans.ListDataItem;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.powerdetail.PowerInfoAdapter;
import com.dalrira.powermaster.powerstatus.BatteryStats;
import com.dalrira.powermaster.recyclerview.RecyclerViewHolder;
import com.dalrira.powermaster.utils.StatsUtil;
import com.dalrira.powermaster.utils.Utils;
import com.dalrira.powermaster.widgets.CityLightLayoutContainer;
import com.dalrira.powermaster.widgets.StarAnimationView;

import java.util.ArrayList;

/**
 * City night lock screen skin: shows the date, battery percentage and temperature,
 * charge animations, overheat warnings, and either an advertisement or the power usage list.
 */
public class CityNightSkinFragment extends BaseFragment {

    /**
     * Overheat limit, in the units the temperature callbacks deliver; only values strictly above
     * it count as overheating, so 37 hides the hint and 38 shows it.
     */
    private static final int TEMPERATURE_THRESHOLD = 37;
    /**
     * Duration in milliseconds of one full turn of the rotating star used for normal (not fast)
     * charging.
     */
    private static final int NORM_ANIMATION_TIME = 2000;

    /**
     * Created in addPowerUsageList and handed to mDataRetriever on battery level changes, so it
     * stays null until a usage list has been shown.
     */
    private PowerInfoAdapter mInfoAdapter;

    private TextView mOverheatHint;
    private ViewGroup mMasterAdvContentContainer, mSlaveAdvContentContainer;
    private ViewGroup mSlaveAdvContent;
    private ViewGroup mAdvContainer;
    private ListView mUsageContainer;
    private View mAdvBoardLight;
    private TextView mAdvBtn;
    private ImageView mAdvIcon;
    private ImageView mBatteryAnimator;
    private ImageView mHundredsDigit;
    private ImageView mTensDigit;
    private ImageView mUnitsDigit;
    private ImageView mTempTensDigit;
    private ImageView mTempUnitsDigit;
    private ImageView mRotateStar;
    private StarAnimationView mStarAnimView;
    private TextView mCleanInfo;
    /**
     * Set when an overheat report arrives while the screen is off, so onScreenOn can replay it
     * with mLastTemperature; cleared after replay or when the hint is hidden.
     */
    private boolean mWaitingShow;
    private View mTopPanel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.city_night_lock_screen;
    }

    @Override
    public void initViews() {
        super.initViews();
        // set date
        TextView dateView = (TextView)mRootView.findViewById(R.id.dateTextId);
        // The formatted date is expected to hold two space-separated parts, which are shown
        // swapped on two lines: "A B" becomes "B\nA". Any other part count shows the string
        // unchanged.
        String dateStr = Utils.getCityNightFormattedDate(mResources);
        String[] splitDate = dateStr.split(" ");
        if(splitDate.length == 2) {
            dateView.setText(splitDate[1] + "\n" + splitDate[0]);
        } else {
            dateView.setText(dateStr);
        }

        TextView batteryTempTextView = (TextView) mRootView.findViewById(R.id.battery_temperature_text);
        ImageView batteryTempIcon = (ImageView) mRootView.findViewById(R.id.battery_temperature_icon);
        String language = mResources.getConfiguration().locale.getLanguage();
        String country = mResources.getConfiguration().locale.getCountry();
        // Only zh with country CN and any en locale have image labels; every other locale hides
        // the icon and shows the text label instead.
        if (language.equals("zh") && "CN".equals(country)) {
            batteryTempIcon.setImageResource(R.drawable.ic_ft_power);
        } else if(language.equals("en")) {
            batteryTempIcon.setImageResource(R.drawable.ic_ft_power_en);
        } else {
            batteryTempIcon.setVisibility(View.GONE);
            batteryTempTextView.setVisibility(View.VISIBLE);
            batteryTempTextView.setText(R.string.battery_temperature);
        }

        mTopPanel = mRootView.findViewById(R.id.top_panel);
        mOverheatHint = (TextView) mRootView.findViewById(R.id.overheat_hint);
        mOverheatHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCooling();
            }
        });
        mStarAnimView = (StarAnimationView) mRootView.findViewById(R.id.star_anim);
        mRotateStar = (ImageView) mRootView.findViewById(R.id.rotate_star);
        mBatteryAnimator = (ImageView) mRootView.findViewById(R.id.battery_animator);
        mHundredsDigit = (ImageView) mRootView.findViewById(R.id.hundreds_digit);
        mTensDigit = (ImageView) mRootView.findViewById(R.id.tens_digit);
        mUnitsDigit = (ImageView) mRootView.findViewById(R.id.units_digit);
        mTempTensDigit = (ImageView)mRootView.findViewById(R.id.temp_tens_digit);
        mTempUnitsDigit = (ImageView)mRootView.findViewById(R.id.temp_units_digit);

        mCleanInfo = (TextView)mRootView.findViewById(R.id.clean_info);
        mMasterAdvContentContainer = (ViewGroup) mRootView.findViewById(R.id.master_adv_content_container);
        mSlaveAdvContentContainer = (ViewGroup) mRootView.findViewById(R.id.slave_adv_content_container);
        mSlaveAdvContent = (ViewGroup) mRootView.findViewById(R.id.slave_adv_content);
        mAdvContainer = (ViewGroup) mRootView.findViewById(R.id.adv_container);
        mUsageContainer = (ListView) mRootView.findViewById(R.id.usage_container);
        mAdvBoardLight = mRootView.findViewById(R.id.adv_board_light);
        mAdvBtn = (TextView) mRootView.findViewById(R.id.adv_btn);
        mAdvIcon = (ImageView) mRootView.findViewById(R.id.adv_icon);
        // An ad is bound at start only while charging with the screen on and only if the stored ad
        // is not expired. The early return then skips the default "closed" button text and app
        // icon set below.
        if (Utils.isPhoneInCharging(mActivity) && Utils.isScreenOn(mActivity)) {
            BackupData adv = mApp.getAdViewData();
            if (!AdvDiversityUtil.isAdvExpired(adv)) {
                addAdv(adv);
                return;
            }
        }
        // For this package name only, the secondary ad text children are hidden so only the icon
        // remains in that area.
        if ("com.dalrira.powermasterintl".equals(mActivity.getPackageName())) {
            setChildVisibility(mSlaveAdvContent, View.GONE);
            mAdvIcon.setVisibility(View.VISIBLE);
        }
        mAdvBtn.setText(R.string.adv_closed);
        mAdvIcon.setImageResource(R.drawable.ic_app);
    }

    /**
     * Opens the settings screen from the overheat hint. The keyguard-dismiss flag is added first
     * so the new activity can be seen past the lock screen.
     */
    private void startCooling() {
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        Intent intent = new Intent();
        intent.setClass(mActivity.getApplicationContext(), SettingActivity.class);
        // The tab index is read by SettingActivity; its meaning is defined there.
        intent.putExtra("tab_index", 2);
        mActivity.startActivity(intent);
        StatsUtil.statsClickEvent(mActivity, "KeyguardCoolingClick");
        mOverheatHint.setVisibility(View.GONE);
        // Hiding the hint also animates the top panel margin back to its normal value on small
        // screens.
        adjustParameter(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The pattern is compared with 0 to give the container a boolean; what the container does
        // with it is up to CityLightLayoutContainer.
        int pattern = LocalSettings.getInstance(mActivity).getUnlockPattern();
        ((CityLightLayoutContainer)mRootView).setReference(mAdvContainer, mActivity, pattern == 0);
        BatteryStats stats = new BatteryStats(mActivity);
        int percentage = stats.getPercentage();
        // Charge time text and the animation are set up only while charging; otherwise the text is
        // hidden and no animation is started here.
        if(stats.isCharging()) {
            long timeLeft = mChargeTimeHelper.calculateChargeLeftTime(percentage);
            String timeText = Utils.getChargeText(mActivity, timeLeft, percentage);
            mChargeLeftTime.setText(timeText);
            mChargeLeftTime.setVisibility(View.VISIBLE);
            initChargeAnimation(percentage);
        } else {
            mChargeLeftTime.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the charging animation: at exactly 100 percent both animations are stopped, a fast
     * charge uses the star view's own animation, and anything else uses the rotating star turning
     * once every NORM_ANIMATION_TIME ms.
     */
    private void initChargeAnimation(int percentage) {
        if(percentage == 100) {
            stopChargeAnimation();
        } else if(mChargeTimeHelper.isFastCharge()) {
            if(Constants.DBG) {
                Log.i(Constants.TAG, "----- start fast charge animation -> star raising -----");
            }
            mStarAnimView.startAnimation();
        } else {
            if(Constants.DBG) {
                Log.i(Constants.TAG, "----- start normal charge animation -> star rotated -----");
            }
            startRotateStar(NORM_ANIMATION_TIME);
        }
    }

    /**
     * Stops both animations so that whichever one was running, the star views end up still.
     */
    private void stopChargeAnimation() {
        if(Constants.DBG) {
            Log.i(Constants.TAG, "----- stop charge animation -----");
        }
        stopRotateStar();
        mStarAnimView.stopAnimation();
    }

    private void startRotateStar(int millSeconds) {
        // Clearing first keeps repeated calls from layering a second rotation on an already
        // running one.
        mRotateStar.clearAnimation();
        // Rotation pivots on the view's centre (0.5, 0.5 of its own size), runs forever and uses a
        // linear interpolator so the speed never changes between turns.
        RotateAnimation rotateAnim = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(millSeconds);
        rotateAnim.setRepeatCount(Animation.INFINITE);
        rotateAnim.setInterpolator(new LinearInterpolator());
        mRotateStar.setVisibility(View.VISIBLE);
        mRotateStar.startAnimation(rotateAnim);
    }

    private void stopRotateStar() {
        mRotateStar.clearAnimation();
        // INVISIBLE rather than GONE keeps the star's space in the layout so nearby views do not
        // shift.
        mRotateStar.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onStop() {
        super.onStop();
        // Animations are stopped on stop and on destroy so an infinite rotation does not keep
        // running for a screen that is not visible.
        stopChargeAnimation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopChargeAnimation();
    }

    // Phone disconnect with charging power.
    @Override
    public void onPowerDisconnect() {
        // View work is posted to the UI thread, so these callbacks can be called from any thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopChargeAnimation();
            }
        });
        super.onPowerDisconnect();
    }

    // Phone was connected with power
    @Override
    public void onPowerConnect() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The usage list is hidden as soon as power connects, before the animation for the
                // current percentage is chosen.
                mUsageContainer.setVisibility(View.GONE);
                BatteryStats stats = new BatteryStats(mActivity);
                int percentage = stats.getPercentage();
                initChargeAnimation(percentage);
            }
        });
        super.onPowerConnect();
    }

    @Override
    public void onScreenOn() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replays an overheat report that reportOverHeat held back while the screen was
                // off, using the last known temperature.
                if(mWaitingShow) {
                    reportOverHeat(mLastTemperature);
                    mWaitingShow = false;
                }
            }
        });
        super.onScreenOn();
    }

    @Override
    protected void onMemoryCleaned(final String info) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The cleaning result text is shown and then hidden by a delayed task 5000 ms
                // later; each call posts its own hide task.
                mCleanInfo.setVisibility(View.VISIBLE);
                mCleanInfo.setText(info);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCleanInfo.setVisibility(View.GONE);
                    }
                }, 5000);
            }
        });
    }

    @Override
    public void onChargeTimeChanged(long timeLeft, int percentage, int percent) {
        super.onChargeTimeChanged(timeLeft, percentage, percent);
    }

    /**
     * The phone connected with charging power, check if the charging is quick.
     *
     * @param isQuick Whether the charging is quick
     */
    @Override
    public void onChargeTypeChanged(final boolean isQuick, long timeLeft, int percent) {
        if(Constants.DBG) {
            Log.i(Constants.TAG, "------- charge type changed -> is quick ? " + isQuick + " -------");
        }
        // update charge animation.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike initChargeAnimation, this path does not check for 100 percent and starts
                // an animation for either charge type.
                if(isQuick) {
                    mStarAnimView.startAnimation();
                } else {
                    startRotateStar(NORM_ANIMATION_TIME);
                }
            }
        });
        super.onChargeTypeChanged(isQuick, timeLeft, percent);
    }

    /**
     * When the battery level was changed, this method will be notified.
     *
     * @param timeLeft    The charging time left.
     * @param percentage  The battery percentage
     * @param temperature The battery temperature.
     */
    @Override
    public void onBatteryLevelChanged(float timeLeft, int percentage, int temperature) {
        // Runs before the super call, so updateBatteryInfo compares against mPercentage and
        // mLastTemperature as they stand before the base class handles this event.
        updateBatteryInfo(timeLeft, percentage, temperature);
        super.onBatteryLevelChanged(timeLeft, percentage, temperature);
    }

    // update battery animation, temperature and percent.
    private void updateBatteryInfo(float minutes, int percent, int temperature) {
        // Digit images and the level image are redrawn only when the percentage changes. A 3-digit
        // value is drawn as fixed 1-0-0 images, so it is taken to be 100. For 42, hundreds is
        // hidden, tens shows 4 and units 2; for 7 only the units digit is shown.
        if (mPercentage != percent) {
            updateBatteryAnimator(percent);
            String percentS = Integer.toString(percent);
            int len = percentS.length();
            if(len == 3) {
                mHundredsDigit.setVisibility(View.VISIBLE);
                mTensDigit.setVisibility(View.VISIBLE);
                mHundredsDigit.setImageResource(R.drawable.pertent_1);
                mTensDigit.setImageResource(R.drawable.pertent_0);
                mUnitsDigit.setImageResource(R.drawable.pertent_0);
            } else if (len == 2) {
                mHundredsDigit.setVisibility(View.GONE);
                mTensDigit.setVisibility(View.VISIBLE);
                mTensDigit.setImageResource(getResId(true, percentS.charAt(0)));
                mUnitsDigit.setImageResource(getResId(true, percentS.charAt(1)));
            } else {
                mHundredsDigit.setVisibility(View.GONE);
                mTensDigit.setVisibility(View.GONE);
                mUnitsDigit.setImageResource(getResId(true, percentS.charAt(0)));
            }
            // update list data item.
            if(isShowListData && mListData != null) {
                mDataRetriever.updateListData(mInfoAdapter, mListData, mTimeCalculator, minutes);
            }
        }

        // The temperature is redrawn only when it changes: two digits use both images, and any
        // other length shows only its first character in the units image. The overheat check then
        // runs on the new value.
        if (mLastTemperature != temperature) {
            String tempS = Integer.toString(temperature);
            if(tempS.length() == 2) {
                mTempTensDigit.setVisibility(View.VISIBLE);
                mTempTensDigit.setImageResource(getResId(false, tempS.charAt(0)));
                mTempUnitsDigit.setImageResource(getResId(false, tempS.charAt(1)));
            } else {
                mTempTensDigit.setVisibility(View.GONE);
                mTempUnitsDigit.setImageResource(getResId(false, tempS.charAt(0)));
            }
            showOverheatInfo(temperature);
        }
    }

    private void updateBatteryAnimator(int percentage) {
        mBatteryAnimator.setImageResource(getResId(percentage));
    }

    // if temperature > {@link #TEMPERATURE_THRESHOLD} , then will display the warning information.
    private void showOverheatInfo(final int temp) {
        if(Constants.DBG) {
            Log.i(Constants.TAG, "show overheat info " + temp);
        }
        if(temp <= TEMPERATURE_THRESHOLD) {
            hideOverheatInfo();
        } else {
            long now = SystemClock.elapsedRealtime();
            long duration = now - Utils.getLastWarningTime(mActivity);
            if(duration > 20000L || duration < 0) {
                Utils.setLastWarningTime(mActivity, now);
                reportOverHeat(temp);
            }
        }
    }

    private void reportOverHeat(int temp) {
        // With the screen off nothing is shown; mWaitingShow makes onScreenOn call this again
        // later.
        if(!Utils.isScreenOn(mActivity)) {
            mWaitingShow = true;
            return;
        }
        // Shows the hint, shrinks the top panel margin, and posts a task that hides both again
        // after 20 seconds.
        if(temp > TEMPERATURE_THRESHOLD) {
            String info = mResources.getString(R.string.overheat_R_info);
            mOverheatHint.setVisibility(View.VISIBLE);
            mOverheatHint.setText(info);
            adjustParameter(true);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mOverheatHint.setVisibility(View.GONE);
                    adjustParameter(false);
                }
            }, 20*1000);
        } else {
            hideOverheatInfo();
        }
    }

    /**
     * Acts only when the hint is visible, so the margin animation is not replayed when nothing is
     * shown.
     */
    private void hideOverheatInfo() {
        if(mOverheatHint.getVisibility() == View.VISIBLE) {
            mWaitingShow = false;
            mOverheatHint.setVisibility(View.GONE);
            adjustParameter(false);
        }
    }

    /**
     * On displays whose height is at most 854 pixels, animates the top panel's top margin over 200
     * ms between the normal and small dimensions. The margin is computed as a factor of the normal
     * value. If normal were 100 px and small 60 px, val is 0.6, show goes 1 to 0.6 (margin 100 to
     * 60) and hide goes back 0.6 to 1. Taller displays skip the animation entirely.
     */
    private void adjustParameter(boolean show) {
        final int height = getResources().getDisplayMetrics().heightPixels;
        if(height <= 854) {
            final int origin = mResources.getDimensionPixelSize(R.dimen.top_panel_top_margin_normal);
            final int target = mResources.getDimensionPixelSize(R.dimen.top_panel_top_margin_small);
            final float val = target*1.0f/origin;
            ValueAnimator animator;
            if(show) {
                animator = ValueAnimator.ofFloat(1, val);
            } else {
                animator = ValueAnimator.ofFloat(val, 1);
            }
            animator.setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float)animation.getAnimatedValue();
                    // The cast assumes the top panel sits in a RelativeLayout; the margin is
                    // reassigned on every frame so the layout picks up each step.
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mTopPanel.getLayoutParams();
                    lp.topMargin = (int)(value*origin);
                    mTopPanel.setLayoutParams(lp);
                }
            });
            animator.start();
        }
    }

    /**
     * Maps a percentage to one of ten battery level images in steps of ten, upper bound inclusive:
     * 91 to 100 gives ic_power_10, 55 gives ic_power_6, exactly 50 gives ic_power_5, and 10 or
     * less (including 0 or negative) gives ic_power_1.
     */
    private int getResId(int percentage) {
        int result;
        if (percentage > 90) {
            result = R.drawable.ic_power_10;
        } else if (percentage > 80) {
            result = R.drawable.ic_power_9;
        } else if (percentage > 70) {
            result = R.drawable.ic_power_8;
        } else if (percentage > 60) {
            result = R.drawable.ic_power_7;
        } else if (percentage > 50) {
            result = R.drawable.ic_power_6;
        } else if (percentage > 40) {
            result = R.drawable.ic_power_5;
        } else if (percentage > 30) {
            result = R.drawable.ic_power_4;
        } else if (percentage > 20) {
            result = R.drawable.ic_power_3;
        } else if (percentage > 10) {
            result = R.drawable.ic_power_2;
        } else
            result = R.drawable.ic_power_1;
        return result;
    }


    /**
     * Turns a digit character into its image: subtracting '0' maps '7' to 7, which picks pertent_7
     * when percent is true and temperature_7 otherwise. Any character outside '0' to '9', such as
     * '-', leaves the result at 0.
     */
    private int getResId(boolean percent, int character) {
        int result = 0;
        switch (character-'0') {
            case 0:
                result = percent ? R.drawable.pertent_0 : R.drawable.temperature_0;
                break;
            case 1:
                result = percent ? R.drawable.pertent_1 : R.drawable.temperature_1;
                break;
            case 2:
                result = percent ? R.drawable.pertent_2 : R.drawable.temperature_2;
                break;
            case 3:
                result = percent ? R.drawable.pertent_3 : R.drawable.temperature_3;
                break;
            case 4:
                result = percent ? R.drawable.pertent_4 : R.drawable.temperature_4;
                break;
            case 5:
                result = percent ? R.drawable.pertent_5 : R.drawable.temperature_5;
                break;
            case 6:
                result = percent ? R.drawable.pertent_6 : R.drawable.temperature_6;
                break;
            case 7:
                result = percent ? R.drawable.pertent_7 : R.drawable.temperature_7;
                break;
            case 8:
                result = percent ? R.drawable.pertent_8 : R.drawable.temperature_8;
                break;
            case 9:
                result = percent ? R.drawable.pertent_9 : R.drawable.temperature_9;
                break;
        }
        return result;
    }


    @Override
    protected void addAdv(BackupData adv) {
        // The view type picks the binding path. For 2011 the ad views are shown and the usage list
        // hidden. For 2014 the ad is only bound. Any other type builds the holder and does nothing
        // else.
        int viewType = adv.getViewType();
        RecyclerViewHolder holder = new RecyclerViewHolder(mAdvContainer, viewType);
        if(viewType == 2011) {
            mUsageContainer.setVisibility(View.GONE);
            mAdvContainer.setVisibility(View.VISIBLE);
            mAdvBoardLight.setVisibility(View.VISIBLE);
            mSlaveAdvContentContainer.setVisibility(View.VISIBLE);
            mAdvBtn.setVisibility(View.VISIBLE);
            setChildVisibility(mSlaveAdvContent, View.VISIBLE);
            mMasterAdvContentContainer.setVisibility(View.VISIBLE);
            mSlaveAdvContentContainer.setVisibility(View.VISIBLE);
            mSlaveAdvContent.setVisibility(View.VISIBLE);
            // The visibility changes above run every time, but binding and event reporting happen
            // only once per ad object, guarded by its added flag.
            if(adv.isAdded()) {
                return;
            }
            if(Constants.DBG) {
                Log.i(Constants.TAG, "------ onBindViewHolder -------");
            }
            // The app-level ad data is cleared before binding, so the same ad is not offered again
            // on the next initViews.
            mApp.setAdViewData(null);
            AdvDiversityUtil.initAdv(mActivity, holder, adv);
            AdvDiversityUtil.reportAdvEvent(mActivity, holder, adv);
            adv.setAdded(true);
        } else if(viewType == 2014) {
            if(adv.isAdded()) {
                return;
            }
            mApp.setAdViewData(null);
            AdvDiversityUtil.initAdv(mActivity, holder, adv);
            adv.setAdded(true);
        }
    }

    @Override
    protected void removeAdv() {
        // For this package name the container's children are rebuilt: the master container's
        // parent and the secondary container are added back, the secondary text is hidden with
        // only the icon kept, and the root layout is given the usage list to work with. Other
        // packages just hide the master container and the secondary text.
        if("com.dalrira.powermasterintl".equals(mActivity.getPackageName())) {
            mAdvContainer.removeAllViews();
            mAdvContainer.addView((View)mMasterAdvContentContainer.getParent());
            mAdvContainer.addView(mSlaveAdvContentContainer);
            mSlaveAdvContentContainer.setVisibility(View.VISIBLE);
            setChildVisibility(mSlaveAdvContent, View.GONE);
            mAdvIcon.setVisibility(View.VISIBLE);
            ((CityLightLayoutContainer)mRootView).updateListView(mUsageContainer);
        } else {
            mMasterAdvContentContainer.setVisibility(View.GONE);
            setChildVisibility(mSlaveAdvContent, View.GONE);
        }
        // Removing the touch listener stops the ad container from reacting to touches once no ad
        // is shown.
        mAdvContainer.setOnTouchListener(null);
        mAdvBtn.setText(R.string.adv_closed);
        mAdvIcon.setImageResource(R.drawable.ic_app);
        mAdvBoardLight.setVisibility(View.GONE);
    }

    @Override
    protected void addPowerUsageList(ArrayList<ListDataItem> list) {
        // The ad area is cleared first so the usage list replaces any ad; the new adapter is kept
        // in mInfoAdapter for later battery-level refreshes.
        removeAdv();
        mInfoAdapter = new PowerInfoAdapter(mActivity, list, R.layout.city_night_power_usage_item);
        mUsageContainer.setAdapter(mInfoAdapter);
        mUsageContainer.setVisibility(View.VISIBLE);
    }

    // Applies the visibility to direct non-group children, leaving the adv icon untouched.
    private void setChildVisibility(ViewGroup parent, int visibility) {
        int count = parent.getChildCount();
        for(int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if(!(child instanceof ViewGroup)
                    && child.getVisibility() != visibility && child.getId() != R.id.adv_icon) {
                child.setVisibility(visibility);
            }
        }
    }

}
