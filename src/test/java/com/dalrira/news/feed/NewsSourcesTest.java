package com.dalrira.news.feed;

import static com.dalrira.news.feed.FeedRunner.reported;
import static com.dalrira.news.feed.FeedRunner.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrira.news.config.FeedConfigs;
import com.dalrira.news.model.FeedData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NewsSourcesTest {
    private static final String FIRST = "Solar farm doubles output after panel upgrade";
    private static final String SIXTH = "Rainy week ahead, forecasters say";

    @Test
    public void qihooLoadsWithATokenAndReportsClicks() throws Exception {
        FeedRunner runner = new FeedRunner("360");
        assertTrue(runner.load("360", 5, 1));
        assertEquals(FIRST, runner.items.get(0).getTitle());
        assertEquals(5, runner.items.size());
        assertTrue(runner.items.get(0).getImageList().get(0).getSrc().endsWith("/news/img/2.png"));
        runner.items.get(0).open(runner.context, null);
        assertTrue(reported("/srv/c/?"));
        assertTrue(reported("func=click"));
    }

    @Test
    public void aDestroyedFactoryFailsRequestsAndServesAgainOnceConfigured() throws Exception {
        FeedRunner runner = new FeedRunner("360");
        runner.factory.destroy();
        assertFalse(runner.load("360", 5, 1));
        assertEquals(1, runner.code);
        runner.factory.configure(FeedConfigs.of(runner.context, "360", FeedRunner.extras()));
        assertTrue(runner.load("360", 5, 1));
    }

    @Test
    public void pangolinLoadsNewsAndAdsAndReportsAdShows() throws Exception {
        FeedRunner runner = new FeedRunner("pangolin");
        assertTrue(runner.load("pangolin", 7, 1));
        FeedData ad = runner.items.get(6);
        assertTrue(ad.isTypeAd());
        assertTrue(runner.items.get(0).isTypeNews());
        ad.show(runner.context, null, 6);
        assertTrue(reported("ev=pangolin_show"));
        // loading more asks for items older than the oldest seen
        assertTrue(runner.load("pangolin", 6, 2));
        assertTrue(reported("/data/stream/v3/", "max_behot_time="));
        assertFalse(titles(runner.items).contains(FIRST));
    }

    @Test
    public void mobitechReportsVisibleOnlyOnTheFirstShow() throws Exception {
        FeedRunner runner = new FeedRunner("mobitech");
        assertTrue(runner.load("mobitech", 3, 1));
        FeedData item = runner.items.get(0);
        assertTrue(item.getUrl().contains("/news/article/"));
        item.show(runner.context, null, 0);
        item.show(runner.context, null, 0);
        assertTrue(reported("ev=mobitech_visible"));
        Thread.sleep(300);
        int visible = 0;
        List<String> hits = FeedRunner.server.news.hits();
        for (String hit : hits.subList(FeedRunner.before, hits.size())) {
            visible += hit.contains("ev=mobitech_visible") ? 1 : 0;
        }
        assertEquals(1, visible);
    }

    @Test
    public void toutiaoDecodesItsKeyAndPages() throws Exception {
        FeedRunner runner = new FeedRunner("dftoutiao2");
        // page numbers are kept per category for the whole process
        runner.type = "paging";
        assertTrue(runner.load("dftoutiao2", 5, 2));
        assertEquals(FIRST, runner.items.get(0).getTitle());
        assertTrue(reported("/newskey/code"));
        assertTrue(runner.load("dftoutiao2", 5, 2));
        assertEquals(SIXTH, runner.items.get(0).getTitle());
        // a key the server no longer knows gets an empty page: the key is fetched again at once
        FeedRunner.server.news.expireTokens();
        assertTrue(runner.load("dftoutiao2", 5, 2));
        assertEquals(5, runner.items.size());
        // a refresh sends the session's keys (the end and the top of the items loaded) and a negative page
        assertTrue(runner.load("dftoutiao2", 5, 1));
        assertTrue(reported("startkey=15&", "newkey=0&", "pgnum=-1"));
    }

    @Test
    public void celltickPagesByOffsetAndStartsOverAfterAnEmptyPage() throws Exception {
        FeedRunner runner = new FeedRunner("celltick");
        assertTrue(runner.load("celltick", 5, 1));
        assertTrue(runner.load("celltick", 5, 2));
        assertEquals(SIXTH, runner.items.get(0).getTitle());
        // the last 20 items, then an empty page that resets the offset
        assertTrue(runner.load("celltick", 20, 2));
        assertEquals(20, runner.items.size());
        assertTrue(runner.load("celltick", 5, 2));
        assertEquals(FIRST, runner.items.get(0).getTitle());
    }

    @Test
    public void expiredTokensFailOneRequestAndAreRenewed() throws Exception {
        for (String source : Arrays.asList("360", "pangolin")) {
            FeedRunner runner = new FeedRunner(source);
            // 7 takes all that a pangolin page holds, so that no item stays queued
            assertTrue(runner.load(source, 7, 1));
            FeedRunner.server.news.expireTokens();
            assertFalse(source, runner.load(source, 3, 2));
            assertTrue(source, runner.load(source, 3, 2));
        }
    }

    @Test
    public void failedFirstPageFallsBackToTheCache() throws Exception {
        assertTrue(new FeedRunner("360").load("360", 4, 1));
        Map<String, Object> extras = FeedRunner.extras();
        try (ServerSocket closed = new ServerSocket(0)) {
            extras.put("BASE_URL", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        FeedRunner offline = new FeedRunner("360", extras);
        assertTrue(offline.load("360", 4, 1));
        assertTrue(offline.items.get(0).isFromCache());
        assertEquals(FIRST, offline.items.get(0).getTitle());
        // later pages have no cache to fall back to: the network failure is reported
        assertFalse(offline.load("360", 4, 2));
        assertEquals(31, offline.code);
    }
}
