package com.dalrira.powermaster.activities.features.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalrira.powermaster.AsyncStickyShadow;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.activities.SettingActivity;
import com.dalrira.powermaster.activities.SettingActivityTest;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.data.prefs.ConfigPreferences;
import com.dalrira.powermaster.data.prefs.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The charge tab's protection switch with its confirmation, unlock pattern, skin chooser and
 * charge tips.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AsyncStickyShadow.class)
public class ChargeFragmentTest {
    private SettingActivity home;

    private View row(int id) {
        return home.getFragmentAt(1).getView().findViewById(id);
    }

    private String summary(int id) {
        return ((TextView) row(id).findViewById(R.id.summary)).getText().toString();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchingProtectionOffAsksFirstThenTellsTheService() throws Exception {
        home = SettingActivityTest.launch(45, true);
        PowerMasterUtils.setUserSettingOn(home);
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        home.onWindowFocusChanged(true);
        assertTrue(((ToggleButton) row(R.id.charge_protection).findViewById(R.id.function_switch)).isChecked());

        row(R.id.charge_protection).performClick();
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(PowerMasterUtils.isFeatureEnabled(home));

        row(R.id.charge_protection).performClick();
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(PowerMasterUtils.isFeatureEnabled(home));
        Intent service;
        do {
            service = shadowOf(home.getApplication()).getNextStartedService();
        } while (!"com.dalrira.powermaster.SETTING_CHANGED".equals(service.getAction()));
        assertEquals(3, service.getIntExtra("setting_extra", 0));
    }

    @Test
    public void unlockPatternSkinAndTipsRows() throws Exception {
        home = SettingActivityTest.launch(45, true);
        ConfigPreferences.getInstance(home).setCityNightSkinShowState(1);
        shadowOf(Looper.getMainLooper()).idle();

        row(R.id.unlock_pattern).performClick();
        AlertDialog patterns = (AlertDialog) ShadowDialog.getLatestDialog();
        patterns.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, UserSettings.getInstance(home).getUnlockPattern());
        assertEquals("Slide right to unlock", summary(R.id.unlock_pattern));

        assertEquals(View.VISIBLE, row(R.id.lock_theme).getVisibility());
        row(R.id.lock_theme).performClick();
        Intent theme = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ThemeActivity.class.getName(), theme.getComponent().getClassName());
        shadowOf(home).receiveResult(theme, Activity.RESULT_OK, new Intent().putExtra("selected_theme", 2));
        assertEquals("Full screen", summary(R.id.lock_theme));
        assertEquals(2, UserSettings.getInstance(home).getUserSelectedScreenSkin());

        row(R.id.charge_tips).performClick();
        assertEquals(ChargeTipsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
