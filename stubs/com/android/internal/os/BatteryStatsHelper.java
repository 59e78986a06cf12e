/*
 * Stand-in (not part of the product) for the hidden platform class that android-all 35 lacks: the device's
 * battery statistics are not rebuilt. It gives no entries, unless the system property "stubs.battery" names a
 * local file of per-app figures, one line each: package name, mAh used, CPU time in ms, separated by commas
 * (see stubs/data/battery.csv; lines starting with # are comments); lines of packages that are not installed,
 * and lines whose figures do not parse, are skipped. Entries come most used first.
 */
package com.android.internal.os;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.UserHandle;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BatteryStatsHelper {
    private final Context context;
    private final List<BatterySipper> usageList = new ArrayList<>();

    public BatteryStatsHelper(Context context, boolean collectBatteryBroadcast) {
        this.context = context;
    }

    public void create(Bundle icicle) {
    }

    /** Deletes a statistics file the app keeps in its files folder. */
    public static void dropFile(Context context, String fname) {
        context.getFileStreamPath(fname).delete();
    }

    public void clearStats() {
        usageList.clear();
    }

    public void refreshStats(int statsType, List<UserHandle> profiles) {
        usageList.clear();
        String path = System.getProperty("stubs.battery");
        if (path == null) {
            return;
        }
        try {
            PackageManager pm = context.getPackageManager();
            for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
                String[] cols = line.split(",");
                if (cols.length < 3 || line.startsWith("#")) {
                    continue;
                }
                try {
                    int uid = pm.getApplicationInfo(cols[0].trim(), 0).uid;
                    usageList.add(new BatterySipper(uid, Double.parseDouble(cols[1].trim()),
                            Long.parseLong(cols[2].trim())));
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w("BatteryStatsHelper", "not installed: " + cols[0]);
                } catch (NumberFormatException e) {
                    Log.w("BatteryStatsHelper", "bad line: " + line);
                }
            }
        } catch (Exception e) {
            Log.e("BatteryStatsHelper", "cannot read " + path, e);
        }
        Collections.sort(usageList, new Comparator<BatterySipper>() {
            @Override
            public int compare(BatterySipper a, BatterySipper b) {
                return Double.compare(b.totalPowerMah, a.totalPowerMah);
            }
        });
    }

    public List<BatterySipper> getUsageList() {
        return usageList;
    }
}
