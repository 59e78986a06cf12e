/*
 * Shows the battery temperature tab: a gauge, a hint text and two switch rows, one for a
 * temperature notification and one for an overheat alert with a threshold slider. onCreate
 * registers the fragment with the hosting SettingActivity, whose battery callbacks reach
 * onBatteryInfoChanged to refresh the gauge and hint. Switch changes are saved to LocalSettings,
 * mirrored in mTempChecked and mOverheatChecked, and sent together to BusinessManagerService
 * through startMonitor. The notification app-op is read by reflection; if it is off when a switch
 * is turned on, the system notification settings screen is opened, and onStart restarts the
 * monitor once the op is found enabled.
 */
package com.dalrira.powermaster.activities;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.powerstatus.BatteryStats;
import com.dalrira.powermaster.services.BusinessManagerService;
import com.dalrira.powermaster.utils.StatsUtil;
import com.dalrira.powermaster.utils.Utils;
import com.dalrira.powermaster.widgets.FunctionItemView;
import com.dalrira.powermaster.widgets.InstrumentPanelView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HeatTracingFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, SettingActivity.OnBatteryInfoChangedListener{

    private View mRootView;
    private View mOverheatThresholdContainer;
    /**
     * Last known result of isNotificationEnabled; onStart compares it with a fresh check to notice
     * that notifications were turned on while the user was away.
     */
    private boolean mNotificationEnable;
    private InstrumentPanelView mInstrumentPanelView;
    private TextView mTemperatureHint;
    private TextView mTemperatureInfo;
    private TextView mOverheatThreshold;
    private Context mContext;

    /**
     * Row description read by initCommonView: row view id, title string, summary string, then
     * mode; a mode of 1 gives a toggle row, any other value an indicator row that clicks through
     * to onClick.
     */
    private static final int[] TEMPERATURE_NOTIFICATION_RES = new int[]{
            R.id.temperature_notification,
            R.string.temperature_notification_title,
            R.string.temperature_notification_summary,
            1
    };

    /**
     * Same four-slot layout as TEMPERATURE_NOTIFICATION_RES; its row id sends it down the overheat
     * branches in initCommonView and onCheckedChanged.
     */
    private static final int[] OVERHEAT_ALERT_RES = new int[]{
            R.id.overheat_alert,
            R.string.overheat_alert_title,
            R.string.overheat_alert_summary,
            1
    };

    /**
     * Starts at Integer.MIN_VALUE so the first real reading differs and gets drawn.
     */
    private int mLastTemperature = Integer.MIN_VALUE;

    /**
     * Current switch states as sent to the service; each startMonitor intent carries both of them.
     */
    private boolean mTempChecked;
    private boolean mOverheatChecked;

    /**
     * Member names looked up on AppOpsManager in isNotificationEnabled.
     */
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be SettingActivity; registering is what makes
        // onBatteryInfoChanged fire.
        mContext = getActivity();
        ((SettingActivity)mContext).registerBatteryInfoChangedListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is inflated once and kept, so views and listeners from initViews are not
        // rebuilt when onCreateView runs again.
        if(mRootView == null){
            mRootView = inflater.inflate(R.layout.tab_heat_tracing, container, false);
            initViews();
        }

        // Mirrors the whole tab horizontally when the layout direction is right-to-left.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            mRootView.setRotationY(180);
        }

        return mRootView;
    }

    private void initViews() {
        // Baseline for the comparison in onStart.
        mNotificationEnable = isNotificationEnabled(mContext);
        // initCommonView fills mTempChecked and mOverheatChecked from LocalSettings, so these
        // calls must run before the visibility line below reads mOverheatChecked.
        initCommonView(mRootView, TEMPERATURE_NOTIFICATION_RES);
        initCommonView(mRootView, OVERHEAT_ALERT_RES);

        mOverheatThresholdContainer = mRootView.findViewById(R.id.overheat_threshold_container);
        mOverheatThresholdContainer.setVisibility(mOverheatChecked ? View.VISIBLE : View.GONE);

        mInstrumentPanelView = (InstrumentPanelView) mRootView.findViewById(R.id.temperature_instrument_panel);
        mInstrumentPanelView.setOnClickListener(this);

        mTemperatureInfo = (TextView) mRootView.findViewById(R.id.temperature_info);
        Utils.setFontDINProMedium(mTemperatureInfo, mContext);

        mTemperatureHint = (TextView) mRootView.findViewById(R.id.temperature_hint);

        Button actionCooling = (Button) mRootView.findViewById(R.id.action_cooling);
        actionCooling.setOnClickListener(this);

        mOverheatThreshold = (TextView) mRootView.findViewById(R.id.overheat_alert_threshold);

        final int threshold = LocalSettings.getInstance(mContext).getOverheatAlertThreshold();
        mOverheatThreshold.setText(getString(R.string.overheat_alert_threshold, threshold+"°C"));

        SeekBar setting = (SeekBar) mRootView.findViewById(R.id.overheat_alert_setting);
        // The slider covers 38 to 55 °C as 38 + progress; a stored threshold of 45 puts the thumb
        // at 7.
        setting.setMax(17);
        setting.setProgress(threshold - 38);
        setting.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the release of the thumb updates the label and saves the threshold;
                // positions during the drag are ignored.
                int temperature = 38 + seekBar.getProgress();
                mOverheatThreshold.setText(getString(R.string.overheat_alert_threshold, temperature+"°C"));
                LocalSettings.getInstance(mContext).setOverheatAlertThreshold(temperature);
            }
        });
    }

    /**
     * Binds one FunctionItemView row from a four-slot description and returns it.
     */
    private FunctionItemView initCommonView(View root, int[] resId){
        FunctionItemView commonView = (FunctionItemView) root.findViewById(resId[0]);

        TextView title = (TextView) commonView.findViewById(R.id.title);
        title.setText(getString(resId[1]));

        TextView summary = (TextView) commonView.findViewById(R.id.summary);
        // A summary id of zero or less leaves the summary view at its layout visibility.
        if(resId[2] > 0){
            summary.setVisibility(View.VISIBLE);
            summary.setText(getString(resId[2]));
        }

        final ToggleButton switchButton = (ToggleButton) commonView.findViewById(R.id.function_switch);
        TextView indicator = (TextView) commonView.findViewById(R.id.indicator_icon);
        if(resId[3] == 1){
            indicator.setVisibility(View.GONE);
            switchButton.setVisibility(View.VISIBLE);
            // Only the temperature row id is checked; any other row reads and stores the overheat
            // switch.
            final boolean checked = (resId[0] == R.id.temperature_notification
                    ? LocalSettings.getInstance(mContext).getTemperatureNotificationSwitch()
                    : LocalSettings.getInstance(mContext).getOverheatAlertSwitch());
            if(resId[0] == R.id.temperature_notification) mTempChecked = checked;
            else mOverheatChecked = checked;

            commonView.setBackgroundResource(R.drawable.rect_circle_ripple_background);
            // Tapping anywhere on the row flips the toggle, which reaches onCheckedChanged through
            // the listener attached below.
            commonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchButton.toggle();
                }
            });

            // Done before the listener is attached, so restoring the saved state does not fire
            // onCheckedChanged or restart the service.
            if(switchButton.isChecked() != checked) switchButton.setChecked(checked);

            // The row id in the tag lets the shared onCheckedChanged tell the two switches apart.
            switchButton.setTag(resId[0]);
            switchButton.setOnCheckedChangeListener(this);

        }else{
            switchButton.setVisibility(View.GONE);
            commonView.setBackgroundResource(R.drawable.rect_circle_ripple_background);
            commonView.setOnClickListener(this);
            indicator.setVisibility(View.VISIBLE);
        }
        return commonView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Acts only on the change from disabled to enabled, for example after returning from the
        // settings screen opened by requestNotificationPermission.
        if(!mNotificationEnable && isNotificationEnabled(mContext)){
            mNotificationEnable = true;
            startMonitor();
        }
    }

    public void onSelect(){
        // Does nothing until initViews has created the panel.
        if(mInstrumentPanelView != null) mInstrumentPanelView.startRotateAnimation(1000, mTemperatureInfo);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Row id stored by initCommonView.
        final int id = (Integer) buttonView.getTag();

        if(id == R.id.temperature_notification){
            LocalSettings.getInstance(mContext).setTemperatureNotificationSwitch(isChecked);
            mTempChecked = isChecked;
            StatsUtil.statsClickEvent(mContext,
                    isChecked ? "OpenTemperatureNotification" : "CloseTemperatureNotification");
        }else{
            LocalSettings.getInstance(mContext).setOverheatAlertSwitch(isChecked);
            mOverheatThresholdContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            mOverheatChecked = isChecked;
            StatsUtil.statsClickEvent(mContext,
                    isChecked ? "OpenOverheatNotification" : "CloseOverheatNotification");
        }

        // Sends both current states, not just the one that changed.
        startMonitor();

        // Only turning a switch on can open the settings screen; turning one off never does.
        if(isChecked && !isNotificationEnabled(mContext)) requestNotificationPermission();
    }

    private void startMonitor(){

        final Intent service = new Intent();
        service.setClass(mContext, BusinessManagerService.class);
        // The action names the request for the service; the extras carry both switch states.
        service.setAction("com.dalrira.powermaster.NOTIFICATION_SWITCH_CHANGED");

        service.putExtra("temp_switch", mTempChecked);
        service.putExtra("overheat_switch", mOverheatChecked);

        mContext.startService(service);
    }

    @Override
    public void onClick(View v) {

        // The gauge and the cooling button open the same screen; clicks on other views are
        // ignored.
        switch (v.getId()){
            case R.id.temperature_instrument_panel:
            case R.id.action_cooling:
                startTemperatureCooling();
            break;
            default:
        }
    }

    private void startTemperatureCooling(){
        final Intent intent = new Intent();
        intent.setClass(mContext, TemperatureCoolingActivity.class);
        mContext.startActivity(intent);

        StatsUtil.statsClickEvent(mContext, "OneKeyCoolingClick");
    }

    @Override
    public void onDestroy() {

        if(Constants.DBG) Log.i(Constants.TAG, "onDestroy");

        super.onDestroy();
    }

    @Override
    public void onBatteryInfoChanged(BatteryStats stats) {
        // Truncated to whole degrees, so 37.9 counts as 37 and changes within one degree cause no
        // redraw.
        final int temperature = (int)stats.getTemperature();

        if(mLastTemperature != temperature) {

            // Bands: up to 37 normal, 38 and 39 a little high, 40 and above overheat.
            if(temperature <= 37){
                mTemperatureHint.setText(R.string.temperature_normal);
            }else if(temperature <= 39){
                mTemperatureHint.setText(R.string.temperature_little_high);
            }else{
                mTemperatureHint.setText(R.string.temperature_overheat);
            }

            mInstrumentPanelView.setTempTemperature(temperature);

            mTemperatureInfo.setText(String.valueOf(temperature));

            mLastTemperature = temperature;
        }
    }

    // Reads the notification app-op through reflection, since checkOpNoThrow is hidden API
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean isNotificationEnabled(Context context) {

        // Below KitKat, and on any reflection failure, notifications are reported as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            try {
                Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
                if(appOpsClass != null) {
                    Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW
                            , Integer.TYPE, Integer.TYPE, String.class);
                    Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);
                    // The field is static, so the argument passed to get is ignored.
                    int value = (Integer) opPostNotificationValue.get(Integer.class);
                    // checkOpNoThrow returns 0 (MODE_ALLOWED) for an allowed op; every other mode
                    // counts as disabled.
                    return ((Integer) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) == 0);
                }
            } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException | NoSuchFieldException e) {
                e.printStackTrace();
            }

            return false;
        }
        return false;
    }

    /**
     * Opens the per-app notification settings screen; the app_uid and app_package extras identify
     * this app to that screen.
     */
    private void requestNotificationPermission(){

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.putExtra("app_uid", android.os.Process.myUid());
        intent.putExtra("app_package", mContext.getPackageName());

        try{
            mContext.startActivity(intent);
        }catch (ActivityNotFoundException e){
            Log.e(Constants.TAG, e.toString());
        }
    }
}
