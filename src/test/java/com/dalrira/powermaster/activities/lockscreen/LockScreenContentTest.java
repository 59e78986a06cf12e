package com.dalrira.powermaster.activities.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.powermaster.CoreTestSupport;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.TestDevice;
import com.dalrira.powermaster.activities.KeyguardActivity;
import com.dalrira.powermaster.activities.web.NewsBrowserActivity;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.data.AppDatabase;
import com.dalrira.powermaster.data.db.entity.OperationData2;
import com.dalrira.powermaster.data.prefs.ConfigPreferences;
import com.dalrira.powermaster.data.prefs.UserSettings;
import com.dalrira.stubs.server.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * The lock screen's content when the ad SDK has no ad, asked again as the screen goes off:
 * the full-screen skin shows the news of the news server, the other skins an operation card.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenContentTest {
    private StubServer server;
    private CoreTestSupport device;
    private PowerManager power;

    /** The lock screen of a charging, locked device, in the given skin. */
    private ActivityController<KeyguardActivity> lockScreen(int skin) throws Exception {
        server = StubServer.shared();
        device = new CoreTestSupport().provisionedAndCharging(true).pastNoviceWindow();
        TestDevice.setUp(device.app, 50, true);
        PowerMasterUtils.setUserSettingOn(device.app);
        UserSettings.getInstance(device.app).setUserSelectedScreenSkin(skin);
        // the cloud config: ads on any network, with no pause between two
        ConfigPreferences.getInstance(device.app).setWifiOnly(false);
        ConfigPreferences.getInstance(device.app).setIntervalTime(0);
        ConfigPreferences.getInstance(device.app).save();
        device.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // the ad SDK's "no fill" for the lock screen's request of the power connection
        CoreTestSupport.await(() -> ShadowLog.getLogsForTag("QHStatAgent").stream()
                .anyMatch(l -> l.msg.contains("requestAD=0") && !l.msg.contains("mid=1010")));
        return Robolectric.buildActivity(KeyguardActivity.class,
                shadowOf(device.app).getNextStartedActivity()).setup();
    }

    private void screenOff() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        power = (PowerManager) device.app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);
        device.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    }

    @Test
    public void fullScreenSkinShowsTheNewsWhichOpensInTheBrowser() throws Exception {
        KeyguardActivity keyguard = lockScreen(2).get();
        screenOff();
        TextView title = keyguard.findViewById(R.id.title);
        CoreTestSupport.await(() -> title.getText().length() > 0);
        assertEquals("Stand-in lock-screen news", title.getText().toString());
        // the news image is the lock screen's background
        assertEquals(((PowerMasterApplication) device.app).getSecondCard().getImageDrawable().getDrawable(),
                keyguard.findViewById(R.id.bg_view).getBackground());

        shadowOf(power).setIsInteractive(true);
        device.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ((FullScreenSkinFragment) keyguard.getFragmentManager().findFragmentById(R.id.fragment_container))
                .handleClickTarget(title, 0, 0, 0, 0);
        Intent open = shadowOf(device.app).getNextStartedActivity();
        assertEquals(NewsBrowserActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/news/article/1", open.getStringExtra("url"));

        // the time the card was shown is reported when the screen goes off
        shadowOf(power).setIsInteractive(false);
        device.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        CoreTestSupport.await(() -> !server.toutiao.reports.isEmpty());
        Map<String, String> report = server.toutiao.reports.get(0);
        assertEquals("show", report.get("event"));
        assertTrue(report.containsKey("duration"));

        // a news page opened over the one being read reports how long that one was read
        Robolectric.buildActivity(NewsBrowserActivity.class, open).setup()
                .newIntent(new Intent(open).putExtra("url", server.baseUrl() + "/news/article/2"));
        CoreTestSupport.await(() -> server.toutiao.reports.size() > 1);
        assertEquals("click", server.toutiao.reports.get(1).get("event"));
    }

    @Test
    public void fullScreenSkinShowsAnOperationCardWhenTheNewsImageFails() throws Exception {
        lockScreen(2);
        // the operation card's image is loaded off the main thread, as on a device
        ShadowPausedAsyncTask.overrideExecutor(null);
        // a news server whose item names an image that the stand-in hasn't got (500)
        HttpServer news = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        news.createContext("/", exchange -> {
            byte[] reply = ("{\"a\":0,\"b\":1,\"c\":[{\"clickType\":0,\"title\":\"News\",\"imageUrl\":\""
                    + server.baseUrl() + "/news/img/missing.png\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        news.start();
        ShadowSystemProperties.override("debug.powermaster.news.url",
                "http://127.0.0.1:" + news.getAddress().getPort());
        CoreTestSupport.await(() -> !AppDatabase.getInstance(device.app).operationDataDao().getOperationData(0).isEmpty());
        screenOff();
        CoreTestSupport.await(() -> ((PowerMasterApplication) device.app).getSecondCard() != null);
        assertEquals("operation_data", ((PowerMasterApplication) device.app).getSecondCard().getSource());
        news.stop(0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fullScreenSkinShowsTheLocalBackgroundWhenTheOperationImageFails() throws Exception {
        KeyguardActivity keyguard = lockScreen(2).get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // no news (the server answers 404)
        ShadowSystemProperties.override("debug.powermaster.news.url", server.baseUrl() + "/missing");
        CoreTestSupport.await(() -> !AppDatabase.getInstance(device.app).operationDataDao().getOperationData(0).isEmpty());
        // operation cards whose image the stand-in hasn't got (500), then whose image is a web page
        for (String image : new String[]{"/news/img/missing.png", "/news/article/1"}) {
            List<OperationData2> cards = AppDatabase.getInstance(device.app).operationDataDao().getOperationData(0);
            cards.forEach(card -> card.setImgUrl(server.baseUrl() + image));
            AppDatabase.getInstance(device.app).operationDataDao().insertAll(cards);
            Drawable shown = keyguard.findViewById(R.id.bg_view).getBackground();
            screenOff();
            // a new local image, and no card
            CoreTestSupport.await(() -> keyguard.findViewById(R.id.bg_view).getBackground() != shown);
            assertNotSame(shown, keyguard.findViewById(R.id.bg_view).getBackground());
            assertNull(((PowerMasterApplication) device.app).getSecondCard());
            shadowOf(power).setIsInteractive(true);
            device.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cityNightSkinShowsAStoredOperationCardWhenTheScreenComesOn() throws Exception {
        ActivityController<KeyguardActivity> keyguard = lockScreen(0);
        // the cards of the stand-in's cloud config (configcenter/PowerMaster/getOperationData.json), stored at the sync
        CoreTestSupport.await(() -> !AppDatabase.getInstance(device.app).operationDataDao().getOperationData(0).isEmpty());
        screenOff();
        CoreTestSupport.await(() -> ((PowerMasterApplication) device.app).getFirstCard() != null);

        shadowOf(power).setIsInteractive(true);
        device.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        keyguard.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Stand-in game",
                ((TextView) keyguard.get().findViewById(R.id.adv_title)).getText().toString());
        // the ad mark stays on one line in the row beside the card's description, also under a long title
        // (text measured as drawn)
        ((TextView) keyguard.get().findViewById(R.id.adv_title))
                .setText("Weather page with a rather long title for one row");
        shadowOf(Looper.getMainLooper()).idle();
        TextView mark = keyguard.get().findViewById(R.id.ad_mark);
        assertEquals(1, mark.getLineCount());
        assertTrue(mark.getRight() <= keyguard.get().findViewById(R.id.slave_adv_content).getWidth());
        // Glide shows the card's image from the server, cropped to the view (the placeholder is 160x90)
        ImageView image = keyguard.get().findViewById(R.id.adv_image);
        CoreTestSupport.await(() -> shownBitmap(image).getWidth() == image.getWidth());
        assertEquals(image.getWidth(), shownBitmap(image).getWidth());
        assertEquals(image.getHeight(), shownBitmap(image).getHeight());
        assertTrue(server.news.hits().contains("/news/img/ad.png?null"));
    }

    private static Bitmap shownBitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
