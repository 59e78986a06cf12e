package com.dalrira.powermaster.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.dalrira.powermaster.AsyncStickyShadow;
import com.dalrira.powermaster.CoreTestSupport;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.TestDevice;
import com.dalrira.powermaster.activities.features.main.ChargeFragment;
import com.dalrira.powermaster.activities.features.main.MainFragment;
import com.dalrira.powermaster.app.PowerMasterApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The home screen as the launcher opens it, on a device that asks for consent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AsyncStickyShadow.class)
public class SettingActivityTest {
    private SettingActivity home;

    /**
     * Opens the launcher activity of a set-up device, from a fresh app state; the tab fragments are
     * made on first layout.
     */
    public static SettingActivity launch(int level, boolean plugged) throws Exception {
        Application app = new CoreTestSupport().app;
        TestDevice.setUp(app, level, plugged);
        SettingActivity home = Robolectric.buildActivity(SettingActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Before
    public void setUp() throws Exception {
        ShadowSystemProperties.override("persist.qiku.express.dialog", "1");
        home = launch(80, false);
    }

    @Test
    public void homeHasBothTabsAndConsentDialogUntilAgreed() {
        ViewPager pager = home.findViewById(R.id.pager);
        assertEquals("Power save", pager.getAdapter().getPageTitle(0));
        assertEquals("Charge", pager.getAdapter().getPageTitle(1));
        assertTrue(home.getFragmentAt(0) instanceof MainFragment);
        assertTrue(home.getFragmentAt(1) instanceof ChargeFragment);

        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(consent.isShowing());
        assertFalse(home.isFinishing());
        assertTrue(((PowerMasterApplication) home.getApplication()).isForcedLinkRequired());
    }

    @Test
    public void refusingConsentClosesHome() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }
}
