/*
 * Shows a charging lock screen with a clock, the date, the battery percentage on an animated level
 * gauge, the battery temperature colored by heat band, and a recycler list of cards told apart by
 * view-type codes (ads, power summary, memory-clean note, overheat warning). The view fields and
 * mAdapter are assigned in initViews and initRecyclerView, and every later method except onDestroy
 * uses them without a null check. onStart reads the current battery state, picks the gauge palette
 * by charge mode and starts the gauge animation. The base-class callbacks for power connect,
 * charge type, level change and memory cleanup then update the same views, moving onto the UI
 * thread where needed. Overheat and clean-info cards are added to the adapter and removed later
 * through delayed mHandler posts.
 */
package com.dalrira.powermaster.activities;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextClock;
import android.widget.TextView;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.advsource.AdvDiversityUtil;
import com.dalrira.powermaster.advsource.BackupData;
import com.dalrira.powermaster.beans.ListDataItem;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.beans.OverHeatMessage;
import com.dalrira.powermaster.powerstatus.BatteryStats;
import com.dalrira.powermaster.recyclerview.RecyclerAdapter;
import com.dalrira.powermaster.recyclerview.RecyclerViewTouchListener;
import com.dalrira.powermaster.utils.Utils;
import com.dalrira.powermaster.widgets.CustomRecyclerView;
import com.dalrira.powermaster.widgets.CustomRelativeLayout;
import com.dalrira.powermaster.widgets.LevelGaugeView;

import java.util.ArrayList;

public class SimpleSkinFragment extends BaseFragment {

    private LevelGaugeView mLevelGuageView;
    private TextView mBatteryLevel;
    private RecyclerAdapter mAdapter;
    private CustomRecyclerView mRecyclerView;

    /**
     * Exactly one of these three flags is set once a heat band has been applied.
     * setBatteryHeatStatus checks them so the text color and background are reset only when the
     * band actually changes, not on every temperature update.
     */
    private boolean isTemperatureB = false;
    private boolean isTemperatureY = false;
    private boolean isTemperatureR = false;

    private final static int ANIM_DURATION = 1000;

    /**
     * Heat bands, in whole degrees Celsius: 37 or below is normal, 38 to 39 is yellow, and 40 or
     * above is red.
     */
    private static final int YELLOW_THRESHOLD = 37;
    private static final int RED_THRESHOLD = 39;

    /**
     * The levels are returned by setBatteryHeatStatus and persisted through
     * Utils.setLastHeatLevel. doWarningHeat treats 0 as "no warning", so HEAT_LEVEL_NORMAL must
     * stay 0.
     */
    private static final int HEAT_LEVEL_NORMAL = 0;
    private static final int HEAT_LEVEL_YELLOW = 1;
    private static final int HEAT_LEVEL_RED = 2;

    //LevelGaugeView colors
    //fast charge
    private final int frontDashColorF = Color.parseColor("#00D374");
    private final int backDashColorF = Color.parseColor("#19241F");
    private final int innerCircleColorF = Color.parseColor("#19443B");
    private final int innerArcColorF = Color.parseColor("#23BAB2");
    private final int outerArcStColorF = Color.parseColor("#2FD171");
    private final int outerArcEdColorF = Color.parseColor("#2FD0DC");

