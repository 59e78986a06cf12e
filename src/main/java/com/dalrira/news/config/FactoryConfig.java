/*
 * Holds one set of factory settings. Its public getters do not return their field directly: each
 * one calls Node.resolveWith with a static accessor and a default value. An accessor pairs a map
 * function, which reads one field from a FactoryConfig, with a matches test that decides whether
 * that value counts as present. Int flags use -1 as their unset marker and read as true only when
 * they resolve to 1. getExtra2 does a keyed lookup in the extra map, and for a missing URL it can
 * substitute a debug server taken from a system property.
 */
package com.dalrira.news.config;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dalrira.news.common.OnHandleListener;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.MapUtils;
import com.dalrira.news.utils.SystemProp;

import java.util.List;
import java.util.Map;

/**
 * 工厂配置.
 */
public class FactoryConfig extends Node<FactoryConfig> {
    /**
     * A Context counts as present only when it is non-null, and getContext falls back to null.
     */
    private static Node.Resolver<FactoryConfig, Context> contextAccessor = new Node.Resolver<FactoryConfig, Context>() {
        @Override
        public Context map(@NonNull FactoryConfig factoryConfig) {
            return factoryConfig.context;
        }

        @Override
        public boolean matches(Context candidate) {
            return candidate != null;
        }
    };
    private static Node.Resolver<FactoryConfig, String> configIdAccessor = new Node.Resolver<FactoryConfig, String>() {
        @Override
        public String map(@NonNull FactoryConfig factoryConfig) {
            return factoryConfig.configId;
        }

        @Override
        public boolean matches(String candidate) {
            return !TextUtils.isEmpty(candidate);
        }
    };

    private static Node.Resolver<FactoryConfig, String> baseIdAccessor = new Node.Resolver<FactoryConfig, String>() {
        @Override
        public String map(@NonNull FactoryConfig factoryConfig) {
            return factoryConfig.baseId;
        }

        @Override
        public boolean matches(String candidate) {
            return !TextUtils.isEmpty(candidate);
        }
    };

    /**
     * The three int flags share this rule: -1, the field default, means unset, and 0 or any larger
     * value counts as set. For example, contentAd 0 is a set value, yet isContentAd still returns
     * false, because only 1 maps to true.
     */
    private static Node.Resolver<FactoryConfig, Integer> contentAdAccessor = new Node.Resolver<FactoryConfig, Integer>() {
        @Override
        public Integer map(@NonNull FactoryConfig factoryConfig) {
            return factoryConfig.contentAd;
        }

        @Override
        public boolean matches(Integer candidate) {
            return candidate > -1;
        }
    };

    private static Node.Resolver<FactoryConfig, Integer> noviceAccessor = new Node.Resolver<FactoryConfig, Integer>() {
        @Override
        public Integer map(@NonNull FactoryConfig factoryConfig) {
            return factoryConfig.novice;
        }

        @Override
        public boolean matches(Integer candidate) {
            return candidate > -1;
        }
    };

    private static Node.Resolver<FactoryConfig, Integer> webAdAccessor = new Node.Resolver<FactoryConfig, Integer>() {
        @Override
        public Integer map(@NonNull FactoryConfig factoryConfig) {
            return factoryConfig.webAd;
        }

        @Override
        public boolean matches(Integer candidate) {
            return candidate > -1;
        }
    };

    /**
     * Here, and for newsMid and channel, only null means unset, so an empty list or an empty
     * string is a set value.
     */
    private static Node.Resolver<FactoryConfig, List<String>> midsAccessor = new Node.Resolver<FactoryConfig, List<String>>() {
        @Override
        public List<String> map(@NonNull FactoryConfig factoryConfig) {
            return factoryConfig.mids;
        }

        @Override
        public boolean matches(List<String> candidate) {
            return candidate != null;
        }
    };

    private static Node.Resolver<FactoryConfig, String> newsMidAccessor = new Node.Resolver<FactoryConfig, String>() {
        @Override
        public String map(@NonNull FactoryConfig factoryConfig) {
            return factoryConfig.newsMid;
        }

        @Override
        public boolean matches(String candidate) {
            return candidate != null;
        }
    };

    private static Node.Resolver<FactoryConfig, String> channelAccessor = new Node.Resolver<FactoryConfig, String>() {
        @Override
        public String map(@NonNull FactoryConfig factoryConfig) {
            return factoryConfig.channel;
        }

        @Override
        public boolean matches(String candidate) {
            return candidate != null;
        }
    };

    private static Node.Resolver<FactoryConfig, OnHandleListener> listenerAccessor = new Node.Resolver<FactoryConfig, OnHandleListener>() {
        @Override
        public OnHandleListener map(@NonNull FactoryConfig factoryConfig) {
            return factoryConfig.handleListener;
        }

        @Override
        public boolean matches(OnHandleListener candidate) {
            return candidate != null;
        }
    };

