/*
 * Picks at most MAX_COUNT apps from originApps, keeping list order and skipping the queried
 * package and any package already installed; the result is a new list and the input is not
 * changed.
 */
package com.norrinix.activities.details.filter;

import android.content.Context;
import android.text.TextUtils;

import com.norrinix.aidl.AppDetails;
import com.norrinix.cache.downloader.ApkInstaller;

import java.util.ArrayList;
import java.util.List;

public class AppListFilter {

    /**
     * The loop stops as soon as the result holds this many apps, so later entries are never
     * checked for install state.
     */
    public static final int MAX_COUNT = 4;

    /**
     * 过滤推荐应用，最多四个。去除了已安装的应用和查询的应用本身
     */
    public static List<AppDetails> filterRecommendApps(Context context,
                                                       List<AppDetails> originApps,
                                                       String queryPackageName) {
        List<AppDetails> uninstallApps = new ArrayList<>(MAX_COUNT);
        for (AppDetails app : originApps) {
            String packageName = app.getPackageName();
            if (uninstallApps.size() >= MAX_COUNT) {
                break;
            }
            if (!TextUtils.equals(queryPackageName, packageName)) {
                if (!ApkInstaller.isInstalled(context, packageName)) {
                    uninstallApps.add(app);
                }
            }
        }

        return uninstallApps;
    }
}
