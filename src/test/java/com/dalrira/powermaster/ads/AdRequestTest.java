package com.dalrira.powermaster.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalrira.powermaster.CoreTestSupport;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.data.prefs.ConfigPreferences;
import com.dalrira.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/** The service fetches the lock-screen ad and the gift-box ad from the ad SDK when the power is connected while locked. */
@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {
    private CoreTestSupport device;
    private PowerMasterApplication app;

    @Before
    public void setUp() throws Exception {
        String img = StubServer.shared().baseUrl() + "/news/img/ad.png";
        File ads = File.createTempFile("ads", ".json");
        Files.write(ads.toPath(), ("[{\"uuid\":\"lock\",\"title\":\"Lock ad\",\"imgUrl\":\"" + img + "\","
                + "\"extra\":{\"adName\":\"stub\",\"adPosId\":\"1002\"}},"
                + "{\"uuid\":\"gift\",\"title\":\"Gift ad\",\"imgUrl\":\"" + img + "\","
                + "\"extra\":{\"adName\":\"stub\",\"adPosId\":\"1010\"}}]").getBytes());
        System.setProperty("stubs.ads", ads.getPath());
        device = new CoreTestSupport().provisionedAndCharging(true);
        app = (PowerMasterApplication) device.app;
        PowerMasterUtils.setUserSettingOn(app);
        ConfigPreferences.getInstance(app).setWifiOnly(false);
        ConfigPreferences.getInstance(app).save();
    }

    @After
    public void tearDown() {
        System.clearProperty("stubs.ads");
    }

    @Test
    public void powerConnectedFetchesTheLockScreenAndGiftBoxAds() throws Exception {
        device.pastNoviceWindow();
        device.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        CoreTestSupport.await(() -> app.getFirstCard() != null && app.getThirdCard() != null);

        assertEquals("1002", app.getFirstCard().getMid());
        assertEquals("Lock ad", app.getFirstCard().getAdInfo().getTitle());
        assertEquals("1010", app.getThirdCard().getMid());
        assertNotNull(app.getThirdCard().getBitmap());
        assertTrue(ShadowLog.getLogsForTag("QHStatAgent").stream()
                .anyMatch(l -> l.msg.contains("AdvRequestNew") && l.msg.contains("1002")));
    }

    @Test
    public void noAdsInsideTheNoviceWindow() throws Exception {
        device.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // waits until the service has refused the lock-screen and the gift-box request (requestAD=4); a request made
        // instead is answered meanwhile
        CoreTestSupport.await(() -> ShadowLog.getLogsForTag("QHStatAgent").stream()
                .filter(l -> l.msg.contains("AdvRequestNew") && l.msg.contains("requestAD=4")).count() == 2);

        assertFalse(ShadowLog.getLogsForTag("QHStatAgent").stream()
                .anyMatch(l -> l.msg.contains("AdvRequestNew") && l.msg.contains("mid=")));
        assertNull(app.getFirstCard());
        assertNull(app.getThirdCard());
    }
}
