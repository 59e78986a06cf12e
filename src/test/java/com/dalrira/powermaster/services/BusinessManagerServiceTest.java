package com.dalrira.powermaster.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalrira.powermaster.CoreTestSupport;
import com.dalrira.powermaster.ReaperAdManager;
import com.dalrira.powermaster.activities.KeyguardActivity;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.clean.PowerMasterUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class BusinessManagerServiceTest {

    @Test
    public void powerConnectedWhileLockedShowsTheChargingLockScreen() throws Exception {
        CoreTestSupport device = new CoreTestSupport().provisionedAndCharging(true);
        PowerMasterUtils.setUserSettingOn(device.app);

        device.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));

        Intent started = shadowOf(device.app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(KeyguardActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("showStatus", 0));
    }

    @Test
    public void statisticsStartOnlyAfterTheUserAgrees() throws Exception {
        // a ROM that asks for consent before the app goes online
        ShadowSystemProperties.override("persist.qiku.defaultmode", "1");
        CoreTestSupport device = new CoreTestSupport().provisionedAndCharging(false);
        device.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertFalse(ReaperAdManager.isInitialized());
        assertTrue(ShadowLog.getLogsForTag("QHStatAgent").isEmpty());

        // the consent dialog's "agree"
        ((PowerMasterApplication) device.app).applyPermissionState(3);
        device.run();

        assertTrue(ReaperAdManager.isInitialized());
        assertTrue(ShadowLog.getLogsForTag("QHStatAgent").stream()
                .anyMatch(l -> l.msg.contains("StartCoreService")));
    }
}
