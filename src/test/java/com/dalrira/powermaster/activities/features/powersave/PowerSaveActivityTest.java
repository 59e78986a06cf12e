package com.dalrira.powermaster.activities.features.powersave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalrira.powermaster.AsyncStickyShadow;
import com.dalrira.powermaster.CoreTestSupport;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.activities.SettingActivity;
import com.dalrira.powermaster.activities.SettingActivityTest;
import com.dalrira.powermaster.clean.PowerMasterUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * One-key power save from the power-save tab: the run turns the charge lock screen on and ends
 * with the result and the news list; right after, nothing is due and the best result shows at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AsyncStickyShadow.class)
public class PowerSaveActivityTest {
    private static PowerSaveActivity open(SettingActivity home) {
        home.getFragmentAt(0).getView().findViewById(R.id.action_save_power).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(PowerSaveActivity.class, intent).setup().get();
    }

    @Test
    public void runTurnsLockScreenOnThenShowsResultAndNews() throws Exception {
        SettingActivity home = SettingActivityTest.launch(70, false);
        PowerSaveActivity save = open(home);
        View result = save.findViewById(R.id.power_save_result);
        assertEquals(View.GONE, result.getVisibility());
        // the run's steps are a second apart on its own thread
        CoreTestSupport.await(() -> result.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, result.getVisibility());
        assertEquals(View.VISIBLE, save.findViewById(R.id.newsListView).getVisibility());
        assertTrue(PowerMasterUtils.isFeatureEnabled(save));
        assertTrue(((TextView) save.findViewById(R.id.optimize_result)).getText().toString()
                .startsWith("Battery life extended by "));

        PowerSaveActivity again = open(home);
        assertEquals(View.VISIBLE, again.findViewById(R.id.power_save_result).getVisibility());
        assertEquals("Battery is at its best",
                ((TextView) again.findViewById(R.id.optimize_result)).getText().toString());
    }
}
