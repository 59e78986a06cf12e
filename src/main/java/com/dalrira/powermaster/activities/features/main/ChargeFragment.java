/*
 * Runs the charging tab of SettingActivity: a battery gauge, a hint line, a charge protection
 * switch and rows for unlock pattern, lock screen theme and charge tips. Battery events from
 * SettingActivity and AC/non-AC events from ChargeTimeHelper update the hint, the percentage and
 * the gauge palette, using lastLevel and charging as shared state. Changes to the "config_setting"
 * preferences come back through onSharedPreferenceChanged and refresh the theme row or resync the
 * switch. The switch and the close dialog share skipNextSwitchEvent, so that moving the switch
 * from code is not taken as a user action. Listeners are registered in onCreate and removed in
 * onDestroy, and the views exist only after onCreateView.
 */
package com.dalrira.powermaster.activities.features.main;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalrira.android.app.dialog.AlertDialogBuilder;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.activities.SettingActivity;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.battery.BatteryStatus;
import com.dalrira.powermaster.chargetime.ChargeTimeHelper;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.clean.StatsReporter;
import com.dalrira.powermaster.data.prefs.ConfigPreferences;
import com.dalrira.powermaster.data.prefs.UserSettings;
import com.dalrira.powermaster.services.BusinessManagerService;
import com.dalrira.powermaster.widgets.FunctionItemView;
import com.dalrira.powermaster.widgets.LevelGaugeView;

