/*
 * Opens a feed item through its deep-link URI when an installed activity can handle it and marks
 * the item's open way as "1". Otherwise it falls back to the inherited custom tab or in-app
 * browser opening.
 */
package com.dalrira.news.feed.strategy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.Logger;

import java.util.List;

public class DeepLinkStrategy extends WebviewOpenStrategy {

    private DeepLinkStrategy() {
    }

    public static DeepLinkStrategy create2(){
        return  new DeepLinkStrategy();
    }

    @Override
    public void open(Context context, FeedData data, Bundle params) {
        String url = data.getDpUrl();

        // Any failure inside tryDeepLink returns false, so the parent's open handles the item
        // instead.
        boolean deeplink = tryDeepLink(context, params, url);
        if (!deeplink) {
            super.open(context, data, params);
        }else {
            data.setOpenWay("1");// deep link 已打开
        }
    }

    private boolean tryDeepLink(Context context, Bundle params, String url) {
        boolean success = false;
        if (!TextUtils.isEmpty(url)) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // Adding BROWSABLE and clearing component and selector means only activities whose
                // intent filters accept browsable links can be started, not a component named in
                // the URI.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                List<ResolveInfo> resolveInfoList = context.getPackageManager()
                        .queryIntentActivities(intent, 0);

                if (resolveInfoList != null && !resolveInfoList.isEmpty()) {
                    if (!(context instanceof Activity)) {
                        // Starting an activity from a non-Activity context requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    intent.putExtras(params);
                    context.startActivity(intent);
                    success = true;
                }
            } catch (Exception e) {
                Logger.warn("DeepLinkOrWebviewOpenStrategy", "deep link open error:%s", e);
            }
        }

        return success;
    }

}
