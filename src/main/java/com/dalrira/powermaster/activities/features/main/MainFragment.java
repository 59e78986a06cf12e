/*
 * Runs the main tab of SettingActivity: a power-save button, cooling and power-usage rows, a
 * consumption message and a list of power usage cards. Battery events from SettingActivity keep
 * the current level, which is passed on to the power-save screen. A change of level makes
 * PowerItemLoader recompute the list through the adapter built when the view was first created.
 * Row and button taps go to onClick, which opens the matching activity.
 */
package com.dalrira.powermaster.activities.features.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalrira.powermaster.R;
import com.dalrira.powermaster.activities.SettingActivity;
import com.dalrira.powermaster.activities.features.cooling.TemperatureCoolingActivity;
import com.dalrira.powermaster.activities.features.powersave.PowerSaveActivity;
import com.dalrira.powermaster.activities.features.powerusage.PowerUsageSummaryActivity;
import com.dalrira.powermaster.battery.BatteryStatus;
import com.dalrira.powermaster.clean.BatteryEstimator;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.clean.StatsReporter;
import com.dalrira.powermaster.data.prefs.ConfigPreferences;
import com.dalrira.powermaster.powerdetail.PowerInfoAdapter;
import com.dalrira.powermaster.powerdetail.PowerItemLoader;
import com.dalrira.powermaster.scene.SceneCard;
import com.dalrira.powermaster.scene.SceneItem;
import com.dalrira.powermaster.widgets.FunctionItemView;

import java.util.ArrayList;