public class ChargeFragment extends Fragment
    implements SharedPreferences.OnSharedPreferenceChangeListener,
         View.OnClickListener, CompoundButton.OnCheckedChangeListener, SettingActivity.OnBatteryInfoChangedListener,
         ChargeTimeHelper.ChargeTypeChangedListener {
    private Context context;

    private View rootView;
    private TextView infoText;
    private TextView hintText;

    private LevelGaugeView gaugeView;
    /**
     * Last battery level seen by onBatteryInfoChanged; -1 means no event yet, so the first event
     * always refreshes the text and gauge.
     */
    private int lastLevel = -1;
    /**
     * Plug state from the previous battery event; a true-to-false change restores the non-AC gauge
     * palette.
     */
    private boolean charging;

    /**
     * Row descriptors: {view id, title string, summary string or 0 for none, 1 if the row carries
     * a toggle}, read by bindFunctionItem.
     */
    private static final int[] CHARGE_PROTECTION_ITEM =
            {R.id.charge_protection, R.string.charge_protection_title,
                    R.string.charge_protection_summary, 1};
    private static final int[] UNLOCK_PATTERN_ITEM =
            {R.id.unlock_pattern, R.string.unlock_pattern, 0, 0};
    private static final int[] LOCK_THEME_ITEM =
            {R.id.lock_theme, R.string.lock_screen_skin_title, 0, 0};
    private static final int[] CHARGE_TIPS_ITEM =
            {R.id.charge_tips, R.string.charge_tips_title, R.string.charge_tips_summary, 0};

    private FunctionItemView protectionItem;
    private FunctionItemView unlockPatternItem;
    private FunctionItemView lockThemeItem;

    /**
     * Indexed by the stored unlock pattern, so the stored value must be 0 or 1.
     */
    private CharSequence unlockPatternOptions[];
    /**
     * Indexed by the screen skin value from PowerMasterUtils.getScreenSkin or the theme result, so
     * that value must be 0, 1 or 2.
     */
    private CharSequence skinNames[];

    /**
     * Set just before the switch is moved from code; onCheckedChanged clears it and ignores that
     * one charge protection event.
     */
    private boolean skipNextSwitchEvent; // should skip next OnCheckedChanged event due to user did not choose to turn off
    /**
     * Most recent dialog from showDialog; syncProtectionSwitch leaves the switch alone while this
     * dialog is showing.
     */
    private Dialog dialog;
    private ChargeTimeHelper chargeTimeHelper;
    /**
     * The first two codes select a dialog in showDialog; only THEME_REQUEST_CODE is used with
     * startActivityForResult.
     */
    private static final int UNLOCK_PATTERN_REQUEST = 1;
    private static final int CLOSE_DIALOG_REQUEST = 2;
    private static final int THEME_REQUEST_CODE = 1001;
    /**
     * Set once the city-night show-state preference changes while this fragment listens;
     * onActivityResult then checks the current state before applying a theme choice.
     */
    private boolean skinStateChanged;

    /**
     * First six colors form the AC-charging gauge palette and the last six form the default
     * palette; updateGauge picks one set.
     */
    private static final int COLOR_GREEN = Color.parseColor("#00E27D");
    private static final int COLOR_MINT_LIGHT = Color.parseColor("#EAF4F0");
    private static final int COLOR_TEAL_LIGHT = Color.parseColor("#9BDDD9");
    private static final int COLOR_TEAL = Color.parseColor("#45CAC3");
    private static final int COLOR_MINT = Color.parseColor("#43CF83");
    private static final int COLOR_SPRING_GREEN = Color.parseColor("#2DF568");
    private static final int COLOR_CYAN = Color.parseColor("#05D8FF");
    private static final int COLOR_GREY_BLUE = Color.parseColor("#ECF2F3");
    private static final int COLOR_TURQUOISE = Color.parseColor("#0cd0b8");
    private static final int COLOR_TURQUOISE_ALT = Color.parseColor("#0cd0b8");
    private static final int COLOR_BLUE = Color.parseColor("#3d69ff");
    private static final int COLOR_SKY_BLUE = Color.parseColor("#2cd1ff");

    private PowerMasterApplication application;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        application = (PowerMasterApplication)(getActivity().getApplication());
        ((SettingActivity)context).addBatteryInfoListener(this);
        // Order matches the stored unlock pattern index used by the summary and the choice dialog.
        unlockPatternOptions = new CharSequence[]{
                getString(R.string.unlock_pattern_slide_up),
                getString(R.string.unlock_pattern_slide_right)
        };
        skinNames = new CharSequence[]{
                getString(R.string.lock_screen_city_night_skin),
                getString(R.string.lock_screen_simple_skin),
                getString(R.string.lock_screen_full_screen_skin)
        };
        // ChargeTimeHelper reports AC/non-AC changes through onChargeTypeChanged until onDestroy
        // removes this listener.
        chargeTimeHelper = ChargeTimeHelper.getInstance(context);
        chargeTimeHelper.addListener(this);
        registerPrefListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so initViews and its listeners run
        // only once per fragment instance.
        if (rootView == null) {
            String lang = getResources().getConfiguration().locale.getLanguage();
            // The locale language "bo" gets its own layout; any other language uses tab_charge.
            int layoutId = "bo".equals(lang) ? R.layout.tab_charge_special : R.layout.tab_charge;
            rootView = inflater.inflate(layoutId, container, false);
            initViews();
        }
        // Mirrors the whole tab around the Y axis under right-to-left layouts.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            rootView.setRotationY(180);
        }
        // Reads the battery state directly so the gauge is correct before the first battery event
        // arrives; ChargeTimeHelper.getCharging() is passed as the AC flag.
        BatteryStatus status = new BatteryStatus(context);
        updateGauge(status.isPlugged(), chargeTimeHelper.getCharging());
        gaugeView.setBatteryLevel(status.getLevel());
        return rootView;
    }

    private void initViews() {
        infoText = (TextView) rootView.findViewById(R.id.charge_info);
        PowerMasterUtils.setMediumTypeface(infoText, context);
        gaugeView = (LevelGaugeView) rootView.findViewById(R.id.charge_gauge);
        gaugeView.setNeedWhiteColor(false);

        hintText = (TextView) rootView.findViewById(R.id.charge_hint);
        protectionItem = bindFunctionItem(rootView, CHARGE_PROTECTION_ITEM);
        unlockPatternItem = bindFunctionItem(rootView, UNLOCK_PATTERN_ITEM);
        bindFunctionItem(rootView, CHARGE_TIPS_ITEM);
        lockThemeItem = bindFunctionItem(rootView, LOCK_THEME_ITEM);
        updateLockThemeItem();
    }

    /**
     * The theme row shows only when the city-night show state is 1; its summary is then the skin
     * name for the current screen skin.
     */
    private void updateLockThemeItem() {
        ConfigPreferences prefs = ConfigPreferences.getInstance(context);
        if (prefs.getCityNightSkinShowState() == 1) {
            int screenHeight = PowerMasterUtils.getRealMetrics2(context).heightPixels;
            // Under the intl package name, screens shorter than 800 real pixels also hide the row.
            if ("com.dalrira.powermasterintl".equals(context.getPackageName()) && screenHeight < 800) { // hide it for low resolution intl screen
                lockThemeItem.setVisibility(View.GONE);
            } else {
                lockThemeItem.setVisibility(View.VISIBLE);
                int skin = PowerMasterUtils.getScreenSkin(application);
                setItemSummary(lockThemeItem, skinNames[skin]);
            }
        } else {
            lockThemeItem.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a row from a descriptor: a summary string wins, and otherwise the unlock pattern and
     * lock theme rows show their current choice as summary.
     */
    private FunctionItemView bindFunctionItem(View root, int[] itemArray) {
        final FunctionItemView itemView =
                (FunctionItemView) root.findViewById(itemArray[0]);
        ((TextView) itemView.findViewById(R.id.title)).setText(getString(itemArray[1]));
        TextView summary = (TextView) itemView.findViewById(R.id.summary);
        if (itemArray[2] > 0) {
            summary.setVisibility(View.VISIBLE);
            summary.setText(getString(itemArray[2]));
        } else if (itemArray[0] == R.id.unlock_pattern) {
            summary.setVisibility(View.VISIBLE);
            int unlockPattern = UserSettings.getInstance(context).getUnlockPattern();
            summary.setText(unlockPatternOptions[unlockPattern]);
        } else if (itemArray[0] == R.id.lock_theme) {
            summary.setVisibility(View.VISIBLE);
            int skin = PowerMasterUtils.getScreenSkin(application);
            summary.setText(skinNames[skin]);
        }

        final ToggleButton toggle = (ToggleButton)itemView.findViewById(R.id.function_switch);
        final TextView indicatorIcon = (TextView) itemView.findViewById(R.id.indicator_icon);
        // Toggle rows make the whole row flip the switch, so a tap on the row and a tap on the
        // switch both reach onCheckedChanged.
        if (itemArray[3] == 1) {
            itemView.setBackgroundResource(R.drawable.rect_circle_ripple_background);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle.toggle();
                }
            });
            indicatorIcon.setVisibility(View.GONE);
            toggle.setVisibility(View.VISIBLE);
            // The initial state is set before the listener is attached, so loading it does not
            // call onCheckedChanged.
            toggle.setChecked(PowerMasterUtils.isFeatureEnabled(context));
            // The view id stored as tag lets onCheckedChanged tell which row fired.
            toggle.setTag(itemArray[0]);
            toggle.setOnCheckedChangeListener(this);
        } else {
            toggle.setVisibility(View.GONE);
            itemView.setBackgroundResource(R.drawable.rect_circle_ripple_background);
            // Rows without a toggle are routed to onClick by their view id.
            itemView.setOnClickListener(this);
            indicatorIcon.setVisibility(View.VISIBLE);
        }

        return itemView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning the switch off only opens the confirm dialog; the feature is turned off only by
        // its confirm button. Turning it on enables the keyguard at once.
        int keyId = (Integer)buttonView.getTag();
        if (keyId == R.id.charge_protection) {
            if (skipNextSwitchEvent) {
                skipNextSwitchEvent = false;
            } else {
                if (!isChecked) {
                    showDialog(CLOSE_DIALOG_REQUEST);
                } else {
                    enableKeyguard(context);
                    StatsReporter.reportTrackedEvent(context, "OpenKeyguard");
                }
            }
        }
    }

    @Override
    public void onBatteryInfoChanged(BatteryStatus status) {
        // Updates the text only when level or plug state differs from the last event. For example,
        // unplugged at 15 shows battery_low, at 35 battery_not_enough and at 80 battery_enough.
        int level = status.getLevel();
        boolean isCharging = status.isPlugged();
        if (lastLevel != level || charging != isCharging) {
            if (!isCharging) {
                if (level <= 20) {
                    hintText.setText(R.string.battery_low);
                } else if (level <= 50) {
                    hintText.setText(R.string.battery_not_enough);
                } else {
                    hintText.setText(R.string.battery_enough);
                }
                // Only on a change from charging to unplugged is the gauge reset to the default
                // palette.
                if (charging) {
                    updateGauge(false, false);
                }
            } else {
                String chargeStatus = PowerMasterUtils.getChargingStatusText(context, 0L, level);
                hintText.setText(chargeStatus);
            }
            infoText.setText(PowerMasterUtils.buildBatteryPercentSpan(context, level + "%", false));
            gaugeView.setBatteryLevel(level);
        }
        // Stored even when nothing changed, so the next event is compared against this one.
        lastLevel = level;
        charging = isCharging;
    }

    @Override
    public void onChargeTypeChanged(final boolean acCharge) {
        // May be called from a non-UI thread; isAdded guards getActivity and the body is posted to
        // the UI thread.
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateGauge(charging, acCharge);
                    // A positive lastLevel means a battery event has arrived, so the charging hint
                    // can be rebuilt with that level.
                    if (lastLevel > 0 && charging) {
                        String chargeStatus = PowerMasterUtils.getChargingStatusText(context, 0L, lastLevel);
                        hintText.setText(chargeStatus);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.unlock_pattern:
                showDialog(UNLOCK_PATTERN_REQUEST);
                break;
            case R.id.lock_theme:
                startThemeActivity(THEME_REQUEST_CODE);
                break;
            case R.id.charge_tips:
                openChargeTips(context);
                break;
            default: break;
        }
    }

    /**
     * @param charging last battery charging status
     * @param acCharge battery current charge type if charging
     */
    private void updateGauge(boolean charging, boolean acCharge) {
        // The AC palette needs both charging and AC; charging of any other type and not charging
        // share the default palette.
        if (charging && acCharge) { // ac charging
            gaugeView.initGaugeView(COLOR_GREEN, COLOR_MINT_LIGHT,
                    COLOR_TEAL_LIGHT, COLOR_TEAL, COLOR_MINT, COLOR_SPRING_GREEN);
        } else {
            gaugeView.initGaugeView(COLOR_CYAN, COLOR_GREY_BLUE,
                    COLOR_TURQUOISE, COLOR_TURQUOISE_ALT, COLOR_BLUE, COLOR_SKY_BLUE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the last level from the battery listener when the fragment becomes visible
        // again.
        gaugeView.setBatteryLevel(lastLevel);
        syncProtectionSwitch();
    }

    /**
     * Public entry for the host to resync the switch with the stored feature state.
     */
    public void refreshSwitchState() {
        syncProtectionSwitch();
    }

    /**
     * Null check because the gauge exists only after onCreateView.
     */
    public void startGaugeAnimation() {
        if (gaugeView != null) gaugeView.startAnimation(1000, infoText);
    }

    private void syncProtectionSwitch() {
        // While a dialog shows, the switch keeps the state the user gave it until a button
        // decides.
        if (dialog == null || !dialog.isShowing()) {
            boolean switchCheckState = protectionItem.isSwitchChecked();
            boolean chargeProtectionState = PowerMasterUtils.isFeatureEnabled(context);
            if (switchCheckState != chargeProtectionState) {
                // The flag makes onCheckedChanged ignore the change caused by the sync, so no
                // dialog opens and nothing is re-enabled.
                skipNextSwitchEvent = true;
                setItemSwitch(protectionItem, chargeProtectionState);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (gaugeView != null) gaugeView.stopAnimation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        chargeTimeHelper.removeListener(this);
        unregisterPrefListener();
    }

    /**
     * Lollipop and newer use AlertDialogBuilder with a centered grey custom title; older versions
     * use the platform builder with the device default light theme. Only the newer unlock path
     * reports the selection to StatsReporter.
     */
    private void showDialog(int type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlertDialogBuilder builder = new AlertDialogBuilder(context);
            if (type == UNLOCK_PATTERN_REQUEST) {
                int currentUnlockPattern = UserSettings.getInstance(context).getUnlockPattern();
                TextView customTitle = new TextView(context);
                customTitle.setGravity(Gravity.CENTER);
                customTitle.setText(R.string.unlock_pattern);
                customTitle.setTextColor(Color.parseColor("#FF8F8F8F"));
                customTitle.setPadding(0, 25, 0, 25);
                dialog = builder.setCustomTitle(customTitle).setSingleChoiceItems(unlockPatternOptions, currentUnlockPattern,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setItemSummary(unlockPatternItem, unlockPatternOptions[which]);
                                StatsReporter.reportUnlockSelect(context, which);
                                UserSettings.getInstance(context).setUnlockPattern(which);
                                PowerMasterUtils.setSkinState(which);
                                dialog.dismiss();
                            }
                        }
                ).create();
            } else if (type == CLOSE_DIALOG_REQUEST) {
                TextView ctitle = new TextView(context);
                ctitle.setGravity(Gravity.CENTER);
                ctitle.setText(R.string.close_power_master_title);
                ctitle.setTextColor(Color.parseColor("#FF8F8F8F"));
                ctitle.setPadding(0, 25, 0, 25);
                dialog = builder.setCustomTitle(ctitle).setMessage(getString(R.string.close_power_master_message))
                        .setNegativeButton(R.string.close_confirmed,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        closePowerMaster(context);
                                        StatsReporter.reportTrackedEvent(context, "CloseKeyguard");
                                        dialog.dismiss();
                                        PowerMasterUtils.requestOverlayPermission(context);
                                    }
                                }
                        )
                        .setPositiveButton(R.string.close_keep,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        skipNextSwitchEvent = true;
                                        setItemSwitch(protectionItem, true);
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .create();
                // Without cancel or outside touch, one of the two buttons must run, so the switch
                // cannot stay off while the feature stays on.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            if (type == UNLOCK_PATTERN_REQUEST) {
                int currentUnlockPattern = UserSettings.getInstance(context).getUnlockPattern();
                dialog = builder.setTitle(R.string.unlock_pattern)
                        .setSingleChoiceItems(unlockPatternOptions, currentUnlockPattern,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setItemSummary(unlockPatternItem, unlockPatternOptions[which]);
                                        UserSettings.getInstance(context).setUnlockPattern(which);
                                        PowerMasterUtils.setSkinState(which);
                                        dialog.dismiss();
                                    }
                                })
                        .create();
            } else if (type == CLOSE_DIALOG_REQUEST) {
                dialog = builder.setTitle(R.string.close_power_master_title)
                        .setMessage(getString(R.string.close_power_master_message))
                        .setNegativeButton(R.string.close_confirmed,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        closePowerMaster(context);
                                        StatsReporter.reportTrackedEvent(context, "CloseKeyguard");
                                        dialog.dismiss();
                                        PowerMasterUtils.requestOverlayPermission(context);
                                    }
                                }
                        )
                        .setPositiveButton(R.string.close_keep,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        skipNextSwitchEvent = true;
                                        setItemSwitch(protectionItem, true);
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
            }
        }
        if (dialog != null) dialog.show();
    }

    private void startThemeActivity(int requestCode) {
        Intent intent = new Intent();
        intent.setClass(context.getApplicationContext(), ThemeActivity.class);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only theme results that carry data are handled; other results leave the current skin
        // unchanged.
        if (data != null) {
            if (requestCode == THEME_REQUEST_CODE) {
                // After the remote show state has changed, a state of 0 discards the returned
                // theme.
                if (skinStateChanged) {
                    int cityNightShowState = ConfigPreferences.getInstance(context).getCityNightSkinShowState();
                    if (cityNightShowState == 0) {
                        Log.i(Constants.TAG, "Remote setting changed " + cityNightShowState);
                        return;
                    }
                }
                // A missing "selected_theme" extra falls back to index 1.
                int selectedTheme = data.getIntExtra("selected_theme", 1);
                setItemSummary(lockThemeItem, skinNames[selectedTheme]);
                saveScreenSkin(selectedTheme);
            }
        }
    }

    /**
     * A selection equal to the stored skin does nothing; otherwise it is stored,
     * BusinessManagerService gets the SKIN_CHANGED action and the manual choice is reported.
     */
    private void saveScreenSkin(int selectedTheme) {
        UserSettings settings = UserSettings.getInstance(context);
        int current = settings.getUserSelectedScreenSkin();
        if (current != selectedTheme) {
            settings.setUserSelectedScreenSkin(selectedTheme);
            Intent intent = new Intent("com.dalrira.powermaster.SKIN_CHANGED");
            intent.setClass(context, BusinessManagerService.class);
            context.startService(intent);
            StatsReporter.reportSkinSelectManually(context, selectedTheme);
        }
    }

    private void setItemSummary(FunctionItemView item, CharSequence content) {
        item.setSummary(content);
    }

    private void setItemSwitch(FunctionItemView item, boolean state) {
        item.setSwitchState(state);
    }

    /**
     * Turns the feature off: user setting 0, induction show time reset, then the business service
     * is told with SETTING_CHANGED and code 3.
     */
    private void closePowerMaster(Context context) {
        PowerMasterUtils.resetInductionShowTime(context);
        UserSettings.getInstance(context).setUserSetting(0);
        PowerMasterUtils.startBusinessService(context, "com.dalrira.powermaster.SETTING_CHANGED", 3);
    }

    /**
     * Turns the feature on and tells the business service with SETTING_CHANGED and code 1.
     */
    private void enableKeyguard(Context context) {
        PowerMasterUtils.setUserSettingOn(context);
        PowerMasterUtils.startBusinessService(context, "com.dalrira.powermaster.SETTING_CHANGED", 1);
    }

    private void openChargeTips(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, ChargeTipsActivity.class);
        context.startActivity(intent);
        StatsReporter.reportEvent(this.context, "ChargeTipsClick");
    }

    /**
     * Uses the application context's "config_setting" file, the same one unregisterPrefListener
     * uses, so the pair in onCreate and onDestroy matches.
     */
    private void registerPrefListener() {
        SharedPreferences pref =
                context.getApplicationContext().getSharedPreferences("config_setting", Context.MODE_PRIVATE);
        pref.registerOnSharedPreferenceChangeListener(this);
    }

    private void unregisterPrefListener() {
        SharedPreferences pref =
                context.getApplicationContext().getSharedPreferences("config_setting", Context.MODE_PRIVATE);
        pref.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A show-state change marks skinStateChanged and re-runs the theme row visibility rules.
        if ("city_night_skin_show_state".equals(key)) {
            skinStateChanged = true;
            updateLockThemeItem();
        } else if ("remote_lock_screen_skin".equals(key)) {
            // update value
            int skin = PowerMasterUtils.getScreenSkin(application);
            setItemSummary(lockThemeItem, skinNames[skin]);
        } else if ("switch".equals(key)) {
            syncProtectionSwitch();
        }
    }
}
