/*
 * Runs the charging tab: a battery gauge, a wave animation, a percentage, a hint line, and rows
 * for the charge-protection switch, the unlock pattern, the lock-screen theme and charging tips.
 * Battery updates arrive from the host SettingActivity through onBatteryInfoChanged, and time-left
 * updates arrive from ChargeTimeHelper; both listeners are registered in onCreate. onResume reads
 * the battery directly so the gauge is correct on return. Row choices are stored in LocalSettings,
 * while the theme row's visibility follows ConfigSettings and is refreshed whenever the
 * config_setting preferences change.
 */
package com.dalrira.powermaster.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.qihoo.sdk.report.QHStatAgent;
import com.dalrira.android.app.dialog.AlertDialogBuilder;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.beans.ConfigSettings;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.chargetime.ChargeTimeHelper;
import com.dalrira.powermaster.powerstatus.BatteryStats;
import com.dalrira.powermaster.services.BusinessManagerService;
import com.dalrira.powermaster.utils.StatsUtil;
import com.dalrira.powermaster.utils.Utils;
import com.dalrira.powermaster.widgets.FunctionItemView;
import com.dalrira.powermaster.widgets.LevelGaugeView;
import com.dalrira.powermaster.widgets.WaveHelper;
import com.dalrira.powermaster.widgets.WaveView;

import java.util.HashMap;

