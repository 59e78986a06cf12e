/*
 * Opens a feed item's URL in a Chrome Custom Tab or, failing that, in NewsBrowserActivity, and
 * records open way "0" on the item. The Chrome package is looked up on first use and cached in
 * chromePackage. The custom tab path is tried only when it is enabled, params flags neither kind
 * of ad and a supporting browser was found.
 */
package com.dalrira.news.feed.strategy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.BundleCompat;

import com.dalrira.news.R;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.ResourceUtils;
import com.dalrira.news.utils.helper.DrawableHelper;
import com.dalrira.news.view.NewsBrowserActivity;

public class WebviewOpenStrategy implements FeedStrategy2 {

    private boolean customTabsEnabled = true;
    private String chromePackage;

    public static WebviewOpenStrategy create() {
        return new WebviewOpenStrategy();
    }

    private String findChromePackage(Context context) {
        PackageManager pm = context.getPackageManager();
        // A package counts as usable only if it exposes the Custom Tabs service action.
        Intent serviceIntent = new Intent("android.support.customtabs.action.CustomTabsService");

        final String[] CHROME_PACKAGES = new String[]{
                "com.android.chrome", "com.chrome.beta", "com.chrome.dev"
        };

        // Stable, beta and dev builds are checked in that order and the first match wins; null
        // means no custom tab support.
        for (String packageName : CHROME_PACKAGES) {
            // Check if it has a CustomTabsService.
            serviceIntent.setPackage(packageName);
            if (pm.resolveService(serviceIntent, 0) != null) {
                return packageName;
            }
        }
        return null;
    }

    @Override
    public void open(Context context, FeedData data,Bundle params) {
        String url = data.getUrl();
        // Cached after the first successful lookup; a null result is looked up again on the next
        // call.
        if (chromePackage == null) {
            chromePackage = findChromePackage(context);
        }
        logDebug("startActivity mChromePkg=%s", chromePackage);

        boolean openFail = true;
        // params must be non-null; missing keys default to allowing custom tabs and to the item
        // not being an ad.
        boolean customTabOpen = params.getBoolean("custom_tab", true);
        boolean contentAd = params.getBoolean("contentAd", false);
        boolean webAd = params.getBoolean("webAd", false);

        if (customTabsEnabled && !contentAd && !webAd && customTabOpen && chromePackage != null) {
            Intent customTabsIntent = new Intent(Intent.ACTION_VIEW);

            Bundle enterAnimBundle = ActivityOptionsCompat.makeCustomAnimation(context,
                    R.anim.slide_in_right, R.anim.slide_out_left).toBundle();
            Bundle exitAnimBundle = ActivityOptionsCompat.makeCustomAnimation(context,
                    R.anim.slide_in_left, R.anim.slide_out_right).toBundle();
            int customTabsColor = ResourceUtils.getColor(context, R.color.qk_news_sdk_title_color);
            Bundle bundle = new Bundle();
            // The Custom Tabs protocol recognizes the intent by the presence of the session extra,
            // so it is added even with a null binder.
            BundleCompat.putBinder(bundle, "android.support.customtabs.extra.SESSION", null);
            customTabsIntent.putExtras(bundle);
            customTabsIntent.putExtra("android.support.customtabs.extra.EXIT_ANIMATION_BUNDLE", exitAnimBundle);
            customTabsIntent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", customTabsColor);
            // Title visibility 1 shows the page title in the toolbar.
            customTabsIntent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
            customTabsIntent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
            // Pinning the package makes the intent open in the detected browser rather than in any
            // ACTION_VIEW handler.
            customTabsIntent.setPackage(chromePackage);

            if (!(context instanceof Activity)) {
                customTabsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                // Parsing and launching sit inside the try, so any failure leaves openFail true
                // and falls through to the in-app browser.
                customTabsIntent.setData(Uri.parse(url));
                DrawableHelper.startActivity(context, customTabsIntent, enterAnimBundle);
                openFail = false;
            } catch (Exception e) {
                logDebug("customTabsIntent launchUrl error :%s", e.getLocalizedMessage());
            }
        }
        if (openFail) {
            Bundle animBundle = ActivityOptionsCompat.makeCustomAnimation(context,
                    R.anim.slide_in_right, R.anim.slide_out_left).toBundle();
            NewsBrowserActivity.start(context, params, animBundle);
        }
        // Set on every path, including the in-app browser fallback.
        data.setOpenWay("0");

    }

    private static void logDebug(String message, Object... args) {
        Logger.debug("WebviewOpenStrategy", message, args);
    }
}
