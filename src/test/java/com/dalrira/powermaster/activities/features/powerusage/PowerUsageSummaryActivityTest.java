package com.dalrira.powermaster.activities.features.powerusage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrira.powermaster.AsyncStickyShadow;
import com.dalrira.powermaster.CoreTestSupport;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.activities.SettingActivity;
import com.dalrira.powermaster.activities.SettingActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The power-usage row (shown with BATTERY_STATS) opens the ranking, each app with its share of
 * the battery use in the statistics (the stand-in's figures); an entry opens its detail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AsyncStickyShadow.class)
public class PowerUsageSummaryActivityTest {
    private static void install(String pkg, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(uid, pkg);
    }

    @Test
    public void rankingFromStatsOpensDetail() throws Exception {
        File figures = File.createTempFile("battery", ".csv");
        Files.write(figures.toPath(), "com.example.music,10,60000\ncom.example.game,30,900000\n".getBytes());
        System.setProperty("stubs.battery", figures.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BATTERY_STATS");
        install("com.example.music", "Music", 10100);
        install("com.example.game", "Game", 10101);

        SettingActivity home = SettingActivityTest.launch(60, false);
        View row = home.getFragmentAt(0).getView().findViewById(R.id.power_usage_item);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        PowerUsageSummaryActivity summary = Robolectric.buildActivity(PowerUsageSummaryActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView list = summary.findViewById(android.R.id.list);
        CoreTestSupport.await(() -> list.getAdapter() != null && list.getChildCount() >= 2);
        System.clearProperty("stubs.battery");
        assertEquals(2, list.getAdapter().getCount());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.app_label)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.usage_percent)).getText());
        }
        // 30 and 10 of the 40 mAh
        assertTrue(rows.toString(), rows.contains("Game 75.00%") && rows.contains("Music 25.00%"));

        int position = rows.indexOf("Game 75.00%");
        list.performItemClick(list.getChildAt(position), position, position);
        Intent intent = shadowOf(summary).getNextStartedActivity();
        assertEquals("com.example.game", intent.getStringExtra("pkg_name"));
        PowerUsageDetail detail = Robolectric.buildActivity(PowerUsageDetail.class, intent).setup().get();
        assertEquals("Game", ((TextView) detail.findViewById(R.id.app_label)).getText().toString());
        assertEquals("75.00%", ((TextView) detail.findViewById(R.id.power_usage_value)).getText().toString());
    }
}
