package com.dalrira.powermaster.toutiaonews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.dalrira.powermaster.CoreTestSupport;
import com.dalrira.powermaster.ads.AdData;
import com.dalrira.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The full-screen lock skin's news: fetched from the news server with its image, then its show reported. */
@RunWith(RobolectricTestRunner.class)
public class TouTiaoNewsTest {

    @Test
    public void fetchesTheNewsCardAndReportsItsShow() throws Exception {
        StubServer server = StubServer.shared();
        ShadowSystemProperties.override("debug.powermaster.news.url",
                server.baseUrl() + "/screen_lock/realtime_screen_lock");
        CoreTestSupport device = new CoreTestSupport();
        Settings.Secure.putString(device.app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a7c0de1");
        AtomicReference<AdData> card = new AtomicReference<>();
        TouTiaoNews news = new TouTiaoNews(device.app);

        news.fetchNews(new TouTiaoNews.NewsRequestCallBack() {
            @Override
            public void onSuccess(AdData data) {
                card.set(data);
            }

            @Override
            public void onFailure() {
            }
        });
        CoreTestSupport.await(() -> card.get() != null);

        assertEquals("toutiaonews", card.get().getSource());
        assertEquals("Stand-in lock-screen news", card.get().getToutiaoNews().title);
        assertNotNull(card.get().getImageDrawable());
        news.reportShow(card.get().getToutiaoNews().newsId, 1200);
        CoreTestSupport.await(() -> !server.toutiao.reports.isEmpty());
        Map<String, String> report = server.toutiao.reports.get(server.toutiao.reports.size() - 1);
        assertEquals("show", report.get("event"));
        assertEquals("1200", report.get("duration"));
        assertTrue(report.containsKey("time"));
    }
}
