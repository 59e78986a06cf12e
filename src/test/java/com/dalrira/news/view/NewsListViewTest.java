package com.dalrira.news.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.R;
import com.dalrira.news.view.widget.HeaderFooterAdapter;
import com.dalrira.powermaster.TestDevice;
import com.dalrira.stubs.server.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The feed as the app shows it: NewsListView.loadNews with the default config assets, the sources
 * pointed at the stand-in server by the setting debug.qiku.news.url.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsListViewTest {
    private Activity activity;
    private NewsListView view;
    private StubServer server;
    /**
     * Holds the config center's answers until the first tabs are built: the host's onCreate is the
     * feed's first enter, a screen-on that applies a remote table already stored, so an early answer
     * would replace the default tabs before a test sees them.
     */
    private HttpServer configRelay;
    private final CountDownLatch firstTabs = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        server = TestDevice.useStubServer();
        configRelay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        configRelay.createContext("/", exchange -> {
            try {
                firstTabs.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + exchange.getRequestURI()).openConnection();
            try (InputStream in = c.getInputStream()) {
                byte[] body = in.readAllBytes();
                exchange.sendResponseHeaders(c.getResponseCode(), body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        configRelay.start();
        ShadowSystemProperties.override("debug.qiku.configcenter.url",
                "http://127.0.0.1:" + configRelay.getAddress().getPort());
        // the config-center client is a singleton that keeps its last sync time
        com.dalrira.news.configcenter.ConfigManager.release();
        // animations off: each frame of one moves Robolectric's clock, which runs the feed's 10 s
        // request limit out while the stand-in is still answering
        ValueAnimator.setDurationScale(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new NewsListView(activity);
        activity.setContentView(view);
    }

    @After
    public void tearDown() {
        view.release();
        firstTabs.countDown();
        configRelay.stop(0);
    }

    /**
     * Loads the feed and shows the "Hot" tab: its source (360) pages per token, and each test gets
     * its own token.
     */
    private void load() throws Exception {
        view.loadNews(new NewsRequest.Builder(activity).adSource(NewsRequest.SOURCE_REAPER).addAdMid("1020").build());
        final ViewPager pager = view.findViewById(R.id.viewPager);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter() != null;
            }
        });
        firstTabs.countDown();
        pager.setCurrentItem(1, false);
    }

    private void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !condition.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /** A view of the page shown. */
    private <T extends View> T find(int id) {
        ViewPager pager = view.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return page.findViewById(id);
            }
        }
        return null;
    }

    private RecyclerView list() {
        return find(R.id.recyclerView);
    }

    /** News rows of the shown page (view types 21..25). */
    private int newsRows() {
        RecyclerView list = list();
        int rows = 0;
        for (int i = 0; list != null && i < list.getAdapter().getItemCount(); i++) {
            int type = list.getAdapter().getItemViewType(i);
            rows += type > 20 && type < 30 ? 1 : 0;
        }
        return rows;
    }

    /** A finger drag at x 100 from one y to another, in eight moves. */
    private static void drag(View view, int fromY, int toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 8; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 8, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    private void awaitFeed() throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return newsRows() > 0;
            }
        });
    }

    @Test
    public void feedFillsFromTheStandIn() throws Exception {
        load();
        awaitFeed();

        ViewPager pager = view.findViewById(R.id.viewPager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("Hot", pager.getAdapter().getPageTitle(1));
        assertEquals(10, newsRows());
        TextView title = list().getChildAt(0).findViewById(R.id.txtText);
        assertEquals("Solar farm doubles output after panel upgrade", title.getText().toString());
    }

    @Test
    public void pullToRefreshPutsNewItemsFirstWithTheRefreshTip() throws Exception {
        load();
        awaitFeed();
        final HeaderFooterAdapter adapter = (HeaderFooterAdapter) list().getAdapter();
        final int before = adapter.getDataCount();

        drag(find(R.id.swipeLayout), 10, 450);

        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getDataCount() > before;
            }
        });
        // new rows, then the "you stopped here" row, then the rows shown before
        int marker = adapter.getDataCount() - before - 1;
        assertTrue(marker > 0);
        assertEquals(1, adapter.getItemViewType(marker));
        assertTrue(adapter.getItemViewType(marker - 1) > 10);
        assertTrue(adapter.getItemViewType(marker + 1) > 10);
    }

    @Test
    public void pullUpAtTheEndLoadsMore() throws Exception {
        load();
        awaitFeed();
        // load-more on scrolling off: only the pull-up at the end loads
        view.setSwipeRefreshEnable(1, false);
        RecyclerView list = list();
        final HeaderFooterAdapter adapter = (HeaderFooterAdapter) list.getAdapter();
        final int before = adapter.getDataCount();
        list.scrollToPosition(adapter.getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();

        drag(list, 450, 100);

        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getDataCount() > before;
            }
        });
    }

    @Test
    public void failedLoadShowsTheErrorViewAndRetryReloads() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        load();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View error = find(R.id.txtReason);
                return error != null && error.isShown();
            }
        });
        TextView reason = find(R.id.txtReason);
        assertEquals(activity.getString(R.string.tips_error_bad_net), reason.getText().toString());
        assertEquals(0, newsRows());

        shadowOf(cm).setActiveNetworkInfo(network);
        // the whole error view is the retry target
        ((View) reason.getParent().getParent()).performClick();
        awaitFeed();
        assertFalse(reason.isShown());
    }

    @Test
    public void tapOnAnItemOpensTheBrowser() throws Exception {
        load();
        awaitFeed();

        list().getChildAt(0).performClick();

        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(NewsBrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/news/article/1", started.getStringExtra("url"));
    }

    @Test
    public void remoteChannelConfigRebuildsTheTabs() throws Exception {
        load();
        awaitFeed();
        final ViewPager pager = view.findViewById(R.id.viewPager);
        assertEquals(5, pager.getAdapter().getCount());

        // stored when the config stand-in answers, applied at the next screen-on
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getSharedPreferences("com.dalrira.news.prefer.config_remote_channels", 0)
                        .contains("channels");
            }
        });
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter().getCount() == 2;
            }
        });
        assertEquals("Hot", pager.getAdapter().getPageTitle(1));
        // the remote channels keep the host's ad mids
        int recommend = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            NewsPageView page = (NewsPageView) pager.getChildAt(i);
            if ("recommend".equals(page.getChannelName())) {
                assertEquals(Arrays.asList("1020"), page.getConfig().getAdConfig().getMid());
                recommend++;
            }
        }
        assertEquals(1, recommend);
    }
}
