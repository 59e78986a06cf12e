package com.dalrira.news.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.provider.NewsProvider;
import com.dalrira.news.sdk.report.storage.ReportStorage;
import com.dalrira.powermaster.TestDevice;
import com.dalrira.stubs.server.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    @Test
    public void adShowReachesTheReportServer() throws Exception {
        StubServer server = TestDevice.useStubServer();
        Context context = RuntimeEnvironment.getApplication();
        int before = server.reports.received().size();

        // the feed's provider, as NewsListView makes it, starts the report SDK on a thread of its own
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new NewsProvider(new NewsRequest.Builder(context).adSource(NewsRequest.SOURCE_REAPER).build(), activity, null).init();
        for (long end = System.currentTimeMillis() + 60000; !ReportStorage.isInitialized() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }

        EventTracker.getInstance().reportAdShow("2", "reaper", null, "item-1", null);

        JSONObject event = null;
        for (long end = System.currentTimeMillis() + 60000; event == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            List<String> received = server.reports.received();
            for (String record : received.subList(before, received.size())) {
                JSONObject report = new JSONObject(record);
                JSONArray events = report.optJSONArray("event");
                for (int j = 0; events != null && j < events.length(); j++) {
                    if ("AdShow".equals(events.getJSONObject(j).getString("id"))) {
                        event = events.getJSONObject(j);
                        assertEquals("YOUR_APP_KEY", report.getJSONObject("header").getString("k"));
                    }
                }
            }
        }
        assertTrue("AdShow not received", event != null);
        assertEquals("5", event.getJSONObject("v").getString("AdSource"));
        assertEquals("item-1", event.getJSONObject("v").getString("AdId"));
        assertEquals(context.getPackageName(), event.getJSONObject("v").getString("App"));
    }
}