public class ChargeFragment extends Fragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, SettingActivity.OnBatteryInfoChangedListener,
        ChargeTimeHelper.ChargeTimeLeftListener{
    /**
     * Dialog kinds passed to showCustomDialog.
     */
    private static final int TYPE_UNLOCK_PATTERN = 1;
    private static final int TYPE_CLOSE_MASTER = 2;
    /**
     * Each row descriptor holds the row view id, the title string, the summary string (0 for none)
     * and a mode flag. initCommonView gives a row a toggle switch when the last entry is 1 and a
     * clickable indicator otherwise. Only charge protection uses switch mode.
     */
    private static final int[] CHARGE_PROTECTION_RES =
            new int[]{R.id.charge_protection, R.string.charge_protection_title, R.string.charge_protection_summary, 1};
    /**
     * Summary 0 here means the summary text comes from the stored unlock-pattern index, read in
     * initCommonView.
     */
    private static final int[] UNLOCK_PATTERN_RES =
            new int[]{R.id.unlock_pattern, R.string.unlock_pattern, 0, 0};
    /**
     * Summary 0 here means the summary text comes from the stored lock-screen skin index.
     */
    private static final int[] LOCK_THEME_RES =
            new int[]{R.id.lock_theme, R.string.lock_screen_skin_title, 0, 0};
    private static final int[] CHARGE_TIPS_RES =
            new int[]{R.id.charge_tips, R.string.charge_tips_title, R.string.charge_tips_summary, 0};
    /**
     * Identifies the ThemeActivity result in onActivityResult.
     */
    private static final int THEME_REQUEST_CODE = 1001;

    private Context mContext;
    /**
     * Last charging state seen by onBatteryInfoChanged; starts false.
     */
    private boolean mIsCharging;
    /**
     * Set just before code re-checks the charge-protection switch. onCheckedChanged then consumes
     * that one checked event and clears the flag instead of enabling the charge screen a second
     * time.
     */
    private boolean mIgnore;
    /**
     * Set when config_setting reports a change to the city-night show state and never cleared
     * here. onActivityResult uses it to re-check whether the theme choice still applies.
     */
    private boolean mRemoteSettingChanged;

    private View mRootView;
    private TextView mChargeInfo;
    private TextView mChargeHint;
    private LevelGaugeView mGaugeView;
    private WaveView mWaveViewBottom;
    private WaveHelper mWaveBottomHelper;

    private FunctionItemView mChargeProtectionView;
    private FunctionItemView mUnlockPatternView;
    private FunctionItemView mLockThemeView;

    /**
     * Starts at 0, so a first report of 0% does not refresh the percentage text or the gauge in
     * onBatteryInfoChanged.
     */
    private int mLastPercentage;

    /**
     * Positions must match the indexes stored in LocalSettings, because those indexes come
     * straight from the dialog's item positions.
     */
    private CharSequence[] mUnlockPattern;
    private CharSequence[] mLockTheme;
    /**
     * The most recently built dialog; updateCheckState leaves the switch alone while it is
     * showing.
     */
    private Dialog mDialog;

    private ChargeTimeHelper mChargeTimeHelper;
    /**
     * Gauge palette chosen in onResume and onChargeTypeChanged when the charge is fast.
     */
    private final int frontDashColorF = Color.parseColor("#00E27D");
    private final int backDashColorF = Color.parseColor("#EAF4F0");
    private final int innerCircleColorF = Color.parseColor("#9BDDD9");
    private final int innerArcColorF = Color.parseColor("#45CAC3");
    private final int outerArcStColorF = Color.parseColor("#43CF83");
    private final int outerArcEdColorF = Color.parseColor("#2DF568");

    /**
     * Gauge palette for normal charging and for when the device is not charging.
     */
    private final int frontDashColorN = Color.parseColor("#05D8FF");
    private final int backDashColorN = Color.parseColor("#ECF2F3");
    private final int innerCircleColorN = Color.parseColor("#0cd0b8");
    private final int innerArcColorN = Color.parseColor("#0cd0b8");
    private final int outerArcStColorN = Color.parseColor("#3d69ff");
    private final int outerArcEdColorN = Color.parseColor("#2cd1ff");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a SettingActivity, or this cast throws.
        mContext = getActivity();
        ((SettingActivity)mContext).registerBatteryInfoChangedListener(this);
        // Item order defines the stored unlock-pattern index: 0 is the first entry, 1 the second.
        mUnlockPattern = new CharSequence[]{
                getString(R.string.unlock_pattern_slide_up),
                getString(R.string.unlock_pattern_slide_right)};
        mLockTheme = new CharSequence[]{
                getString(R.string.lock_screen_city_night_skin),
                getString(R.string.lock_screen_simple_skin)};
        // The listener registered on this shared helper is removed in onDestroy.
        mChargeTimeHelper = ChargeTimeHelper.getInstance(mContext);
        mChargeTimeHelper.registerChargeTimeLeftListener(this);
        // The preference listener is also removed in onDestroy.
        registerSharedPreferenceChangeListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept across view recreation, so inflation and row setup run once per
        // fragment instance.
        if(mRootView == null) {
            mRootView = inflater.inflate(R.layout.tab_charge, container, false);
            initViews();
        }
        // Under a right-to-left layout, the whole tab is mirrored by rotating it 180 degrees about
        // the vertical axis.
        int direction = getResources().getConfiguration().getLayoutDirection();
        if(direction == View.LAYOUT_DIRECTION_RTL){
            mRootView.setRotationY(180);
        }
        return mRootView;
    }

    private void initViews(){
        mWaveViewBottom = (WaveView) mRootView.findViewById(R.id.wave_view_bottom);
        mWaveViewBottom.setShapeType(WaveView.ShapeType.SQUARE);
        mWaveViewBottom.setColorType(WaveView.ColorType.Gradient);
        mWaveViewBottom.setWaveColor(Color.parseColor("#1003E266"), Color.parseColor("#4003E266"));
        mWaveViewBottom.setWaterLevelRatio(0.5f);
        mWaveViewBottom.setWaveShiftRatio(0.5f);
        // The wave animation is started in onStart and cancelled in onStop.
        mWaveBottomHelper = new WaveHelper(mWaveViewBottom);

        mChargeInfo = (TextView) mRootView.findViewById(R.id.charge_info);
        Utils.setFontDINProMedium(mChargeInfo, mContext);

        mGaugeView = (LevelGaugeView) mRootView.findViewById(R.id.charge_gauge);
        mGaugeView.setNeedWhiteColor(false);
        mChargeHint = (TextView) mRootView.findViewById(R.id.charge_hint);
        // This is the default hint until the first battery or charge-time update replaces it.
        mChargeHint.setText(R.string.battery_enough);

        mChargeProtectionView = initCommonView(mRootView, CHARGE_PROTECTION_RES);
        mUnlockPatternView = initCommonView(mRootView, UNLOCK_PATTERN_RES);
        // The tips row is not kept in a field because only its click is needed, and onClick
        // dispatches that by view id.
        initCommonView(mRootView, CHARGE_TIPS_RES);
        mLockThemeView = initCommonView(mRootView, LOCK_THEME_RES);
        updateLockThemeViewState();
    }

    /**
     * Shows the theme row only when the remote show state is 1 and the screen is at least 800
     * pixels high. For example, state 1 on a 720-pixel-high screen hides the row. Any state other
     * than 1 also hides it.
     */
    private void updateLockThemeViewState(){
        final ConfigSettings config = ConfigSettings.getInstance(mContext);
        int city_night = config.getCityNightSkinShowState();
        int height = getResources().getDisplayMetrics().heightPixels;
        if (city_night == 1 && height >= 800) {
            mLockThemeView.setVisibility(View.VISIBLE);
        } else {
            mLockThemeView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills one row from its descriptor and wires it as either a switch row or a clickable row,
     * then returns the row.
     */
    private FunctionItemView initCommonView(View root, int[] type) {
        FunctionItemView item = (FunctionItemView) root.findViewById(type[0]);
        ((TextView) item.findViewById(R.id.title)).setText(getString(type[1]));
        TextView summary = (TextView) item.findViewById(R.id.summary);
        // A fixed summary string wins. Otherwise the unlock-pattern and theme rows show the stored
        // choice, whose index must be 0 or 1 to fit the two-entry arrays. Any other row keeps its
        // layout's default summary.
        if(type[2] > 0){
            summary.setVisibility(View.VISIBLE);
            summary.setText(getString(type[2]));
        }else if(type[0] == R.id.unlock_pattern){
            summary.setVisibility(View.VISIBLE);
            int index = LocalSettings.getInstance(mContext).getUnlockPattern();
            summary.setText(mUnlockPattern[index]);
        }else if(type[0] == R.id.lock_theme){
            summary.setVisibility(View.VISIBLE);
            int index = LocalSettings.getInstance(mContext).getLockScreenSkin();
            summary.setText(mLockTheme[index]);
        }
        final ToggleButton switchView = (ToggleButton) item.findViewById(R.id.function_switch);
        TextView indication = (TextView) item.findViewById(R.id.indicator_icon);
        // In switch mode, tapping anywhere on the row toggles the switch, which reaches
        // onCheckedChanged through this fragment. The tag carries the row id used to dispatch
        // there.
        if(type[3] == 1){
            item.setBackgroundResource(R.drawable.rect_circle_ripple_background);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchView.toggle();
                }
            });
            indication.setVisibility(View.GONE);
            switchView.setVisibility(View.VISIBLE);
            // The initial state is set before the listener is attached, so loading it does not
            // trigger onCheckedChanged.
            switchView.setChecked(Utils.isChargeKeyguardEnabled(mContext));
            switchView.setTag(Integer.valueOf(type[0]));
            switchView.setOnCheckedChangeListener(this);
        }else{
            switchView.setVisibility(View.GONE);
            item.setBackgroundResource(R.drawable.rect_circle_ripple_background);
            item.setOnClickListener(this);
            indication.setVisibility(View.VISIBLE);
        }
        return item;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = ((Integer) buttonView.getTag()).intValue();
        switch (id){
            case R.id.charge_protection:
                if(!isChecked) {
                    showCustomDialog(TYPE_CLOSE_MASTER);
                }else if(mIgnore){
                    mIgnore = false;
                }else{
                    openChargeKeyguard(mContext);
                    QHStatAgent.b(mContext, "OpenKeyguard");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBatteryInfoChanged(BatteryStats battStats) {
        int percentage = battStats.getPercentage();
        boolean isCharging = battStats.isCharging();
        if(mIsCharging != isCharging || (mLastPercentage != percentage && !isCharging)){
            if(!isCharging){
                if(percentage <= 20){
                    mChargeHint.setText(R.string.battery_low);
                }else if(percentage <= 50){
                    mChargeHint.setText(R.string.battery_not_enough);
                }else{
                    mChargeHint.setText(R.string.battery_enough);
                }
            }
            // Recorded even while charging, so unplugging later counts as a state change.
            mIsCharging = isCharging;
        }
        // Text and gauge are redrawn only on a level change, whatever the charging state.
        if(mLastPercentage != percentage) {
            mChargeInfo.setText(Utils.getLevelSpannableString(mContext, percentage+"%", "%", false));
            mGaugeView.setBatteryLevel(percentage);
            mLastPercentage = percentage;
        }
    }

    @Override
    public void onChargeTimeChanged(long time, int percentage, int status){
        updateLeftTime(time, percentage);
    }

    @Override
    public void onChargeTypeChanged(final boolean fast, final long time, final int percentage){
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(fast){
                    mGaugeView.initGaugeView(frontDashColorF, backDashColorF, innerCircleColorF, innerArcColorF, outerArcStColorF, outerArcEdColorF);
                    updateLeftTime(time, percentage);
                }else{
                    mGaugeView.initGaugeView(frontDashColorN, backDashColorN, innerCircleColorN, innerArcColorN, outerArcStColorN, outerArcEdColorN);
                }
            }
        });
    }

    private void updateLeftTime(long time, int percentage){
        String timeInfo = Utils.getChargeText(mContext, time, percentage);
        mChargeHint.setText(timeInfo);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.unlock_pattern:
                showCustomDialog(TYPE_UNLOCK_PATTERN);
                break;
            case R.id.lock_theme:
                startThemeActivity(THEME_REQUEST_CODE);
                break;
            case R.id.charge_tips:
                showChargeTips(mContext);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mWaveBottomHelper.start();
        // Brings the switch back in line with the real keyguard setting each time the tab becomes
        // visible.
        updateCheckState();
    }

    @Override
    public void onResume() {
        super.onResume();
        BatteryStats battStats = new BatteryStats(mContext);
        if(battStats.isCharging()) {
            int percentage = battStats.getPercentage();
            long timeInfo = mChargeTimeHelper.calculateChargeLeftTime(percentage);
            String hintInfo = Utils.getChargeText(mContext, timeInfo, percentage);
            mChargeHint.setText(hintInfo);
            if(mChargeTimeHelper.isFastCharge()){
                mGaugeView.initGaugeView(frontDashColorF, backDashColorF, innerCircleColorF, innerArcColorF, outerArcStColorF, outerArcEdColorF);
            }else{
                mGaugeView.initGaugeView(frontDashColorN, backDashColorN, innerCircleColorN, innerArcColorN, outerArcStColorN, outerArcEdColorN);
            }
        }else{
            mGaugeView.initGaugeView(frontDashColorN, backDashColorN, innerCircleColorN, innerArcColorN, outerArcStColorN, outerArcEdColorN);
        }
        mGaugeView.setBatteryLevel(battStats.getPercentage());
    }

    /**
     * The null checks let this run before onCreateView has created the views. It sets the wave
     * orientation and starts a 1000 ms gauge animation that also drives the percentage text.
     */
    public void onSelect(WaveView.OrientationType orientation) {
        if(mWaveViewBottom != null){
            mWaveViewBottom.setOrientationType(orientation);
        }
        if(mGaugeView != null){
            mGaugeView.startAnimation(1000, mChargeInfo);
        }
    }

    /**
     * Can only turn the switch on, never off. It does nothing while a dialog is showing, so an
     * open close-confirmation is not overridden. It sets mIgnore so that the resulting checked
     * event does not enable the charge screen again.
     */
    private void updateCheckState(){
        if((mDialog == null || !mDialog.isShowing()) && !mChargeProtectionView.isSwitchChecked()){
            if(Utils.isChargeKeyguardEnabled(mContext)){
                mIgnore = true;
                updateSwitchState(mChargeProtectionView, true);
            }
        }
    }

    @Override
    public void onStop() {
        // Stops the wave animation started in onStart.
        mWaveBottomHelper.cancel();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registrations made in onCreate.
        mChargeTimeHelper.unregisterChargeTimeLeftListener(this);
        unregisterSharedPreferenceChangeListener();
    }

    /**
     * From Lollipop on, the dialog is built with AlertDialogBuilder; earlier versions use the
     * platform AlertDialog with the light device theme. Both branches build the same
     * unlock-pattern chooser and close confirmation.
     */
    private void showCustomDialog(int type){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlertDialogBuilder builder = new AlertDialogBuilder(mContext);
            if(type == TYPE_UNLOCK_PATTERN){
                int index = LocalSettings.getInstance(mContext).getUnlockPattern();
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position the user picked doubles as the stored index, which is why
                        // mUnlockPattern's order matters.
                        updateSummaryText(mUnlockPatternView, mUnlockPattern[which]);
                        reportUnlockWay(which);
                        LocalSettings.getInstance(mContext).setUnlockPattern(which);
                        dialog.dismiss();
                    }
                };
                mDialog = builder.setTitle(R.string.unlock_pattern).setSingleChoiceItems(mUnlockPattern, index, listener).create();
            }else if(type == TYPE_CLOSE_MASTER){
                DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Close path: turn the feature off, dismiss the dialog, then ask for the
                        // alert-window permission.
                        closeChargeKeyguard(mContext);
                        QHStatAgent.b(mContext, "CloseKeyguard");
                        dialog.dismiss();
                        Utils.requestAlertWindowPermission(mContext);
                    }
                };
                DialogInterface.OnClickListener keepListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Keep path: re-check the switch, with mIgnore making onCheckedChanged
                        // skip the enable call because the feature was never turned off.
                        mIgnore = true;
                        updateSwitchState(mChargeProtectionView, true);
                        dialog.dismiss();
                    }
                };
                mDialog = builder.setTitle(R.string.close_power_master_title).setMessage(getString(R.string.close_power_master_message))
                        .setNegativeButton(R.string.close_confirmed, closeListener)
                        .setPositiveButton(R.string.close_keep, keepListener).create();
                // The close confirmation cannot be dismissed by back or an outside touch. The user
                // must choose close or keep, so the switch and the stored setting end up
                // consistent.
                mDialog.setCancelable(false);
                mDialog.setCanceledOnTouchOutside(false);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            if(type == TYPE_UNLOCK_PATTERN){
                int index = LocalSettings.getInstance(mContext).getUnlockPattern();
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateSummaryText(mUnlockPatternView, mUnlockPattern[which]);
                        LocalSettings.getInstance(mContext).setUnlockPattern(which);
                        dialog.dismiss();
                    }
                };
                mDialog = builder.setTitle(R.string.unlock_pattern).setSingleChoiceItems(mUnlockPattern, index, listener).create();
            }else if(type == TYPE_CLOSE_MASTER){
                DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeChargeKeyguard(mContext);
                        QHStatAgent.b(mContext, "CloseKeyguard");
                        dialog.dismiss();
                        Utils.requestAlertWindowPermission(mContext);
                    }
                };
                DialogInterface.OnClickListener keepListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIgnore = true;
                        updateSwitchState(mChargeProtectionView, true);
                        dialog.dismiss();
                    }
                };
                mDialog = builder.setTitle(R.string.close_power_master_title).setMessage(getString(R.string.close_power_master_message))
                        .setNegativeButton(R.string.close_confirmed, closeListener)
                        .setPositiveButton(R.string.close_keep, keepListener).create();
                mDialog.setCancelable(false);
                mDialog.setCanceledOnTouchOutside(false);
            }
        }
        // Shows whichever dialog was built last.
        if(mDialog != null){
            mDialog.show();
        }
    }

    private void reportUnlockWay(int way){
        // Reports the chosen index under the key "way".
        HashMap<String, Integer> map = new HashMap<>();
        map.put("way", way);
        QHStatAgent.a(mContext, "UnlockSelect", map);
    }

    private void startThemeActivity(int requestType) {
        Intent intent = new Intent();
        // The application context is enough here; it only supplies the package for the explicit
        // class.
        intent.setClass(mContext.getApplicationContext(), ThemeActivity.class);
        startActivityForResult(intent, requestType);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(data != null && requestCode == THEME_REQUEST_CODE){
            if (mRemoteSettingChanged) {
                ConfigSettings mConfig = ConfigSettings.getInstance(mContext);
                final int curShowState = mConfig.getCityNightSkinShowState();
                if (curShowState == 0) {
                    Log.i(Constants.TAG, "Remote setting changed " + curShowState);
                    return;
                }
            }
            int index = data.getIntExtra("selected_theme", 0);
            updateSummaryText(mLockThemeView, mLockTheme[index]);
            startService(index);
        }
    }

    /**
     * Does nothing when the skin is unchanged. Otherwise it stores the new skin and starts
     * BusinessManagerService with the skin-changed action.
     */
    private void startService(int skin){
        if(LocalSettings.getInstance(mContext).getLockScreenSkin() != skin){
            LocalSettings.getInstance(mContext).setLockScreenSkin(skin);
            Intent intent = new Intent("com.dalrira.powermaster.SKIN_CHANGED");
            intent.setClass(mContext, BusinessManagerService.class);
            mContext.startService(intent);
        }
    }

    private void updateSummaryText(FunctionItemView view, CharSequence text){
        view.setSummary(text);
    }

    private void updateSwitchState(FunctionItemView view, boolean checked){
        view.setSwitchState(checked);
    }

    private void closeChargeKeyguard(Context context){
        // Restores induction control first, then records the user setting as 0.
        Utils.restoreInductionControl(context);
        LocalSettings.getInstance(context).setUserSetting(0);
    }

    private void openChargeKeyguard(Context context){
        Utils.enableChargeScreen(context);
    }

    private void showChargeTips(Context context){
        Intent intent = new Intent();
        intent.setClass(context, ChargeTipsActivity.class);
        context.startActivity(intent);
        StatsUtil.statsClickEvent(mContext, "ChargeTipsClick");
    }

    private void registerSharedPreferenceChangeListener() {
        // Listens on the application-level config_setting file so that remote show-state changes
        // reach the theme row.
        mContext.getApplicationContext().getSharedPreferences("config_setting", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(this);
    }

    private void unregisterSharedPreferenceChangeListener() {
        mContext.getApplicationContext().getSharedPreferences("config_setting", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Only the city-night show state concerns this tab; every other key is ignored.
        if ("city_night_skin_show_state".equals(key)) {
            mRemoteSettingChanged = true;
            updateLockThemeViewState();
        }
    }
}
