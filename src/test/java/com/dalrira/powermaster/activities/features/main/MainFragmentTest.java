package com.dalrira.powermaster.activities.features.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrira.powermaster.AsyncStickyShadow;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.TestDevice;
import com.dalrira.powermaster.activities.SettingActivity;
import com.dalrira.powermaster.activities.SettingActivityTest;
import com.dalrira.powermaster.activities.features.cooling.TemperatureCoolingActivity;
import com.dalrira.powermaster.activities.features.powersave.PowerSaveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The power-save tab's remaining time per use scene follows the battery, and its rows open
 * the power-save and cooling screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AsyncStickyShadow.class)
public class MainFragmentTest {
    private static String firstSceneTime(SettingActivity home) {
        ListView usage = home.getFragmentAt(0).getView().findViewById(R.id.usage_container);
        return ((TextView) usage.getChildAt(0).findViewById(R.id.item_time)).getText().toString();
    }

    @Test
    public void sceneTimesFollowBatteryLevel() throws Exception {
        SettingActivity home = SettingActivityTest.launch(80, false);
        String full = firstSceneTime(home);
        TestDevice.setUp(home, 20, false);
        shadowOf(Looper.getMainLooper()).idle();
        String low = firstSceneTime(home);
        assertNotEquals(full, low);
        TestDevice.setUp(home, 80, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(full, firstSceneTime(home));
    }

    @Test
    public void rowsOpenPowerSaveWithLevelAndCooling() throws Exception {
        SettingActivity home = SettingActivityTest.launch(64, false);
        home.getFragmentAt(0).getView().findViewById(R.id.action_save_power).performClick();
        Intent powerSave = shadowOf(home).getNextStartedActivity();
        assertEquals(PowerSaveActivity.class.getName(), powerSave.getComponent().getClassName());
        assertEquals(64, powerSave.getIntExtra("battery_quantity", -1));
        home.getFragmentAt(0).getView().findViewById(R.id.cooling_item).performClick();
        assertEquals(TemperatureCoolingActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
