package com.dalrira.powermaster.induction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.dalrira.powermaster.CoreTestSupport;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.activities.KeyguardActivity;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.data.prefs.UserSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSettings;

/** The guide overlay while the lock screen is off, and the lock screen around phone calls. */
@RunWith(RobolectricTestRunner.class)
public class InductionTest {
    private CoreTestSupport device;

    @Before
    public void setUp() throws Exception {
        device = new CoreTestSupport().provisionedAndCharging(true);
        // the overlay rights of the app, and a free camera
        shadowOf(device.app).grantPermissions("android.permission.INTERNAL_SYSTEM_WINDOW");
        ShadowSettings.setCanDrawOverlays(true);
    }

    private View overlayButton() {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View button = root.findViewById(R.id.induction_open_btn);
            if (button != null) {
                return button;
            }
        }
        return null;
    }

    @Test
    public void overlayOnConnectTurnsTheLockScreenOn() throws Exception {
        // the service runs since boot, unplugged, its first cloud sync turns the lock screen on and the
        // user turns it off in the charge tab; the service learns that the camera is free
        device.plugged(false).broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        device.awaitConfigSync();
        device.run();
        UserSettings.getInstance(device.app).setUserSetting(0);
        PowerMasterUtils.startBusinessService(device.app, "com.dalrira.powermaster.SETTING_CHANGED", 3);
        device.run();
        shadowOf((CameraManager) device.app.getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        device.run();
        assertNull(overlayButton());

        device.plugged(true).broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));

        View open = overlayButton();
        assertNotNull(open);
        assertFalse(PowerMasterUtils.isFeatureEnabled(device.app));
        // the overlay lives on the service's work thread: the tap is handled there
        open.post(open::performClick);
        device.run();

        assertTrue(PowerMasterUtils.isFeatureEnabled(device.app));
        assertNull(overlayButton());
        Intent started = shadowOf(device.app).getNextStartedActivity();
        assertEquals(KeyguardActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(5, started.getIntExtra("showStatus", 0));
    }

    @Test
    public void lockScreenComesBackAfterACall() throws Exception {
        PowerMasterUtils.setUserSettingOn(device.app);
        device.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(device.app).clearNextStartedActivities();
        TelephonyManager telephony = (TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE);

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        device.run();
        assertEquals(null, shadowOf(device.app).getNextStartedActivity());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        device.run();

        Intent started = shadowOf(device.app).getNextStartedActivity();
        assertEquals(KeyguardActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("showStatus", 0));
    }
}
