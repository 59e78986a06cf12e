package com.dalrira.news.feed;

import static com.dalrira.news.feed.FeedRunner.reported;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.dalrira.news.common.ObjectSupplier;
import com.dalrira.news.feed.res.toutiaoad.helper.AdDownloadService;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.time.ntp.CryptoUtils;
import com.dalrira.news.time.ntp.NoviceGuard;
import com.dalrira.stubs.server.StubServer;
import com.norrinix.loader.ReaperApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdSourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ShadowSystemProperties.override("debug.qiku.ntp.server", "127.0.0.1:" + StubServer.shared().ntpPort());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the first use was four days ago: past the novice window once the NTP time is known
        String key = CryptoUtils.hashRepeatedly(context.getPackageName(), 2);
        context.getSharedPreferences("novice_config", Context.MODE_PRIVATE).edit().putString("lastTime",
                CryptoUtils.aesCrypt(String.valueOf(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L), key, 1)).commit();
        System.setProperty("stubs.ads", "stubs/data/ads.json");
    }

    @Test
    public void reaperAdsWaitForTheNoviceCheckThenComeFromTheAdSdk() throws Exception {
        Map<String, Object> extras = FeedRunner.extras();
        extras.put("reaper_supplier", (ObjectSupplier<ReaperApi>) ReaperApi::new);
        FeedRunner first = new FeedRunner("reaper", extras);
        assertFalse(first.load("reaper", 1, 1, "1038"));
        assertEquals(2, first.code);
        shadowOf(Looper.getMainLooper()).idle();

        FeedRunner runner = new FeedRunner("reaper", extras);
        assertTrue(runner.load("reaper", 1, 1, "1038"));
        FeedData ad = runner.items.get(0);
        assertTrue(ad.isTypeAd());
        assertEquals("Stand-in feed ad", ad.getTitle());
        assertEquals(3, ad.getImageList().size());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ad.open(activity, null);
        // the ad SDK opens the landing page, and nothing else opens
        assertEquals(StubServer.shared().baseUrl() + "/news/article/ad",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private FeedRunner toutiaoAds() throws Exception {
        NoviceGuard.checkGrownUp(context);
        shadowOf(Looper.getMainLooper()).idle();
        FeedRunner runner = new FeedRunner("dftoutiao_ad");
        // the union ads that the source asks for when it starts are in before the first page
        Field loaders = FeedFactory.class.getDeclaredField("factories");
        loaders.setAccessible(true);
        Object loader = ((Map<?, ?>) loaders.get(runner.factory)).get("dftoutiao_ad");
        Field cached = loader.getClass().getDeclaredField("cachedAds");
        cached.setAccessible(true);
        Collection<?> unionAds = (Collection<?>) cached.get(loader);
        assertTrue(FeedRunner.await(() -> !unionAds.isEmpty()));
        assertTrue(runner.load("dftoutiao_ad", 3, 1));
        return runner;
    }

    @Test
    public void toutiaoAdsFillUnionSlotsFromTheCacheAndReport() throws Exception {
        FeedRunner runner = toutiaoAds();
        assertEquals(3, runner.items.size());
        assertEquals("Stand-in union ad: weekend trips", runner.items.get(2).getTitle());
        for (int i = 0; i < 3; i++) {
            runner.items.get(i).show(context, null, i);
        }
        assertTrue(reported("ev=dsp_show"));
        assertTrue(reported("ev=union_show"));
        assertTrue(reported("/news/track?ev=union&"));
        runner.items.get(0).open(context, null);
        assertTrue(reported("ev=dsp_click"));
    }

    @Test
    public void toutiaoDownloadAdDownloadsThroughTheServiceAndReportsEachStage() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        FeedRunner runner = toutiaoAds();
        FeedData app = runner.items.get(1);
        app.open(context, null);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AdDownloadService.class.getName(), start.getComponent().getClassName());

        Robolectric.buildService(AdDownloadService.class, start).create().startCommand(0, 1);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertTrue(FeedRunner.await(() -> shadowOf(manager).getRequest(0) != null));
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(FeedRunner.server.baseUrl() + "/news/app.apk", shadowOf(request).getUri().toString());
        assertTrue(reported("ev=dsp_download", "status=1"));

        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        assertTrue(reported("ev=dsp_download", "status=2"));
        assertTrue(reported("ev=dsp_download", "status=3"));
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.standin")));
        assertTrue(reported("ev=dsp_download", "status=4"));
    }
}
