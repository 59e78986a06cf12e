/*
 * Builds the query map for each news request from fixed identity values plus the current locale.
 */
package com.dalrira.news.feed.res.celltick;

import android.content.Context;
import android.text.TextUtils;

import com.dalrira.news.uid.UidKeeper;
import com.dalrira.news.utils.SystemProp;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class CelltickParams {
    /**
     * Holds publisherId, key and userId; refilling overwrites these keys in place, so onConfigure
     * can swap in new values.
     */
    private Map<String, String> baseParams = new HashMap<>();
    private Context context;

    CelltickParams(Context context) {
        this.context = context;
        this.fillBaseParams();
    }

    void fillBaseParams() {
        this.putParam(this.baseParams, "publisherId", CelltickConfig.publisherId);
        this.putParam(this.baseParams, "key", CelltickConfig.apiKey);
        this.putParam(this.baseParams, "userId", UidKeeper.getUid(this.context));
    }

    Map<String, String> buildQueryParams() {
        // A fresh copy per call keeps locale out of the shared base map.
        Map<String, String> params = new HashMap<>();
        params.putAll(this.baseParams);
        this.putParam(params, "locale", Locale.getDefault());
        // A non-empty system property overrides the default locale, whose text looks like en_US.
        String locale = SystemProp.get("debug.qiku.newssdk.locale", "");
        if (!TextUtils.isEmpty(locale)) {
            this.putParam(params, "locale", locale);
        }

        return params;
    }

    private void putParam(Map<String, String> params, String key, Object val) {
        // String.valueOf turns a null value into the text null.
        params.put(key, String.valueOf(val));
    }
}
