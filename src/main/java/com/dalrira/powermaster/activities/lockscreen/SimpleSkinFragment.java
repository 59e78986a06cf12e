/*
 * Draws the simple lock-screen skin: the clock and date, a charge indicator view, an ad list in
 * the inherited adContainer used as a bottom-stacked RecyclerView, and a power-usage list shown
 * when there is no ad. initViews loads the clock font and date, then builds the recycler and shows
 * a pending first card if there is one. showAdv, refreshDisplay and showNoAdvData switch between
 * recycler items and the usage list. Battery and power callbacks update the indicator; onStop
 * stops its animation and onDestroy clears the recycler items.
 */
package com.dalrira.powermaster.activities.lockscreen;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.ads.AdData;
import com.dalrira.powermaster.ads.AdViewHelper;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.data.prefs.UserSettings;
import com.dalrira.powermaster.powerdetail.PowerInfoAdapter;
import com.dalrira.powermaster.recyclerview.RecyclerAdapter;
import com.dalrira.powermaster.scene.SceneCard;
import com.dalrira.powermaster.widgets.ChargeIndicatorView;
import com.dalrira.powermaster.widgets.CustomRelativeLayout;

import java.util.ArrayList;

public class SimpleSkinFragment extends BaseFragment {
    private ChargeIndicatorView chargeIndicator;

    private PowerInfoAdapter usageAdapter;
    private RecyclerAdapter recyclerAdapter;

    private ListView usageList;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.simple_skin_lock_screen;
    }

    @Override
    public void initViews() {
        super.initViews();
        // If the font cannot be loaded, the clock keeps its default typeface.
        final Typeface font = PowerMasterUtils.loadTypeface("font/DINPro-Light.otf",
                activity);
        if (null != font) {
            timeClock.setTypeface(font);
        }
        usageList = (ListView) rootView.findViewById(R.id.usage_container);
        timeClock.setStyleResId(R.style.TextAppearance_Simple_TextClock);

        final TextView dateText = (TextView) rootView.findViewById(R.id.dateTextId);
        dateText.setText(PowerMasterUtils.formatFullDate(activity.getResources()));

        chargeIndicator = (ChargeIndicatorView) rootView.findViewById(R.id.charge_indicator);

        // Runs after chargeIndicator is found, because the recycler adapter is built with it.
        openChargeSetting();
    }

    private void openChargeSetting() {
        // The layout must supply a RecyclerView as adContainer; it starts hidden with a
        // transparent background.
        RecyclerView recycler = (RecyclerView) adContainer;
        recyclerAdapter = new RecyclerAdapter(activity, recycler, chargeIndicator);
        recycler.setAdapter(recyclerAdapter);
        recycler.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        // Stacking from the end keeps items pinned to the bottom of the list.
        linearLayoutManager.setStackFromEnd(true);
        recycler.setLayoutManager(linearLayoutManager);
        recycler.setBackgroundColor(Color.TRANSPARENT);
        recycler.setVisibility(View.GONE);

        // A cached first card is shown only when the utility reports active and the screen is on.
        if (PowerMasterUtils.isActive() && screenOn) {
            final AdData adData = app.getFirstCard();
            if (null != adData && !AdViewHelper.isHidden(adData)) {
                showAdv(adData);
                currentAdv = adData;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final int pattern = UserSettings.getInstance(activity).getUnlockPattern();
        ((CustomRelativeLayout) rootView).setReference(adContainer, activity, pattern == 0);
    }

    @Override
    public void onPowerConnect() {
        if (!isAdded()) {
            Log.i(Constants.TAG, "Fragment has not attached to activity.");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                usageList.setVisibility(View.GONE);
                // The indicator is updated only for a non-negative stored level.
                if (batteryLevel >= 0) {
                    chargeIndicator.updateBatteryLevel(batteryLevel);
                }
            }
        });
        super.onPowerConnect();
    }

    @Override
    public void onChargeTypeChanged(final boolean isQuickCharge) {
        if (!isAdded()) {
            Log.i(Constants.TAG, "Fragment has not attached to activity.");
            return;
        }
        if (Constants.DBG) Log.d(Constants.TAG, "***** received charge type changed: "
                + isQuickCharge + " *****");
        super.onChargeTypeChanged(isQuickCharge);
    }

    @Override
    public void onBatteryChanged(final float temperature, int batteryLevel) {
        // Work is skipped when the level is unchanged; the usage list is refreshed only after
        // showNoAdvData has supplied items.
        if (this.batteryLevel != batteryLevel) {
            if (null != noAdvItems)
                powerDetailHelper.updateListData(usageAdapter,
                        noAdvItems,
                        powerUsageLoader,
                        temperature);

            chargeIndicator.updateBatteryLevel(batteryLevel);

        }
        super.onBatteryChanged(temperature, batteryLevel);
    }

    @Override
    protected void showAdv(AdData adv) {
        usageList.setVisibility(View.GONE);
        // The ad replaces the recycler's items and the usage list is hidden.
        recyclerAdapter.replaceItems(adv);
        // In the international variant only type 2017 becomes the root container's backup data;
        // everywhere else the ad itself is passed.
        if (isInternational && adv.getAdType() != 2017)
            ((CustomRelativeLayout) rootView).setBackupData(null);
        else ((CustomRelativeLayout) rootView).setBackupData(adv);

    }

    @Override
    public void refreshDisplay() {
        ((CustomRelativeLayout) rootView).setBackupData(null);
        // Removes the backup data and all ad items, leaving the recycler empty.
        recyclerAdapter.clearItems();
    }

    @Override
    protected void showNoAdvData(ArrayList<SceneCard> items) {
        ((CustomRelativeLayout) rootView).setBackupData(null);
        // Hides the ad recycler and shows a fresh usage adapter, which onBatteryChanged later
        // refreshes.
        adContainer.setVisibility(View.GONE);
        usageAdapter = new PowerInfoAdapter(activity, items, R.layout.lock_power_usage_item);
        usageList.setAdapter(usageAdapter);
        usageList.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        // The indicator animation is stopped before the base onStop runs.
        chargeIndicator.stopAnimation();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The adapter exists only after initViews has run, so it is checked for null.
        if (null != recyclerAdapter) {
            recyclerAdapter.clearItems();
        }
        super.onDestroy();
    }
}