    /**
     * This is a keyed accessor: map exposes the whole extra map, while fetch reads a single key
     * through MapUtils. An entry counts as present only when its value is non-null.
     */
    private static Node.KeyedFetcher<FactoryConfig, String, Object> extraAccessor = new Node.KeyedFetcher<FactoryConfig, String, Object>() {
        @Override
        public Map<String, Object> map(@NonNull FactoryConfig factoryConfig) {
            return factoryConfig.extra;
        }

        @Override
        Object fetch(FactoryConfig factoryConfig, String s) {
            return MapUtils.getValue(factoryConfig.extra, s);
        }

        @Override
        public boolean matches(Object o) {
            return o != null;
        }
    };

    /**
     * The fields below without Expose get their values through the setters rather than from the
     * serialized JSON names.
     */
    private Context context;
    /**
     * -1 means not configured, 1 turns the feature on, and any other value reads as off.
     */
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("contentAd")
    private int contentAd = -1;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("novice")
    private int novice = -1;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("webAd")
    private int webAd = -1;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("mids")
    private List<String> mids;
    private String newsMid;
    private String channel;
    private OnHandleListener handleListener;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("extra")
    private Map<String, Object> extra;
    private String configId;
    private String baseId;

    public Context getContext() {
        // Resolves with a null default, so callers must handle a null Context.
        return resolveWith(this, contextAccessor, null);
    }

    public FactoryConfig setContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * configId and baseId are written only through these package-private setters. None of the
     * getters in this class read them.
     */
    FactoryConfig setConfigId(String configId) {
        this.configId = configId;
        return this;
    }

    FactoryConfig setBaseId(String baseId) {
        this.baseId = baseId;
        return this;
    }

    public boolean isContentAd() {
        // The default is -1, so when nothing supplies a set value the flag reads false.
        return resolveWith(this, contentAdAccessor, -1) == 1;
    }

    public boolean isNovice() {
        return resolveWith(this, noviceAccessor, -1) == 1;
    }

    public boolean isWebAd() {
        return resolveWith(this, webAdAccessor, -1) == 1;
    }

    public List<String> getMids() {
        // The result can be null when no list is set, so callers must check it.
        return resolveWith(this, midsAccessor, null);
    }

    public String getNewsMid() {
        return resolveWith(this, newsMidAccessor, null);
    }

    FactoryConfig setNewsMid(String newsMid) {
        this.newsMid = newsMid;
        return this;
    }

    public String getChannel() {
        return resolveWith(this, channelAccessor, null);
    }

    FactoryConfig setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public OnHandleListener getHandleListener() {
        return resolveWith(this, listenerAccessor, null);
    }

    FactoryConfig setHandleListener(OnHandleListener listener) {
        this.handleListener = listener;
        return this;
    }

    public Object getExtra2(String key, Object defValue) {
        // Resolves the key with a null default, so an absent entry, or one stored as null, leaves
        // result null and lets the steps below choose the value.
        Object result = resolveWithKey(this, extraAccessor, key, null);
        // A URL that no config names goes, on the default's path, to the server that the setting
        // debug.qiku.news.url names; unset, the default stays.
        String server = SystemProp.get("debug.qiku.news.url", "");
        // The rewrite happens only when nothing was found, the property is non-empty, and the
        // whole default matches an http or https URL. For example, a default with scheme https,
        // host H and path /api/list gives the property value followed by /api/list, since
        // replaceFirst strips the scheme and host.
        if (result == null && !server.isEmpty() && defValue instanceof String
                && ((String) defValue).matches("https?://.*")) {
            result = server + ((String) defValue).replaceFirst("https?://[^/]*", "");
        }
        // A value that was found always wins, even if its type differs from defValue. Otherwise
        // the default is returned, and that default may itself be null.
        if (result == null) {
            result = defValue;
        }
        Logger.debug("FactoryConfig", "getExtra(). key: %s, value: %s", key, result);

        return result;
    }

    FactoryConfig setExtra(Map<String, Object> extra) {
        this.extra = extra;
        return this;
    }

    @Override
    public String toString() {
        // Built from the resolving getters, so it shows effective values rather than raw fields.
        // webAd and extra are left out of the text.
        return "FactoryConfig{" +
                "configId='" + getId() + '\'' +
                ", baseIdList=" + getBaseIds() +
                ", contentAd='" + isContentAd() +
                '\'' +
                ", novice='" + isNovice() +
                '\'' +
                ", mids=" + getMids() +
                ", mNewsMid=" + getNewsMid() +
                ", mChannel=" + getChannel() +
                ", mHandleListener=" + getHandleListener() +
                '}';
    }
}
