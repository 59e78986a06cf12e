/*
 * Holds the named FactoryConfig entries that Gson reads and writes under the JSON key
 * "configList", keyed by a string name. setConfigs returns this so that calls can be chained.
 */
package com.dalrira.news.config;

import java.util.Map;

/**
 * 多配置集合
 */
public class ConfigList {
    private ConfigListener listener;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("configList")
    private Map<String, FactoryConfig> configs;

    public Map<String, FactoryConfig> getConfigs() {
        return configs;
    }

    public ConfigList setConfigs(Map<String, FactoryConfig> map) {
        this.configs = map;
        return this;
    }

    @Override
    public String toString() {
        return "FactoryConfigList{" +
                "mConfigList=" + configs +
                ", mListener=" + listener +
                '}';
    }

    public interface ConfigListener {
    }
}
