package com.dalrira.powermaster.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalrira.powermaster.AsyncStickyShadow;
import com.dalrira.powermaster.CoreTestSupport;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.TestDevice;
import com.dalrira.powermaster.activities.lockscreen.CityNightSkinFragment;
import com.dalrira.powermaster.activities.lockscreen.FullScreenSkinFragment;
import com.dalrira.powermaster.activities.lockscreen.SimpleSkinFragment;
import com.dalrira.powermaster.clean.PowerMasterUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The charging lock screen in each skin, opened the way the service opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AsyncStickyShadow.class)
public class KeyguardActivityTest {
    private KeyguardActivity open(int skin) throws Exception {
        Application app = new CoreTestSupport().app;
        TestDevice.setUp(app, 57, true);
        PowerMasterUtils.setMode(skin);
        PowerMasterUtils.showKeyguardActivity(app, 5);
        Intent intent = shadowOf(app).getNextStartedActivity();
        KeyguardActivity keyguard = Robolectric.buildActivity(KeyguardActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return keyguard;
    }

    private static String text(KeyguardActivity keyguard, int id) {
        return ((TextView) keyguard.findViewById(id)).getText().toString();
    }

    @Test
    public void cityNightSkinShowsClockLevelAndChargeTime() throws Exception {
        KeyguardActivity keyguard = open(0);
        assertTrue(keyguard.getFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof CityNightSkinFragment);
        assertFalse(text(keyguard, R.id.timeClock).isEmpty());
        assertFalse(text(keyguard, R.id.charge_left_time).isEmpty());
        assertEquals(View.VISIBLE, keyguard.findViewById(R.id.tens_digit).getVisibility());
    }

    @Test
    public void simpleSkinShowsClockAndChargeTime() throws Exception {
        KeyguardActivity keyguard = open(1);
        assertTrue(keyguard.getFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof SimpleSkinFragment);
        assertFalse(text(keyguard, R.id.timeClock).isEmpty());
        assertFalse(text(keyguard, R.id.charge_left_time).isEmpty());
    }

    @Test
    public void fullScreenSkinShowsClockAndChargeInfo() throws Exception {
        KeyguardActivity keyguard = open(2);
        assertTrue(keyguard.getFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof FullScreenSkinFragment);
        assertFalse(text(keyguard, R.id.timeClock).isEmpty());
        assertFalse(text(keyguard, R.id.chargeInfo).isEmpty());
    }
}
