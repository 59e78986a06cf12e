package com.dalrira.powermaster.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalrira.powermaster.CoreTestSupport;
import com.dalrira.powermaster.activities.KeyguardActivity;
import com.dalrira.powermaster.clean.PowerMasterUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
