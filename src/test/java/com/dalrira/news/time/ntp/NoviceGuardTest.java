package com.dalrira.news.time.ntp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dalrira.lib.noviceprotection.Novice;
import com.dalrira.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class NoviceGuardTest {

    private static final long DAY = 24 * 3600 * 1000L;
    private Context context;

    @Before
    public void setUp() throws Exception {
        ShadowSystemProperties.override("debug.qiku.ntp.server", "127.0.0.1:" + StubServer.shared().ntpPort());
        // the NTP task runs at once on this thread; its result is posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
    }

    /** Stores the first-use time as the guard keeps it. */
    private void storeFirstUse(long time) {
        String key = CryptoUtils.hashRepeatedly(context.getPackageName(), 2);
        context.getSharedPreferences("novice_config", Context.MODE_PRIVATE).edit()
                .putString("lastTime", CryptoUtils.aesCrypt(String.valueOf(time), key, 1)).commit();
    }

    private boolean checkAfterSync() {
        NoviceGuard.checkGrownUp(context);
        shadowOf(Looper.getMainLooper()).idle();
        return NoviceGuard.checkGrownUp(context);
    }

    @Test
    public void refusesInsideTheWindow() {
        storeFirstUse(System.currentTimeMillis() - 2 * DAY);
        assertFalse(checkAfterSync());
        assertFalse(Novice.hasGrownUp(context));
    }

    @Test
    public void passesAfterTheWindowByNtpTime() {
        storeFirstUse(System.currentTimeMillis() - 4 * DAY);
        assertTrue(checkAfterSync());
        // the app's check reads the same state
        assertTrue(Novice.hasGrownUp(context));
    }
}
