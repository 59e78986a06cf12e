package com.dalrira.powermaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.dalrira.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The program's start, not a test (surefire runs it only when named: mvn test -Dtest=AppStart). With
 * the stand-in server up and the settings pointing the code at it, it starts the app as Android would: the Application and the launcher
 * activity, or with -Dstart.broadcast=power_connected|power_disconnected|screen_off|screen_on|
 * boot_completed that system broadcast (to the manifest's receivers and, as on Android, to those that
 * the app registered); a comma list, launcher among them, delivers each in turn. What they start,
 * services and this app's activities, is started in turn until the app is quiet. Then each window that is open
 * is saved as a PNG in -Dstart.out (default target/start) and its text printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AsyncStickyShadow.class, TestDevice.CameraShadow.class, TestDevice.ProcessShadow.class,
        TestDevice.ApkReadShadow.class},
        qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {
    private static final Map<String, String> BROADCASTS = new HashMap<>();
    private static final ComponentName HOME = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");

    static {
        BROADCASTS.put("power_connected", Intent.ACTION_POWER_CONNECTED);
        BROADCASTS.put("power_disconnected", Intent.ACTION_POWER_DISCONNECTED);
        BROADCASTS.put("screen_off", Intent.ACTION_SCREEN_OFF);
        BROADCASTS.put("screen_on", Intent.ACTION_SCREEN_ON);
        BROADCASTS.put("boot_completed", Intent.ACTION_BOOT_COMPLETED);
    }

    /** Settings that would pass the novice window or move NTP away from the stand-in: not for the start. */
    private static final List<String> GUARDED = Arrays.asList(
            "debug.qiku.newssdk.novice", "log.tag.power_master", "debug.qiku.ntp.server");

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The activities that are open, the top one last. */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private int startId;
    private long nextDownload;

    @Test
    public void start() throws Exception {
        StubServer server = TestDevice.useStubServer();
        System.out.println("stand-in server at " + server.baseUrl());
        // Device properties of the ROM, as adb shell setprop NAME VALUE: -Dstart.setprop.NAME=VALUE.
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("start.setprop.") && GUARDED.contains(key.substring(14))) {
                System.out.println("not set (guarded): " + key.substring(14));
            } else if (key.startsWith("start.setprop.")) {
                ShadowSystemProperties.override(key.substring(14), System.getProperty(key));
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        String broadcasts = System.getProperty("start.broadcast", "launcher");
        TestDevice.setUp(app, Integer.getInteger("start.level", 80), Boolean.getBoolean("start.plugged"));
        TestDevice.signApp(app);
        if (System.getProperty("start.apps") != null) {
            TestDevice.installApps(app, System.getProperty("start.apps"));
        }
        // As on Android, a service of the app that is bound is created and bound.
        System.setProperty("robolectric.bindRealServices", "true");
        // A frame moves the device clock by 1 ms, not 15: frames come as fast as the host draws them,
        // and the clock keeps near real time.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        // The app is installed as the ROM's own: what its manifest asks for is granted.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Android always has a running task: the home screen.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task(HOME)));
        // A device that has been up a while (the host's clock starts at boot).
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        // The launcher is opened on an unlocked device; system broadcasts come while it is locked.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(Boolean.parseBoolean(
                System.getProperty("start.locked", String.valueOf(!broadcasts.startsWith("launcher")))));
        // One after the other, as a device gets them: e.g. power_connected,screen_off.
        for (String broadcast : broadcasts.split(",")) {
            if ("launcher".equals(broadcast)) {
                open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            } else if (BROADCASTS.containsKey(broadcast)) {
                if (broadcast.startsWith("power_")) {
                    // Plugging in or out changes the battery state first.
                    TestDevice.setUp(app, Integer.getInteger("start.level", 80), "power_connected".equals(broadcast));
                } else if (broadcast.startsWith("screen_")) {
                    shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive("screen_on".equals(broadcast));
                }
                app.sendBroadcast(new Intent(BROADCASTS.get(broadcast)));
            } else {
                throw new IllegalArgumentException("start.broadcast: launcher or one of " + BROADCASTS.keySet());
            }
            runUntilQuiet(app);
        }
        saveWindows(new File(System.getProperty("start.out", "target/start")));
    }

    /**
     * Starts the services and activities that were asked for, until nothing new is asked for 2 s;
     * the device's clock runs meanwhile, so timers and animations run.
     */
    private void runUntilQuiet(Application app) throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 2000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            nextDownload = TestDevice.completeDownloads(app, nextDownload);
            // A finished activity is destroyed and its windows go; the one below it gets the result it
            // asked for and comes back, as on Android.
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity activity = activities.get(i).get();
                if (activity.isFinishing()) {
                    System.out.println("finished " + activity.getLocalClassName());
                    ActivityController<? extends Activity> controller = activities.remove(i);
                    boolean top = i == activities.size();
                    if (top) {
                        controller.pause();
                        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(i == 0
                                ? Collections.singletonList(task(HOME))
                                : Arrays.asList(task(activities.get(i - 1).get().getComponentName()), task(HOME)));
                        if (i > 0) {
                            Activity below = activities.get(i - 1).get();
                            if (requestCode(activity.getIntent()) >= 0) {
                                shadowOf(below).receiveResult(activity.getIntent(),
                                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                            }
                            activities.get(i - 1).restart().resume();
                            showWindows(below, true);
                        }
                        controller.stop();
                    }
                    controller.destroy();
                    WindowManagerGlobal.getInstance().closeAll(activity.getActivityToken(),
                            activity.getClass().getName(), "Activity");
                }
            }
            Intent service = shadowApp.getNextStartedService();
            Intent activity = service == null ? shadowApp.getNextStartedActivity() : null;
            if (service != null) {
                startService(service);
            } else if (activity != null) {
                open(activity);
            } else {
                Thread.sleep(100);
                continue;
            }
            quietSince = System.currentTimeMillis();
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        System.out.println("service " + component.getShortClassName() + " " + intent.getAction());
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            controller = Robolectric.buildService(
                    (Class<? extends Service>) Class.forName(component.getClassName()), intent).create();
            services.put(component.getClassName(), controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            System.out.println("not opened (outside this app): " + intent);
            return;
        }
        System.out.println("activity " + component.getShortClassName());
        ActivityController<? extends Activity> open = null;
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get().getClass().getName().equals(component.getClassName())) {
                open = controller;
            }
        }
        // It becomes the top task, over the home screen.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Arrays.asList(task(component), task(HOME)));
        ActivityController<? extends Activity> top = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        int launchMode = app.getPackageManager().getActivityInfo(component, 0).launchMode;
        // An open activity that is single task or instance, or single top and on top, gets the new intent, as
        // Android hands it on; brought to the front if another covers it. Else a new one covers the top one,
        // which is paused, then stopped, and its windows hidden.
        if (open != null && !open.get().isFinishing() && (launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE || (open == top && (launchMode
                == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)))) {
            if (open != top) {
                top.pause();
                activities.remove(open);
                activities.add(open);
                open.restart();
                showWindows(open.get(), true);
            }
            open.newIntent(intent);
            if (open == top) {
                return;
            }
            open.resume();
        } else {
            if (top != null) {
                top.pause();
            }
            activities.add(Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(component.getClassName()), intent).setup());
        }
        if (top != null) {
            top.stop();
            showWindows(top.get(), false);
        }
    }

    /** Hides a stopped activity's windows, its dialogs too, or shows them again, as Android does. */
    private static void showWindows(Activity activity, boolean show) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (((WindowManager.LayoutParams) root.getLayoutParams()).token == activity.getActivityToken()
                    && root.getVisibility() == (show ? View.INVISIBLE : View.VISIBLE)) {
                root.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /** The request code an activity was started with: -1 when no result was asked for, or the launcher started it. */
    private static int requestCode(Intent intent) {
        try {
            Object target = ReflectionHelpers.callInstanceMethod(
                    Shadow.extract(ShadowInstrumentation.getInstrumentation()), "getTargetAndRequestCodeForIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            return ReflectionHelpers.getField(target, "requestCode");
        } catch (NullPointerException e) {
            return -1;
        }
    }

    private static ActivityManager.RunningTaskInfo task(ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        return task;
    }

    private void saveWindows(File dir) throws Exception {
        dir.mkdirs();
        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        int n = 0;
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (root.getWidth() == 0 || root.getHeight() == 0) {
                root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
                root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            }
            CharSequence title = ((WindowManager.LayoutParams) root.getLayoutParams()).getTitle();
            String name = String.format("%02d-%s.png", ++n, String.valueOf(title).replaceAll("\\W+", "_"));
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            StringBuilder text = new StringBuilder();
            collectText(root, text);
            System.out.println("window " + title + " -> " + new File(dir, name) + "\n" + text);
        }
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
