/*
 * Shows the main battery tab: charge and temperature icons, estimated remaining time, a power
 * consumption verdict with a save-power button, and an optional per-app usage list. It registers
 * with the hosting SettingActivity, and each onBatteryInfoChanged redraws the temperature and,
 * when the whole percentage changes, the charge, remaining time and usage list. onResume
 * recomputes remaining time and rates consumption by comparing the running-app count with the
 * count stored after the last optimisation. The values mPercentage and mConsumeState are handed to
 * PowerSaveActivity when the button is tapped.
 */
package com.dalrira.powermaster.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.beans.ConfigSettings;
import com.dalrira.powermaster.beans.ListAdvItem;
import com.dalrira.powermaster.beans.ListDataItem;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.powerdetail.PowerDataRetriever;
import com.dalrira.powermaster.powerdetail.PowerInfoAdapter;
import com.dalrira.powermaster.powerstatus.BatteryStats;
import com.dalrira.powermaster.utils.StatsUtil;
import com.dalrira.powermaster.utils.TimeCalculator;
import com.dalrira.powermaster.utils.Utils;
import com.dalrira.powermaster.widgets.FunctionItemView;
import com.dalrira.powermaster.widgets.PowerDetailView;

import java.util.ArrayList;
import java.util.HashMap;

public class MainFragment extends Fragment implements View.OnClickListener,
        SettingActivity.OnBatteryInfoChangedListener{

    private View mRootView;
    private ImageView mChargeImg;
    private ImageView mTemperatureImg;
    private TextView mChargeInfo;
    private TextView mTemperatureInfo;
    private Button mSavePowerBtn;
    private TextView mRemainTime;
    private TextView mPowerConsumption;
    private Activity mContext;
    /**
     * Last whole percentage drawn; it starts at 0, so a first reading of 0% is not redrawn and
     * onResume before any reading estimates from 0.
     */
    private int mPercentage;
    /**
     * One of the four *_CONSUMPTION_STATE values, set by consumptionDetect.
     */
    private int mConsumeState;
    private TimeCalculator mTimeCalculator;
    private PowerDataRetriever mDataRetriever;
    /**
     * Filled by showPowerDetailView and used by launchListAdv to build the list locally.
     */
    private HashMap<String,ListAdvItem> shouldShowList;
    /**
     * Set only on the launchListAdv path that calls show; otherwise null, with mAdapter, when
     * passed to updateListData.
     */
    private ArrayList<ListDataItem> mListData;
    private ListView usageContainer;
    private PowerInfoAdapter mAdapter;

    /**
     * Row id and title for the single power usage row.
     */
    private static final int[] POWER_USAGE_RES = new int[]{
            R.id.power_usage_item,
            R.string.power_usage_title,
    };

    private int mLastTemperature = Integer.MIN_VALUE;

    /**
     * Ordered from best to worst; updateConsumptionView maps each to a text, text colour and
     * button background.
     */
    private static final int PREFECT_CONSUMPTION_STATE = 0;
    private static final int NORMAL_CONSUMPTION_STATE = 1;
    private static final int FAST_CONSUMPTION_STATE = 2;
    private static final int HIGH_CONSUMPTION_STATE = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        // Created before onCreateView so the first onResume has a calculator; updateRemainTime
        // still recreates it if null.
        mDataRetriever = new PowerDataRetriever(mContext);
        mTimeCalculator = new TimeCalculator(mContext);
        ((SettingActivity)mContext).registerBatteryInfoChangedListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if(mRootView == null){
            mRootView = inflater.inflate(R.layout.tab_main, container, false);
            initViews();
        }

        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            mRootView.setRotationY(180);
        }

        return mRootView;
    }

    private void initViews(){

        mChargeImg = (ImageView) mRootView.findViewById(R.id.battery_charge_img);
        mTemperatureImg = (ImageView) mRootView.findViewById(R.id.battery_temperature_img);

        mChargeInfo = (TextView) mRootView.findViewById(R.id.charge_info);
        Utils.setFontDINProMedium(mChargeInfo, mContext);

        mTemperatureInfo = (TextView) mRootView.findViewById(R.id.temperature_info);
        Utils.setFontDINProMedium(mTemperatureInfo, mContext);

        mSavePowerBtn = (Button) mRootView.findViewById(R.id.action_save_power);
        mSavePowerBtn.setOnClickListener(this);

        mRemainTime = (TextView) mRootView.findViewById(R.id.remain_time);
        Utils.setFontDINProMedium(mRemainTime, mContext);

        initCommonView(mRootView, POWER_USAGE_RES);

        mPowerConsumption = (TextView) mRootView.findViewById(R.id.power_consume_speed);

        PowerDetailView usageDetail = (PowerDetailView) mRootView.findViewById(R.id.power_detail);
        usageContainer = (ListView) mRootView.findViewById(R.id.usage_container);
        // The order string from ConfigSettings decides which items getListAdvItems returns.
        String retriever = ConfigSettings.getInstance(mContext).getPowerBalanceOrder();
        ArrayList<ListAdvItem> advList = mDataRetriever.getListAdvItems(retriever);
        // The usage list is shown only when getShowList keeps at least one item.
        if(showPowerDetailView(advList)){
            usageDetail.setVisibility(View.VISIBLE);
            launchListAdv(advList) ;
        }else{
            usageDetail.setVisibility(View.GONE);
        }
    }

    private FunctionItemView initCommonView(View root, int[] resId){
        FunctionItemView commonView = (FunctionItemView) root.findViewById(resId[0]);

        // The usage row needs both the BATTERY_STATS permission and Lollipop or newer; otherwise
        // it and its divider are hidden.
        boolean showPower = (mContext.checkCallingOrSelfPermission("android.permission.BATTERY_STATS")
                == PackageManager.PERMISSION_GRANTED)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        commonView.setVisibility(showPower ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.power_usage_divider).setVisibility(showPower ? View.VISIBLE : View.GONE);

        TextView title = (TextView) commonView.findViewById(R.id.title);
        title.setText(getString(resId[1]));

        final ToggleButton switchButton = (ToggleButton) commonView.findViewById(R.id.function_switch);
        TextView indicator = (TextView) commonView.findViewById(R.id.indicator_icon);
        // A navigation row: the toggle is hidden, the indicator shown and clicks go to onClick.
        switchButton.setVisibility(View.GONE);
        commonView.setImageViewResource(R.drawable.ic_statistics);
        commonView.findViewById(R.id.divider).setVisibility(View.GONE);
        commonView.setBackgroundResource(R.drawable.rect_circle_ripple_background);
        commonView.setOnClickListener(this);
        indicator.setVisibility(View.VISIBLE);

        return commonView;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.action_save_power:
                startPowerSave();
                break;
            case R.id.power_usage_item:
                startPowerUsage();
                StatsUtil.statsPowerUsageEvent(mContext, "clickEntry", 0);
                break;
            default:
        }
    }

    private void startPowerSave(){
        final Intent intent = new Intent();
        intent.setClass(mContext, PowerSaveActivity.class);
        // Passes the values last computed here; before any battery reading mPercentage is 0.
        intent.putExtra("battery_quantity", mPercentage);
        intent.putExtra("consume_state", mConsumeState);
        startActivity(intent);

    }

    private void startPowerUsage(){
        final Intent intent = new Intent();
        intent.setClass(mContext, PowerUsageSummaryActivity.class);
        startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on each resume so the estimate and verdict take account of time spent away from the
        // tab.
        updateRemainTime(mPercentage);
        consumptionDetect();
    }

    private void consumptionDetect(){

        // When isOverValidTime(…, 1) is false the state is PERFECT and the running-app comparison
        // is skipped.
        if(Utils.isOverValidTime(mContext, 1)){

            final int lastApps = LocalSettings.getInstance(mContext).getRunningAppAfterOptimize();
            final int apps = Utils.getRunningAppsNum(mContext);

            if(Constants.DBG) Log.i(Constants.TAG, "get running app count is:"+apps+"; last running app count is:"+lastApps);

            final int highConsumeTrend, fastConsumeTrend;

            // When isOverValidTime(…, 3) also holds the regular thresholds apply, otherwise the
            // Protect variants.
            if(Utils.isOverValidTime(mContext, 3)){
                highConsumeTrend = ConfigSettings.getInstance(mContext).getHighPowerConsume();
                fastConsumeTrend = ConfigSettings.getInstance(mContext).getFastPowerConsume();
            }else{
                highConsumeTrend = ConfigSettings.getInstance(mContext).getHighPowerConsumeProtect();
                fastConsumeTrend = ConfigSettings.getInstance(mContext).getFastPowerConsumeProtect();
            }

            // Growth in running apps since the last optimisation; 12 now and 8 stored, with high 5
            // and fast 2, gives 4, which is FAST.
            int tendency = apps - lastApps;

            // An unknown running app count is treated as high consumption
            if(apps == -1){
                // One above the high threshold, so the strict test below picks HIGH.
                tendency = highConsumeTrend + 1;
            }

            // Both tests are strict: a tendency equal to a threshold falls to the lower state.
            if(tendency > highConsumeTrend){
                mConsumeState = HIGH_CONSUMPTION_STATE;
            }else if(tendency > fastConsumeTrend){
                mConsumeState = FAST_CONSUMPTION_STATE;
            }else {
                mConsumeState = NORMAL_CONSUMPTION_STATE;
            }
        }else{
            mConsumeState = PREFECT_CONSUMPTION_STATE;
        }

        updateConsumptionView();
    }

    private void updateConsumptionView(){

        // 0 means no state matched; the text > 0 check then leaves the views unchanged.
        int text = 0;
        int color = 0;
        int background = 0;

        switch (mConsumeState){
            case PREFECT_CONSUMPTION_STATE:
                text = R.string.power_consume_perfect;
                color = R.color.power_consumption_text_normal;
                background = R.drawable.bg_button;
                break;
            case NORMAL_CONSUMPTION_STATE:
                text = R.string.power_consume_normal;
                color = R.color.power_consumption_text_normal;
                background = R.drawable.bg_button;
                break;
            case FAST_CONSUMPTION_STATE:
                text = R.string.power_consume_fast;
                color = R.color.power_consumption_text_fast;
                background = R.drawable.bg_button_fast;
                break;
            case HIGH_CONSUMPTION_STATE:
                text = R.string.power_consume_high;
                color = R.color.power_consumption_text_high;
                background = R.drawable.bg_button_high;
                break;
            default:
        }

        if(text > 0){
            mPowerConsumption.setText(text);
            mPowerConsumption.setTextColor(getResources().getColor(color));

            mSavePowerBtn.setBackgroundResource(background);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBatteryInfoChanged(BatteryStats stats) {
        // The whole percentage drives the redraws; the unrounded level only goes to
        // updateListData.
        final int percentage = (int) stats.getPercentage();
        final float percentageAccurate = stats.getLevelAccurate();

        final int temperature = (int)stats.getTemperature();

        if(mLastTemperature != temperature) {

            final int temperatureRes;
            // Icon bands: below 37 low, 37 to 39 medium, 40 and above high.
            if(temperature < 37) {
                temperatureRes = R.drawable.ic_tab1_l;
            }else if(temperature <= 39) {
                temperatureRes = R.drawable.ic_tab1_m;
            } else {
                temperatureRes = R.drawable.ic_tab1_h;
            }

            mTemperatureInfo.setText(
                    String.format("%s%s",
                            String.valueOf(temperature),
                            getString(R.string.temperature_unit))
            );

            mTemperatureImg.setImageDrawable(getResources().getDrawable(temperatureRes));

            mLastTemperature = temperature;
        }

        if(mPercentage != percentage) {

            final int cellRes;

            // Cell bands: up to 20 low, 21 to 70 medium, above 70 high.
            if(percentage <= 20) {
                cellRes = R.drawable.ic_cell_l;
            } else if(percentage <= 70) {
                cellRes = R.drawable.ic_cell_m;
            } else {
                cellRes = R.drawable.ic_cell_h;
            }

            mChargeInfo.setText(String.format("%s%%", String.valueOf(percentage)));
            mChargeImg.setImageDrawable(getResources().getDrawable(cellRes));

            updateRemainTime(percentage);

            // Refreshes the usage list with the new level; mAdapter and mListData are null unless
            // show has run.
            mDataRetriever.updateListData(mAdapter, mListData, mTimeCalculator, percentageAccurate);

            // Stored last, so every check above compares against the previous value.
            mPercentage = percentage;
        }
    }

    private void updateRemainTime(int batteryQuantity){
        if(mTimeCalculator == null) mTimeCalculator = new TimeCalculator(mContext);

        // The whole percentage becomes a fraction, 45 giving 0.45; a result of 2.75 hours splits
        // into 2 h 45 min.
        float time = mTimeCalculator.getRemainingTime(batteryQuantity * 0.01f);
        int hour = (int) time;
        int minute = (int) ((time-hour)*60);

        // While isOverValidTime(…, 1) is false the stored extension minutes are added with carry:
        // extra 90 plus minute 45 gives 135, so hour gains 2 and minute becomes 15.
        if(!Utils.isOverValidTime(mContext, 1)){

            long extra = LocalSettings.getInstance(mContext).getLastExtendTime();
            hour += ((extra + minute) / 60);
            minute = (int) ((extra + minute)%60);
        }

        mRemainTime.setText(Utils.getSpannableRemainingTime(mContext, hour, minute));

        if(Constants.DBG) Log.i(Constants.TAG, "updateRemainTime "+hour+"=="+minute+"=="+batteryQuantity);
    }

    /**
     * Fills shouldShowList as a side effect; a null list returns false and leaves it unset.
     */
    private boolean showPowerDetailView(ArrayList<ListAdvItem> mListAdvs) {
        boolean atLeastItem = false;
        if(mListAdvs != null){
            shouldShowList = mDataRetriever.getShowList(mListAdvs);
            if(shouldShowList.size() == 0){
                Log.d(Constants.TAG, "there no power usage item need to show");
            } else {
                atLeastItem = true;
            }
        }

        return atLeastItem;
    }

    private void launchListAdv(ArrayList<ListAdvItem> mListAdvs){
            // If getHasAdvList finds any item, doAdvRequest is started and nothing is shown here;
            // otherwise the list is built from shouldShowList and shown at once.
            ArrayList<ListAdvItem> advList = mDataRetriever.getHasAdvList(mListAdvs);
            if(advList.size() > 0){
                mDataRetriever.doAdvRequest();
            }else{
                mListData = mDataRetriever.initNoAdvData(mTimeCalculator,shouldShowList);
                show(mListData);
            }
    }

    private void show(ArrayList<ListDataItem> listData) {
        // A new adapter on each call; this is the one onBatteryInfoChanged later passes to
        // updateListData.
        mAdapter = new PowerInfoAdapter(mContext, listData, R.layout.main_power_usage_item);
        usageContainer.setAdapter(mAdapter);
    }

}
