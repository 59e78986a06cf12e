package com.dalrira.powermaster.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.dalrira.powermaster.CoreTestSupport;
import com.dalrira.powermaster.chargetime.ChargeTimeHelper;
import com.dalrira.powermaster.data.prefs.CleanListPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** Memory clean while the screen is off, and the charge status that fast-charge detection feeds. */
@RunWith(RobolectricTestRunner.class)
public class ChargeAndCleanTest {

    private static ActivityManager.RecentTaskInfo task(String pkg) {
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.id = -1; // no longer running in a task
        info.baseIntent = new Intent().setComponent(new ComponentName(pkg, pkg + ".Main"));
        return info;
    }

    @Test
    public void screenOffWhileChargingStopsBackgroundApps() throws Exception {
        CoreTestSupport device = new CoreTestSupport().provisionedAndCharging(true);
        PowerMasterUtils.setUserSettingOn(device.app);
        // a system app: it may force-stop packages
        shadowOf(device.app).grantPermissions("android.permission.FORCE_STOP_PACKAGES");
        ActivityManager am = (ActivityManager) device.app.getSystemService(Context.ACTIVITY_SERVICE);
        ShadowActivityManager shadowAm = shadowOf(am);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        shadowAm.setTasks(Collections.singletonList(top));
        shadowAm.setRecentTasks(Arrays.asList(task("com.example.game"), task("com.example.keep"),
                task("com.android.deskclock"), task(device.app.getPackageName())));
        CleanListPreferences.setWhiteList(device.app, new HashSet<>(Collections.singletonList("com.example.keep")));

        device.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        device.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        CoreTestSupport.await(() -> shadowAm.isPackageForceStopped("com.example.game"));

        assertTrue(shadowAm.isPackageForceStopped("com.example.game"));
        // the cloud white list, the bundled white list and the app itself stay
        assertFalse(shadowAm.isPackageForceStopped("com.example.keep"));
        assertFalse(shadowAm.isPackageForceStopped("com.android.deskclock"));
        assertFalse(shadowAm.isPackageForceStopped(device.app.getPackageName()));
    }

    @Test
    public void chargeStatusFollowsTheDetectedChargerType() throws Exception {
        ShadowSystemProperties.override("ro.hardware", "qcom");
        CoreTestSupport device = new CoreTestSupport().provisionedAndCharging(false);
        PowerMasterUtils.setUserSettingOn(device.app);
        device.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // 15 s after the connect the charger type is read: this host has no HVDCP charger
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        device.run();
        assertEquals("Charging", PowerMasterUtils.getChargingStatusText(device.app, 1000, 50));

        ChargeTimeHelper.getInstance(device.app).setCharging(true); // what an HVDCP charger gives
        assertEquals("Fast charging", PowerMasterUtils.getChargingStatusText(device.app, 1000, 80));
        assertEquals("Trickle charging", PowerMasterUtils.getChargingStatusText(device.app, 1000, 81));
        assertEquals("Charging completed", PowerMasterUtils.getChargingStatusText(device.app, 0, 100));

        device.broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertFalse(ChargeTimeHelper.getInstance(device.app).getCharging());
    }
}
