package com.dalrira.news.feed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dalrira.news.callback.LoadCallback;
import com.dalrira.news.config.FeedConfigs;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.model.NewsItem;
import com.dalrira.powermaster.TestDevice;
import com.dalrira.stubs.server.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Requests feeds through FeedFactory, as FeedDataLoader does, with the sources pointed at the
 * stand-in server by the setting debug.qiku.news.url.
 */
class FeedRunner {
    final Context context = RuntimeEnvironment.getApplication();
    static StubServer server;
    final FeedFactory factory = new FeedFactory();
    List<FeedData> items;
    int code;
    /** The category asked for; null is the source's default. */
    String type;

    /** Requests that the server received before the last runner was made. */
    static int before;

    FeedRunner(String source, Map<String, Object> extras) {
        before = server.news.hits().size();
        factory.configure(FeedConfigs.of(context, source, extras));
    }

    FeedRunner(String source) throws IOException {
        this(source, extras());
    }

    static Map<String, Object> extras() throws IOException {
        server = TestDevice.useStubServer();
        return new HashMap<>();
    }

    /** One page of count items; operation 1 refreshes, 2 loads more. False when it failed. */
    boolean load(String source, int count, int operation, String... mids) throws InterruptedException {
        items = null;
        code = 0;
        final boolean[] done = {false};
        NewsItem request = new NewsItem(1, 1, source, type, Arrays.asList(mids), count, 0, operation, false, false);
        factory.requestFeeds(request, new LoadCallback<NewsItem>() {
            @Override
            public void onResponse(NewsItem response) {
                items = response.getFeedList();
                done[0] = true;
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                code = errorCode;
                done[0] = true;
            }
        });
        await(() -> done[0]);
        return items != null;
    }

    /** Idles the main looper until the condition holds; false if it still fails after a minute. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits until the stand-in server has received, since the last runner was made, a request that
     * contains each of the parts.
     */
    static boolean reported(String... parts) throws InterruptedException {
        return await(() -> {
            List<String> hits = server.news.hits();
            for (String hit : hits.subList(before, hits.size())) {
                boolean all = true;
                for (String part : parts) {
                    all &= hit.contains(part);
                }
                if (all) {
                    return true;
                }
            }
            return false;
        });
    }

    static List<String> titles(List<FeedData> items) {
        List<String> titles = new ArrayList<>();
        for (FeedData item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }
}
