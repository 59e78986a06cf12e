package com.dalrira.powermaster.activities.features.cooling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalrira.powermaster.AsyncStickyShadow;
import com.dalrira.powermaster.CoreTestSupport;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.TestDevice;
import com.dalrira.powermaster.annimation.SnowView;
import com.dalrira.powermaster.data.prefs.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager;

import java.time.Duration;

/**
 * Cooling plays the snow animation, then slides in the result whose countdown ends in the
 * cooled state; right after, the cooled result shows at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AsyncStickyShadow.class)
public class TemperatureCoolingActivityTest {
    @Test
    public void snowAnimationThenCountdownThenCooledAtOnce() throws Exception {
        TestDevice.setUp(new CoreTestSupport().app, 70, false);
        TemperatureCoolingActivity cooling = Robolectric.buildActivity(TemperatureCoolingActivity.class).setup().get();
        View result = cooling.findViewById(R.id.temperature_cooling_result);
        // the snow starts once the background apps are stopped, on a thread of their own, and lasts 3 s
        SnowView snow = cooling.findViewById(R.id.snowView);
        CoreTestSupport.await(() -> snow.isStartSnow);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, result.getVisibility());
        assertTrue(UserSettings.getInstance(cooling).getLastTemperatureOptimizeTime() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.GONE, cooling.findViewById(R.id.cooling_title).getVisibility());
        assertEquals("The phone is cool", ((TextView) cooling.findViewById(R.id.cooling_summary)).getText().toString());

        TemperatureCoolingActivity again = Robolectric.buildActivity(TemperatureCoolingActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.temperature_cooling_result).getVisibility());
        assertEquals("The phone is cool", ((TextView) again.findViewById(R.id.cooling_summary)).getText().toString());
    }

    @Test
    public void coolingStopsRunningAppsButNoSystemApp() throws Exception {
        CoreTestSupport device = new CoreTestSupport();
        TestDevice.setUp(device.app, 70, false);
        TestDevice.installApps(device.app, "stubs/data/apps.csv");
        // a system app: it may force-stop packages
        shadowOf(device.app).grantPermissions("android.permission.FORCE_STOP_PACKAGES");
        TemperatureCoolingActivity cooling = Robolectric.buildActivity(TemperatureCoolingActivity.class).setup().get();
        SnowView snow = cooling.findViewById(R.id.snowView);
        CoreTestSupport.await(() -> snow.isStartSnow);
        ShadowActivityManager am = shadowOf((ActivityManager) device.app.getSystemService(Context.ACTIVITY_SERVICE));
        assertTrue(am.isPackageForceStopped("com.example.chat"));
        // the running Settings app is the ROM's own
        assertFalse(am.isPackageForceStopped("com.android.settings"));
    }
}
