package com.dalrira.powermaster.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrira.powermaster.CoreTestSupport;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.data.AppDatabase;
import com.dalrira.powermaster.data.db.entity.OperationData2;
import com.dalrira.powermaster.data.prefs.CleanListPreferences;
import com.dalrira.powermaster.data.prefs.ConfigPreferences;
import com.dalrira.powermaster.data.prefs.UpgradePrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** The service's first start syncs the cloud config from the stand-in server's /api/combo. */
@RunWith(RobolectricTestRunner.class)
public class CloudConfigSyncTest {
    private CoreTestSupport device;

    @Before
    public void setUp() throws Exception {
        device = new CoreTestSupport().provisionedAndCharging(false);
    }

    private void startApp() throws Exception {
        PowerMasterUtils.startBusinessAction(device.app, "com.dalrira.powermaster.MANUAL_START_APP");
        device.run();
        device.awaitConfigSync();
        device.run();
    }

    @Test
    public void appliesOperationsFeaturesUpgradeAndLists() throws Exception {
        assertFalse(PowerMasterUtils.isFeatureEnabled(device.app));
        startApp();

        List<OperationData2> operations = AppDatabase.getInstance(device.app).operationDataDao().getOperationData(1);
        assertEquals(2, operations.size());
        assertEquals("Stand-in game", operations.get(0).getTitle());
        assertEquals("com.example.standin", operations.get(0).getPackageName());
        assertFalse(ConfigPreferences.getInstance(device.app).getWifiOnly());
        assertEquals(330, UpgradePrefs.getInstance(device.app).getRemoteVersion());
        assertTrue(UpgradePrefs.getInstance(device.app).getDownloadUrl().endsWith("/upgrade/app.apk"));
        assertTrue(CleanListPreferences.getWhiteList(device.app).contains("com.example.keep"));
        // the remote switch turns the lock screen on, since the user never chose
        assertTrue(PowerMasterUtils.isFeatureEnabled(device.app));
    }

    @Test
    public void error1004ClearsTheOperations() throws Exception {
        OperationData2 old = new OperationData2();
        old.setTitle("old");
        old.setSkinId("1");
        AppDatabase.getInstance(device.app).operationDataDao().insertAll(Collections.singletonList(old));
        // a channel the server has no operation rows for
        device.app.getSharedPreferences("QKChannel", 0).edit().putString("channel_number", "999").commit();

        startApp();

        assertTrue(AppDatabase.getInstance(device.app).operationDataDao().getOperationData(1).isEmpty());
        assertEquals(330, UpgradePrefs.getInstance(device.app).getRemoteVersion());
    }
}
