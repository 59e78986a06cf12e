/*
 * Turns a NewsRequest into a ConfigList that holds one FactoryConfig keyed by the request's ad
 * source. The config id falls back to the app version name when the request has no news user id.
 * For the "reaper" source, a supplier of the shared ReaperApi goes into the extras unless the
 * caller already set one.
 */
package com.dalrira.news.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.norrinix.loader.ReaperApi;
import com.dalrira.news.NewsRequest;
import com.dalrira.news.common.ObjectSupplier;
import com.dalrira.news.provider.ReaperProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * 配置工厂
 */

public class ConfigFactory {

    /**
     * ReaperApi 对象提供器
     */
    private static class ReaperApiSupplier implements ObjectSupplier {
        /**
         * The ReaperApi is looked up on each get() call, not when the supplier is created.
         */
        @Override
        public Object get() {
            return getReaperApi();
        }

        /**
         * 获取 ReaperApi 对象，实际调用 {@link ReaperProvider#getReaperApi()}
         *
         * @return ReaperProvider 内部维护的 ReaperApi
         */
        public ReaperApi getReaperApi() {
            return ReaperProvider.getInstance().getReaperApi();
        }
    }

    public static ConfigList buildConfig(NewsRequest request) {
        Context context = request.getAppContext();
        ConfigList configList = new ConfigList();
        FactoryConfig reaper = new FactoryConfig();
        String mid = request.getNewsMid();
        if (TextUtils.isEmpty(mid)) {
            //不存在新闻用户标识，改用应用版本名
            try {
                // Flags of 0 ask for no extra package data, since only versionName is read.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                mid = packageInfo.versionName;
            } catch (Exception e) {
                e.printStackTrace();
                // If the lookup fails, the config id is left null.
                mid = null;
            }
        }
        Map<String, Object> extras = request.getExtras();
        if (extras == null) {
            // A new map is used when the request has none, so the default supplier can still be
            // added.
            extras = new HashMap<>();
        }
        if ("reaper".equals(request.getAdSource()) && extras.get(NewsRequest.SUPPLIER_REAPER) == null) {
            // 若有已经存在的 supplier，不再添加默认的。
            extras.put(NewsRequest.SUPPLIER_REAPER, new ReaperApiSupplier());
        }
        reaper.setContext(context).setConfigId(mid).setBaseId(request.getAdSourceName())
                .setChannel(request.getChannelName()).setExtra(extras).setNewsMid(request.getNewsSourceId());

        Map<String, FactoryConfig> factorys = new HashMap<String, FactoryConfig>();
        // There is only one entry, keyed by the ad source string, which HashMap accepts even when
        // it is null.
        factorys.put(request.getAdSource(), reaper);

        configList.setConfigs(factorys);
        return configList;
    }

}
