package com.dalrira.news.config;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The ConfigList that FeedFactory gets from ConfigManager, for one source with the given extras.
 */
public class FeedConfigs {
    public static ConfigList of(Context context, String source, Map<String, Object> extras) {
        Map<String, FactoryConfig> configs = new HashMap<>();
        configs.put(source, new FactoryConfig().setContext(context).setChannel("test").setExtra(extras));
        return new ConfigList().setConfigs(configs);
    }
}