    //normal charge
    private final int frontDashColorN = Color.parseColor("#05D8FF");
    private final int backDashColorN = Color.parseColor("#1B2224");
    private final int innerCircleColorN = Color.parseColor("#587173");
    private final int innerArcColorN = Color.parseColor("#0061C1");
    private final int outerArcStColorN = Color.parseColor("#1200FF");
    private final int outerArcEdColorN = Color.parseColor("#8500FF");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.simple_skin_lock_screen;
    }

    @Override
    public void initViews() {
        super.initViews();
        TextClock mTimeClock = (TextClock) mRootView.findViewById(R.id.timeClock);
        // The typeface is loaded from the app's assets each time the views are initialized.
        Typeface tf = Typeface.createFromAsset(mActivity.getAssets(), "font/DINPro-Light.otf");
        mTimeClock.setTypeface(tf);

        TextView date = (TextView) mRootView.findViewById(R.id.dateTextId);
        date.setText(Utils.getFormattedDate(mActivity.getResources()));

        mBatteryTemperature = (TextView) mRootView.findViewById(R.id.battery_temperature);
        Utils.setFontDINProLight(mBatteryTemperature, mActivity);
        mLevelGuageView = (LevelGaugeView) mRootView.findViewById(R.id.level_gauge);
        mBatteryLevel = (TextView) mRootView.findViewById(R.id.battery_level);
        Utils.setFontDINProLight(mBatteryLevel, mActivity);
        initRecyclerView();
    }

    public void initRecyclerView() {
        // mAdvContainer is cast, so it must be a CustomRecyclerView in this layout. The adapter
        // also gets the battery_info frame, which may be absent from the layout and then is passed
        // as null.
        mRecyclerView = (CustomRecyclerView) mAdvContainer;
        FrameLayout powerSummary = (FrameLayout) mRootView.findViewById(R.id.battery_info);
        mAdapter = new RecyclerAdapter(mActivity, mRecyclerView,
                powerSummary == null ? null : powerSummary);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        linearLayoutManager.a(false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        RecyclerViewTouchListener listener = new RecyclerViewTouchListener(mRecyclerView, mActivity);
        mRecyclerView.setOnTouchListener(listener);
        mRecyclerView.setBackgroundColor(Color.TRANSPARENT);

        // The list starts hidden. Nothing in this fragment makes it visible again.
        mRecyclerView.setVisibility(View.GONE);

        // The stored ad card is added only while the phone is charging with the screen on, and
        // only if AdvDiversityUtil says it has not expired.
        if (Utils.isPhoneInCharging(mActivity) && Utils.isScreenOn(mActivity)) {
            BackupData diversityItem = mApp.getAdViewData();
            if (!AdvDiversityUtil.isAdvExpired(diversityItem)) {
                mAdapter.add(diversityItem);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalSettings localSettings = LocalSettings.getInstance(mActivity);
        int unlockPattern = localSettings.getUnlockPattern();
        ((CustomRelativeLayout) mRootView).setReference(mAdvContainer, mActivity,
                unlockPattern == 0);

        BatteryStats status = new BatteryStats(mActivity);
        int percentage = status.getPercentage();
        String st = percentage + "%";
        mBatteryLevel.setText(Utils.getSpannableString(mActivity, st, "%", true));

        // The raw reading is shown as whole degrees with a degree-Celsius suffix. The same value
        // then drives both the heat coloring and the throttled overheat warning.
        int temperature =  status.getTemperature();
        String text = temperature + "\u00b0C";
        mBatteryTemperature.setText(text);

        int heatLevel = setBatteryHeatStatus(temperature);
        doWarningHeat(temperature, heatLevel);

        mLevelGuageView.setBatteryLevel(percentage);

        if (status.isCharging()) {
            // The remaining-time text is computed only while charging. Otherwise the label is
            // hidden, so a stale estimate never stays on screen.
            long chargeTime = mChargeTimeHelper.calculateChargeLeftTime(percentage);
            String chargeLeft = Utils.getChargeText(mActivity, chargeTime, percentage);
            mChargeLeftTime.setText(chargeLeft);
            mChargeLeftTime.setVisibility(View.VISIBLE);

            if (mChargeTimeHelper.isFastCharge()) {
                mLevelGuageView.initGaugeView(frontDashColorF, backDashColorF,
                                innerCircleColorF, innerArcColorF,
                                outerArcStColorF, outerArcEdColorF);
            } else {
                mLevelGuageView.initGaugeView(frontDashColorN, backDashColorN,
                                innerCircleColorN, innerArcColorN,
                                outerArcStColorN, outerArcEdColorN);
            }
        } else {
            mChargeLeftTime.setVisibility(View.GONE);
            mLevelGuageView.initGaugeView(frontDashColorN, backDashColorN,
                            innerCircleColorN, innerArcColorN,
                            outerArcStColorN, outerArcEdColorN);
        }

        // The gauge animates toward the level set above, over ANIM_DURATION milliseconds, and is
        // also passed mBatteryLevel.
        mLevelGuageView.startAnimation(ANIM_DURATION, mBatteryLevel);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPowerConnect() {
        // Adapter and gauge changes are wrapped in runOnUiThread, so this callback may arrive on
        // any thread. super.onPowerConnect is called right after posting and can run before the
        // runnable does.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The loop scans the list and removes the power summary entries it meets, so the
                // summary is dropped once power is connected. The gauge animation is then
                // restarted.
                for (int i = 0; i < mAdapter.getItemCount(); i++) {
                    // 2012: power summary item
                    if (mAdapter.getItem(i).getViewType() == 2012) {
                        if (Constants.DBG) {Log.d(Constants.TAG, "********* remove power summary ************");}
                        mAdapter.remove(i);
                    }
                }
                mLevelGuageView.startAnimation(ANIM_DURATION, mBatteryLevel);
            }
        });

        super.onPowerConnect();
    }

    @Override
    protected void onMemoryCleaned(final String info) {
        // The info string is wrapped in a type-2013 card on the UI thread and handed to
        // showCleanInfo. showCleanInfo shows it for 5 seconds.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BackupData backupData = new BackupData();
                backupData.setMemoInfo(info);
                // 2013: clean info item
                backupData.setViewType(2013);
                showCleanInfo(backupData);
            }
        });
    }

    /**
     * This removes only the first type-2013 card found. If two clean notes are added within 5
     * seconds, each delayed removal takes the oldest card still present.
     */
    private void removeCleanInfo() {
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            if (mAdapter.getItem(i).getViewType() == 2013) {
                if (Constants.DBG) {Log.d(Constants.TAG, "********* remove Clean Info************");}
                mAdapter.remove(i);
                break;
            }
        }
    }

    @Override
    public void onChargeTypeChanged(final boolean isFastCharge, long chargeTime, int level) {
        if (Constants.DBG) {Log.d(Constants.TAG, "***** received charge type changed: " + isFastCharge + " *****");}
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFastCharge) {
                    mLevelGuageView.initGaugeView(frontDashColorF, backDashColorF,
                            innerCircleColorF, innerArcColorF,
                            outerArcStColorF, outerArcEdColorF);
                } else {
                    mLevelGuageView.initGaugeView(frontDashColorN, backDashColorN,
                            innerCircleColorN, innerArcColorN,
                            outerArcStColorN, outerArcEdColorN);
                }
            }
        });
        super.onChargeTypeChanged(isFastCharge, chargeTime, level);
    }

    private void showCleanInfo(BackupData backupData) {
        if (null != backupData) {
            mAdapter.add(backupData);
            // The card is removed 5000 ms later by a runnable posted on mHandler. The removal is
            // by view type, not by this specific object.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeCleanInfo();
                }
            }, 5000);
        }
    }

    @Override
    public void onBatteryLevelChanged(float scale, int batteryLevel, int temperature) {
        // The text and gauge are redrawn only when the level differs from mPercentage. The usage
        // list is refreshed only when isShowListData is set and mListData exists. The temperature
        // block likewise runs only on a change from mLastTemperature.
        if (mPercentage != batteryLevel) {
            if (isShowListData) {
                if (mListData != null) {
                    mDataRetriever.updateListData(mAdapter.getInfoAdapter(), mListData, mTimeCalculator, scale);
                }
            }
            String level = batteryLevel + "%";
            mBatteryLevel.setText(Utils.getSpannableString(mActivity, level, "%", true));
            mLevelGuageView.setBatteryLevel(batteryLevel);
        }
        if (mLastTemperature != temperature) {
            String temper = temperature + "\u00b0C";
            mBatteryTemperature.setText(temper);

            int heatLevel = setBatteryHeatStatus(temperature);
            doWarningHeat(temperature, heatLevel);
        }

        super.onBatteryLevelChanged(scale, batteryLevel, temperature);
    }

    /**
     * This returns the heat level for temp and restyles the temperature view on a band change. For
     * example, a reading of 38 sets the yellow flag and colors once, and returns
     * HEAT_LEVEL_YELLOW. A later 36 switches to blue and returns NORMAL. A further 35 matches no
     * branch because the blue flag is already set, and still returns NORMAL.
     */
    private int setBatteryHeatStatus(int temp) {
        int heatLevel = HEAT_LEVEL_NORMAL;
        if (temp <= YELLOW_THRESHOLD && !isTemperatureB) {
            resetTemperatureInfo(true, false, false);
            resetTemperatureText(R.color.heat_level_normal, R.drawable.battery_blue);
        } else if (temp > YELLOW_THRESHOLD && temp <= RED_THRESHOLD) {
            if (!isTemperatureY) {
                resetTemperatureInfo(false, true, false);
                resetTemperatureText(R.color.heat_level_yellow, R.drawable.battery_yellow);
            }
            heatLevel = HEAT_LEVEL_YELLOW;
        } else if (temp > RED_THRESHOLD) {
            if (!isTemperatureR) {
                resetTemperatureInfo(false, false, true);
                resetTemperatureText(R.color.heat_level_red, R.drawable.battery_red);
            }
            heatLevel = HEAT_LEVEL_RED;
        }

        return heatLevel;
    }

    private void resetTemperatureInfo(boolean b, boolean y, boolean r) {
        isTemperatureB = b;
        isTemperatureY = y;
        isTemperatureR = r;
    }

    private void resetTemperatureText(int colorId, int drawableId) {
        // The color comes from mResources, and the drawable becomes the background of the
        // temperature view.
        int color = mResources.getColor(colorId);
        mBatteryTemperature.setTextColor(color);
        mBatteryTemperature.setBackgroundResource(drawableId);
    }

    /**
     * Warnings are throttled using the last level and time saved through Utils, measured in
     * elapsedRealtime milliseconds. A time earlier than the saved one, as after the clock
     * restarts, always allows a warning. Normal readings (level 0) never warn.
     */
    private void doWarningHeat(int temperature, int batteryHeatLevel) {
        if (batteryHeatLevel != 0) {
            long currTime = SystemClock.elapsedRealtime();
            int lastHeatLevel = Utils.getLastHeatLevel(mActivity);
            long lastWarningTime = Utils.getLastWarningTime(mActivity);
            // A change of band is reported if more than 20 s have passed since the last warning.
            // Otherwise the same warning repeats only after 6 minutes. For example, yellow saved
            // at 100000 and red at 125000 gives 25000 > 20000, so it reports. Yellow saved at
            // 100000 and yellow again at 400000 gives 300000 < 360000, so nothing is shown.
            if (lastHeatLevel != batteryHeatLevel && (currTime - lastWarningTime > 20000L || currTime < lastWarningTime)) {
                Utils.setLastWarningTime(mActivity, currTime);
                Utils.setLastHeatLevel(mActivity, batteryHeatLevel);
                reportOverHeat(temperature, batteryHeatLevel);
            } else if (currTime - lastWarningTime > 360000L || currTime < lastWarningTime) {
                Utils.setLastWarningTime(mActivity, currTime);
                Utils.setLastHeatLevel(mActivity, batteryHeatLevel);
                reportOverHeat(temperature, batteryHeatLevel);
            }
        }
    }

    /**
     * Each warning level maps to its own icon and string. Any other level leaves message null, so
     * no card is added.
     */
    private void reportOverHeat(int temperature, int heatLevel) {
        OverHeatMessage message = null;
        switch (heatLevel) {
            case HEAT_LEVEL_YELLOW:
                String yellowMessage = mResources.getString(R.string.overheat_Y_info);
                message = new OverHeatMessage(R.drawable.temperature_yellow_info, yellowMessage);
                break;
            case HEAT_LEVEL_RED:
                String redMessage = mResources.getString(R.string.overheat_R_info);
                message = new OverHeatMessage(R.drawable.temperature_red_info, redMessage);
                break;
        }

        if (null != message) {
            BackupData backupData = new BackupData();
            backupData.setHeatMessage(message);
            // 2015: overheat info item
            backupData.setViewType(2015);
            showOverheatInfo(backupData);
        }
    }

    private void showOverheatInfo(BackupData backupData) {
        if (null != backupData) {
            mAdapter.add(backupData);
            // Overheat cards stay up for 20000 ms, four times as long as clean notes. They are
            // then removed by type through removeOverheatInfo.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeOverheatInfo();
                }
            }, 20000);
        }
    }

    /**
     * This removes only the first type-2015 card, matching the single card added by each
     * showOverheatInfo call.
     */
    private void removeOverheatInfo() {
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            if (mAdapter.getItem(i).getViewType() == 2015) {
                if (Constants.DBG) {Log.d(Constants.TAG, "********* remove clean info ************");}
                mAdapter.remove(i);
                break;
            }
        }
    }

    @Override
    protected void addAdv(BackupData diversityItem) {
        mAdapter.add(diversityItem);
    }

    @Override
    public void removeAdv() {
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            int viewType = mAdapter.getItem(i).getViewType();
            // 2011 and 2014: advertisement items
            if (viewType == 2011
                    || viewType == 2014) {
                if (Constants.DBG) {Log.d(Constants.TAG, "********* remove Adv ************");}
                mAdapter.remove(i);
                advViewData = null;
                break;
            }
        }
    }

    @Override
    protected void addPowerUsageList(ArrayList<ListDataItem> listData) {
        BackupData powerUsageSummary = getBackupData(listData);
        mAdapter.add(powerUsageSummary);
    }

    /**
     * This wraps the usage rows in a type-2012 card. It is the same type that onPowerConnect looks
     * for when it removes the power summary.
     */
    private BackupData getBackupData(ArrayList<ListDataItem> listData) {
        BackupData powerUsageSummary = new BackupData();
        powerUsageSummary.setViewType(2012);
        powerUsageSummary.setListData(listData);
        return powerUsageSummary;
    }

    @Override
    public void onStop() {
        // The gauge animation is stopped before super.onStop, so it does not keep running while
        // the fragment is not visible.
        mLevelGuageView.stopAnimation();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // This is guarded because mAdapter is assigned only in initRecyclerView. Clearing it drops
        // all cards before the base class tears down.
        if (mAdapter != null) {
            mAdapter.removeAll();
        }
        super.onDestroy();
    }
}
