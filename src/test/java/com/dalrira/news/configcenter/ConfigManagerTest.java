package com.dalrira.news.configcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.dalrira.configcenter.ConfigStateListener;
import com.dalrira.configcenter.RequestInfo;
import com.dalrira.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        ShadowSystemProperties.override("debug.qiku.configcenter.url", StubServer.shared().baseUrl());
        context = RuntimeEnvironment.getApplication();
        // the client keeps the server address it was built with
        ConfigManager.release();
    }

    private static RequestInfo request(String api, String channel) {
        RequestInfo info = new RequestInfo();
        info.setAppName("NewsSDKAbroad");
        info.setVersion("3.0.0");
        Bundle filters = new Bundle();
        filters.putString("channel", channel);
        info.setApiFilters(api, filters);
        return info;
    }

    private static Bundle await(Bundle[] result) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; result[0] == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void rowsReachTheCallback() throws Exception {
        final Bundle[] result = new Bundle[1];
        ConfigManager.getInstance(context).register(request("getWebDownloader", "360"), new ConfigCallback() {
            @Override
            public void onResult(Bundle data) {
                result[0] = data;
            }
        });

        Bundle[] rows = (Bundle[]) await(result).getBundle("getWebDownloader").get("data");
        assertEquals(1, rows.length);
        assertEquals("1", rows[0].getString("wifi_only"));
    }

    @Test
    public void unknownApiGivesError1004AndNoRows() throws Exception {
        final Bundle[] result = new Bundle[1];
        ConfigManager.getInstance(context).register(request("noSuchApi", "360"), new ConfigCallback() {
            @Override
            public void onResult(Bundle data) {
                result[0] = data;
            }
        });

        Bundle bundle = await(result);
        assertFalse(bundle.getBoolean("result"));
        assertEquals(1004, bundle.getInt("error"));
        assertNull(bundle.getBundle("noSuchApi"));
    }

    @Test
    public void appClientHandsRowsToItsListener() throws Exception {
        final Bundle[] result = new Bundle[1];
        com.dalrira.configcenter.ConfigManager.getInstance(context).register(request("getWebDownloader", "360"),
                new ConfigStateListener() {
                    @Override
                    public void onConfigChanged(Bundle data) {
                        result[0] = data;
                    }
                });

        Bundle api = await(result).getBundle("getWebDownloader");
        assertNotNull(api);
        assertEquals(1, ((Bundle[]) api.get("data")).length);
    }
}