public class MainFragment extends Fragment
        implements View.OnClickListener, SettingActivity.OnBatteryInfoChangedListener {
    private Activity activity;
    private View rootView;

    /**
     * Row descriptors: {view id, title string, icon drawable}, read by bindItem.
     */
    private static final int[] POWER_USAGE_ITEM =
            {R.id.power_usage_item, R.string.power_usage_title, R.drawable.ic_statistics};
    private static final int[] COOLING_ITEM =
            {R.id.cooling_item, R.string.cooling_text, R.drawable.ic_cooling};

    private PowerItemLoader powerListBuilder;
    private TextView powerSpeedText;
    private ListView usageList;
    private BatteryEstimator powerDataHelper;
    private PowerInfoAdapter adapter;
    private ArrayList<SceneCard> infoList;

    /**
     * Last battery level from onBatteryInfoChanged; -1 until the first event, and sent to
     * PowerSaveActivity as "battery_quantity".
     */
    private int batteryLevel = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        powerListBuilder = new PowerItemLoader(activity);
        powerDataHelper = new BatteryEstimator(activity);
        ((SettingActivity)activity).addBatteryInfoListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so the list and adapter are built only
        // once.
        if (rootView == null) {
            String lang = activity.getResources().getConfiguration().locale.getLanguage();
            // The locale language "bo" gets its own layout; any other language uses tab_main.
            int layoutId = "bo".equals(lang) ? R.layout.tab_main_special : R.layout.tab_main;
            rootView = inflater.inflate(layoutId, container, false);
            initViews();
        }
        // Mirrors the tab around the Y axis under right-to-left layouts.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            rootView.setRotationY(180);
        }
        return rootView;
    }

    private void initViews() {
        TextView powerSaveButton = (TextView) rootView.findViewById(R.id.action_save_power);
        powerSaveButton.setBackgroundResource(R.drawable.bg_button);
        powerSaveButton.setOnClickListener(this);

        bindItem(rootView, COOLING_ITEM);
        bindItem(rootView, POWER_USAGE_ITEM);
        powerSpeedText = (TextView) rootView.findViewById(R.id.power_consume_speed);
        powerSpeedText.setTextColor(getResources().getColor(R.color.power_consumption_text_normal));
        powerSpeedText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null, getResources().getDrawable(R.drawable.ic_consumed_normal), null, null);

        usageList = (ListView) rootView.findViewById(R.id.usage_container);
        // The configured order string decides which list items are loaded and in what order.
        String powerBalanceOrder = ConfigPreferences.getInstance(activity).getPowerBalanceOrder();
        populateList(powerListBuilder.getListAdvItems(powerBalanceOrder));

        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        // Starts the screen at the top after the list is filled.
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * Every row shown here opens another screen, so its toggle is hidden and only the indicator
     * icon is shown.
     */
    private void bindItem(View root, int[] itemArray) {
        FunctionItemView itemView = (FunctionItemView) root.findViewById(itemArray[0]);

        // power usage is shown only with BATTERY_STATS permission on API 21+
        if (itemArray[0] == R.id.power_usage_item) {
            boolean enable = activity.checkCallingOrSelfPermission(
                    "android.permission.BATTERY_STATS") == PackageManager.PERMISSION_GRANTED;
            itemView.setVisibility(enable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? View.VISIBLE : View.GONE);
        }

        ((TextView) itemView.findViewById(R.id.title)).setText(getString(itemArray[1]));

        final ToggleButton toggle = (ToggleButton)itemView.findViewById(R.id.function_switch);
        final TextView indicatorIcon = (TextView) itemView.findViewById(R.id.indicator_icon);
        toggle.setVisibility(View.GONE);

        itemView.setImageViewResource(itemArray[2]);
        // The power usage row has its divider hidden.
        if (itemArray[0] == R.id.power_usage_item) {
            itemView.findViewById(R.id.divider).setVisibility(View.GONE);
        }
        itemView.setBackgroundResource(R.drawable.rect_circle_ripple_background);
        itemView.setOnClickListener(this);
        indicatorIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_save_power:
                openPowerSave();
                break;
            case R.id.cooling_item:
                openCooling();
                break;
            case R.id.power_usage_item:
                openPowerUsage();
                // The click is reported after PowerUsageSummaryActivity has been started.
                StatsReporter.reportConsumption(activity, "clickEntry", 0);
                break;
            default: break;
        }
    }

    private void openPowerSave() {
        Intent intent = new Intent();
        intent.setClass(activity, PowerSaveActivity.class);
        intent.putExtra("battery_quantity", batteryLevel);
        startActivity(intent);
    }

    private void openCooling() {
        Intent intent = new Intent();
        intent.setClass(activity, TemperatureCoolingActivity.class);
        activity.startActivity(intent);
        StatsReporter.reportEvent(activity, "OneKeyCoolingClick");
    }

    private void openPowerUsage() {
        Intent intent = new Intent();
        intent.setClass(activity, PowerUsageSummaryActivity.class);
        startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshSpeedText();
    }

    private void refreshSpeedText() {
        // Clears the message when PowerMasterUtils.isOptimizeDue is true for argument 1, and
        // otherwise shows power_consume_perfect.
        if (PowerMasterUtils.isOptimizeDue(activity, 1)) {
            powerSpeedText.setText("");
        } else {
            powerSpeedText.setText(R.string.power_consume_perfect);
        }
    }

    @Override
    public void onBatteryInfoChanged(BatteryStatus status) {
        int level = status.getLevel();
        float levelFraction = status.getLevelFraction();

        // Only a level change rebuilds the list.
        if (this.batteryLevel != level) {
            // Recomputes the cards in place using the fraction of the level; this uses the adapter
            // and infoList built by populateList, so it depends on onCreateView having run.
            powerListBuilder.updateListData(adapter, infoList, powerDataHelper, levelFraction);
            this.batteryLevel = level;
        }
    }

    /**
     * Filters the full list with getShowList, builds the cards with the battery estimator and
     * binds them to the ListView; infoList and adapter are kept for later updates.
     */
    private void populateList(ArrayList<SceneItem> totalList) {
        infoList = powerListBuilder.initNoAdvData(
                powerDataHelper, powerListBuilder.getShowList(totalList));
        adapter = new PowerInfoAdapter(activity, infoList, R.layout.main_power_usage_item);
        usageList.setAdapter(adapter);
    }

}
