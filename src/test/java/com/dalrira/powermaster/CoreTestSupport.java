package com.dalrira.powermaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import com.dalrira.lib.noviceprotection.Novice;
import com.dalrira.lib.noviceprotection.SecureUtils;
import com.dalrira.powermaster.chargetime.ChargeTimeHelper;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.clean.ProcessCleaner;
import com.dalrira.powermaster.data.AppDatabase;
import com.dalrira.powermaster.data.prefs.ConfigPreferences;
import com.dalrira.powermaster.data.prefs.UpgradePrefs;
import com.dalrira.powermaster.data.prefs.UserSettings;
import com.dalrira.powermaster.dataobserver.ObserverManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the app's background parts as Android would: broadcasts reach the manifest's receivers, the
 * services they start get their start commands, and the service's work thread is run until idle.
 * The app keeps its state in static singletons, which outlive a test under Robolectric: each test
 * starts from a fresh state.
 */
public class CoreTestSupport {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    public final Application app = RuntimeEnvironment.getApplication();

    public CoreTestSupport() throws Exception {
        for (Class<?> c : new Class<?>[]{UserSettings.class, ConfigPreferences.class, UpgradePrefs.class,
                AppDatabase.class, ChargeTimeHelper.class, ReaperAdManager.class, DiversityTool.class,
                ObserverManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()
                        && !java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // NTP time, the config center, the report server and the news sources are the stand-in server
        TestDevice.useStubServer();
        // a device that has been up a while
        ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(10));
        Field permission = ProcessCleaner.class.getDeclaredField("sPermissionState");
        permission.setAccessible(true);
        permission.set(null, -1);
        for (String name : new String[]{"active", "requested", "completed", "mode", "remoteSkin", "deviceProvisioned"}) {
            Field f = PowerMasterUtils.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? (Object) false : (Object) 0);
        }
    }

    /** A set-up, charging device with the lock screen switched on by the user. */
    public CoreTestSupport provisionedAndCharging(boolean locked) {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        shadowOf((android.app.KeyguardManager) app.getSystemService(android.content.Context.KEYGUARD_SERVICE))
                .setKeyguardLocked(locked);
        return plugged(true);
    }

    /** The battery state that the system keeps as a sticky broadcast. */
    public CoreTestSupport plugged(boolean plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        return this;
    }

    /**
     * The user's first use was four days ago, by the NTP time of the stand-in server: the novice
     * window is over once the app has checked it.
     */
    public CoreTestSupport pastNoviceWindow() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String key = SecureUtils.md5Repeated(app.getPackageName(), 2);
        app.getSharedPreferences("novice_config", 0).edit().putString("lastTime",
                SecureUtils.aesCrypt(String.valueOf(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L), key, 1)).commit();
        Novice.hasGrownUp(app);
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /** Sends a system broadcast and runs what it starts. */
    public void broadcast(Intent intent) throws Exception {
        app.sendBroadcast(intent);
        run();
    }

    /** Starts the services asked for, each with its intent, and runs their work until all is idle. */
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (!name.startsWith("com.dalrira.")) {
                continue; // a library's service, bound by the library itself
            }
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Waits for work on the app's own threads and the stand-in server, running what they post to the
     * main thread. The clock stands still meanwhile, so a slow machine fires no timer of the app;
     * the 60 s are only a guard against a hang.
     */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.nanoTime() + 60_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the cloud config sync to end: storing its time is the last thing it does. */
    public void awaitConfigSync() throws InterruptedException {
        await(() -> app.getSharedPreferences("local_setting", Context.MODE_PRIVATE).contains("last_config_sync_time"));
    }

    public Service service(Class<? extends Service> c) {
        return services.get(c.getName()).get();
    }
}
