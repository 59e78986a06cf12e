/*
 * Holds one news channel's settings as read from JSON by Gson, and grades how much two channels
 * differ. Numeric settings start at -1, a value that their static Resolver rejects, and each
 * getter resolves the setting through resolveWith with a fixed default; the news, ad and op
 * entries resolve the same way. linkChildren attaches each child channel's news, ad and op entries
 * under this channel's matching entries. containsAllSources checks every source the channel names
 * against a given set. ChannelComparator uses the nested entry comparators and the FlagHelper bits
 * to return NONE, ONE, TWO or both bits at once.
 */
package com.dalrira.news.config;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dalrira.news.utils.CollectionUtils;
import com.dalrira.news.utils.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ChannelConfig extends Node<ChannelConfig> {

    @Expose
    @SerializedName("displayName")
    private String displayName;

    @Expose
    @SerializedName("channelName")
    private String channelName;

    @Expose
    @SerializedName("newsConfigs")
    private List<NewsConfig> newsConfigs;

    @Expose
    @SerializedName("adConfig")
    @Nullable
    private AdConfig adConfig;

    @Expose
    @SerializedName("opConfig")
    @Nullable
    private OpConfig opConfig;

    /**
     * The -1 sentinel marks the store size as unset.
     */
    @Expose
    @SerializedName("storeSize")
    private int storeSize = -1;
    /**
     * map reads the raw field of whatever config resolveWith hands it, and matches decides whether
     * that value counts as set. Being static, one instance serves every ChannelConfig. Here both 0
     * and -1 fail, so only 1 or more counts; getStoreSize passes 200 as the default.
     */
    private static Resolver<ChannelConfig, Integer> storeSizeValidator = new Resolver<ChannelConfig, Integer>() {
        @Override
        public Integer map(@NonNull ChannelConfig baseConfig) {
            return baseConfig.storeSize;
        }

        @Override
        public boolean matches(Integer storeSize) {
            return storeSize >= 1;
        }
    };

    @Expose
    @SerializedName("refreshInterval")
    private int refreshInterval = -1;
    /**
     * Only the -1 sentinel fails here, so an interval of 0 counts as set; getRefreshInterval
     * passes 5400 as the default.
     */
    private static Resolver<ChannelConfig, Integer> refreshIntervalValidator = new Resolver<ChannelConfig, Integer>() {
        @Override
        public Integer map(@NonNull ChannelConfig baseConfig) {
            return baseConfig.refreshInterval;
        }

        @Override
        public boolean matches(Integer refreshInterval) {
            return refreshInterval > -1;
        }
    };

    @Expose
    @SerializedName("requestLimit")
    private long requestLimit = -1;
    /**
     * Limits below 1000 count as unset, so a configured 500 resolves as if it were absent; the
     * default is 10000.
     */
    private static Resolver<ChannelConfig, Long> requestLimitValidator = new Resolver<ChannelConfig, Long>() {
        @Override
        public Long map(@NonNull ChannelConfig baseConfig) {
            return baseConfig.requestLimit;
        }

        @Override
        public boolean matches(Long requestLimit) {
            return requestLimit >= 1000L;
        }
    };

    @Expose
    @SerializedName("pageSize")
    private int pageSize = -1;
    /**
     * A page size of 0 counts as set; the default is 10.
     */
    private static Resolver<ChannelConfig, Integer> pageSizeValidator = new Resolver<ChannelConfig, Integer>() {
        @Override
        public Integer map(@NonNull ChannelConfig baseConfig) {
            return baseConfig.pageSize;
        }

        @Override
        public boolean matches(Integer pageSize) {
            return pageSize > -1;
        }
    };

    /**
     * Read as a switch: isCueEnabled is true only when the resolved value is exactly 1, so 0 and 2
     * both mean off; the default is 0.
     */
    @Expose
    @Nullable
    @SerializedName("cue")
    private int cue = -1;
    private static Resolver<ChannelConfig, Integer> cueValidator = new Resolver<ChannelConfig, Integer>() {
        @Override
        public Integer map(@NonNull ChannelConfig baseConfig) {
            return baseConfig.cue;
        }

        @Override
        public boolean matches(Integer cue) {
            return cue > -1;
        }
    };

    /**
     * Counted in hours, as getCueIntervalMillis shows; the default is 24.
     */
    @Expose
    @Nullable
    @SerializedName("cueInterval")
    private int cueInterval = -1;
    private static Resolver<ChannelConfig, Integer> cueIntervalValidator = new Resolver<ChannelConfig, Integer>() {
        @Override
        public Integer map(@NonNull ChannelConfig baseConfig) {
            return baseConfig.cueInterval;
        }

        @Override
        public boolean matches(Integer cueInterval) {
            return cueInterval > -1;
        }
    };

    /**
     * check if every source used by this channel (news, ad and op) is contained in the basis.
     * returns false if the channel has no name.
     */
    boolean containsAllSources(Collection<String> basis) {
        // A channel without a name fails at once, before any source is checked.
        if (TextUtils.isEmpty(getChannelName())) {
            return false;
        }

        // A null or empty news list adds no requirement, so a named channel with no news, ad or op
        // entries returns true for any basis.
        List<NewsConfig> newsConfigs = getNewsConfigs();
        if (CollectionUtils.isNotEmpty(newsConfigs)) {
            for (NewsConfig newsConfig : newsConfigs) {
                // NewsConfig.getSource reads only the entry's own field, so an entry that lacks a
                // source tests basis for null.
                if (!basis.contains(newsConfig.getSource())) {
                    return false;
                }
            }
        }

        AdConfig adConfig = getAdConfig();
        // The ad and op entries are optional, and an absent one passes.
        if (adConfig != null && !basis.contains(adConfig.getSource())) {
            return false;
        }

        OpConfig opConfig = getOpConfig();
        if (opConfig != null && !basis.contains(opConfig.getSource())) {
            return false;
        }

        return true;
    }

    /**
     * Calls super.linkChildren first, then reads this.children and pairs the entries of each child
     * channel with this channel's own entries.
     */
    @Override
    void linkChildren(Collection<ChannelConfig>... mediators) {
        super.linkChildren(mediators);
        if (Logger.logEnabled)
            Logger.debug("ChannelConfig", "channel: %s, ChannelConfig. baseConfig: %s",
                    getChannelName(), children);

        // When there are no children, nothing is linked.
        if (CollectionUtils.isNotEmpty(this.children)) {
            List<NewsConfig> scs = getNewsConfigs();
            if (CollectionUtils.isNotEmpty(scs)) {
                // News entries pair by source. Each child news entry whose own source equals this
                // entry's source is added as its child, and child entries with an empty source are
                // skipped. For example, if this channel has [A, B] and a child has [A, C], only
                // the child's A is attached, under A.
                for (NewsConfig sc : scs) {
                    Iterator<ChannelConfig> iterator = this.children.iterator();
                    while (iterator.hasNext()) {
                        ChannelConfig baseConfig = iterator.next();
                        // Reads the child's raw field, not its resolved getter, so only entries
                        // the child itself declares are linked.
                        if (baseConfig.newsConfigs != null) {
                            for (NewsConfig scChild : baseConfig.newsConfigs) {
                                if (!TextUtils.isEmpty(scChild.getSource())) {
                                    if (TextUtils.equals(scChild.source, sc.source)) {
                                        sc.addChild(scChild);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            AdConfig adConfig = getAdConfig();
            // Ad entries pair with no source check: every child's own ad entry becomes a child of
            // this channel's resolved ad entry. Op entries below follow the same rule.
            if (adConfig != null) {
                Iterator<ChannelConfig> iterator = this.children.iterator();
                while (iterator.hasNext()) {
                    ChannelConfig baseConfig = iterator.next();
                    if (baseConfig.adConfig != null) {
                        adConfig.addChild(baseConfig.adConfig);
                    }
                }
            }

            OpConfig opConfig = getOpConfig();
            if (opConfig != null) {
                Iterator<ChannelConfig> iterator = this.children.iterator();
                while (iterator.hasNext()) {
                    ChannelConfig baseConfig = iterator.next();
                    if (baseConfig.opConfig != null) {
                        opConfig.addChild(baseConfig.opConfig);
                    }
                }
            }
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public int getStoreSize() {
        return resolveWith(this, storeSizeValidator, 200);
    }

    public void setStoreSize(int storeSize) {
        this.storeSize = storeSize;
    }

    public int getRefreshInterval() {
        return resolveWith(this, refreshIntervalValidator, 5400);
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public long getRequestLimit() {
        return resolveWith(this, requestLimitValidator, 10000L);
    }

    public int getPageSize() {
        return resolveWith(this, pageSizeValidator, 10);
    }

    public boolean isCueEnabled() {
        return resolveWith(this, cueValidator, 0) == 1;
    }

    private int getCueInterval() {
        return resolveWith(this, cueIntervalValidator, 24);
    }

    /**
     * The int hours widen to long at the first multiplication by 1000L. So 24 hours gives 24 ×
     * 1000 × 60 × 60 = 86,400,000 ms without int overflow.
     */
    public long getCueIntervalMillis() {
        return getCueInterval() * 1000L * 60 * 60;
    }

    /**
     * Returns null rather than an empty list when there are no news entries. Otherwise it returns
     * one id per entry in list order, including null for an entry with no source.
     */
    @Nullable
    public List<String> getNewsSourceIds() {
        List<NewsConfig> newsConfigs = getNewsConfigs();
        if (CollectionUtils.isEmpty(newsConfigs)) {
            return null;
        }

        List<String> sources = new ArrayList<>();
        for (NewsConfig newsConfig : newsConfigs) {
            sources.add(newsConfig.getSource());
        }
        return sources;
    }

    public List<NewsConfig> getNewsConfigs() {
        return resolveWith(this, newsConfigsValidator, null);
    }

    void setNewsConfigs(List<NewsConfig> newsConfigs) {
        this.newsConfigs = newsConfigs;
    }

    /**
     * An empty list counts as set; only null is treated as unset, which leaves getNewsConfigs with
     * its null default.
     */
    private static Resolver<ChannelConfig, List<NewsConfig>> newsConfigsValidator = new Resolver<ChannelConfig, List<NewsConfig>>() {
        @Override
        public List<NewsConfig> map(@NonNull ChannelConfig baseConfig) {
            return baseConfig.newsConfigs;
        }

        @Override
        public boolean matches(List<NewsConfig> newsConfigs) {
            return newsConfigs != null;
        }
    };

    public AdConfig getAdConfig() {
        return resolveWith(this, adConfigValidator, null);
    }

    void setAdConfig(@Nullable AdConfig adConfig) {
        this.adConfig = adConfig;
    }

    private static Resolver<ChannelConfig, AdConfig> adConfigValidator = new Resolver<ChannelConfig, AdConfig>() {
        @Override
        public AdConfig map(@NonNull ChannelConfig baseConfig) {
            return baseConfig.adConfig;
        }

        @Override
        public boolean matches(AdConfig adConfig) {
            return adConfig != null;
        }
    };

    public OpConfig getOpConfig() {
        return resolveWith(this, opConfigValidator, null);
    }

    private static Resolver<ChannelConfig, OpConfig> opConfigValidator = new Resolver<ChannelConfig, OpConfig>() {
        @Override
        public OpConfig map(@NonNull ChannelConfig baseConfig) {
            return baseConfig.opConfig;
        }

        @Override
        public boolean matches(OpConfig opConfig) {
            return opConfig != null;
        }
    };

    /**
     * Built from the getters, so it shows resolved values and defaults rather than raw -1 fields.
     */
    @Override
    public String toString() {
        return "ChannelConfig{" +
                "configId='" + getId() + '\'' +
                ", baseIdList=" + getBaseIds() +
                ", displayName='" + getDisplayName() + '\'' +
                ", channelName='" + getChannelName() + '\'' +
                ", storeSize=" + getStoreSize() +
                ", refreshInterval=" + getRefreshInterval() +
                ", requestLimit=" + getRequestLimit() +
                ", pageSize=" + getPageSize() +
                ", cue=" + isCueEnabled() +
                ", cueInterval=" + getCueInterval() +
                ", newsConfigs=" + getNewsConfigs() +
                ", adConfig=" + getAdConfig() +
                ", opConfig=" + getOpConfig() +
                '}';
    }

    /**
     * Base class for entries tied to a source and a type. Unlike the static Resolvers above, its
     * FallbackMappers are per-instance fields constructed with this, and its getters go through
     * resolveValue.
     */
    private static abstract class SourceTypeConfig<T extends SourceTypeConfig> extends Node<T> {
        @Expose
        @SerializedName("source")
        String source;

        public String getSource() {
            return resolveValue(sourceValidator, null);
        }

        public void setSource(String source) {
            this.source = source;
        }

        /**
         * matches rejects only null, so an empty string counts as a set source.
         */
        private FallbackMapper<SourceTypeConfig, String> sourceValidator = new FallbackMapper<SourceTypeConfig, String>(this) {
            @Override
            public String compute(@NonNull SourceTypeConfig baseConfig) {
                return baseConfig.source;
            }

            @Override
            public boolean matches(String value) {
                return value != null;
            }
        };

        @Expose
        @SerializedName("type")
        private String type;

        public String getType() {
            return resolveValue(typeValidator, null);
        }

        private FallbackMapper<SourceTypeConfig, String> typeValidator = new FallbackMapper<SourceTypeConfig, String>(this) {
            @Override
            public String compute(@NonNull SourceTypeConfig baseConfig) {
                return baseConfig.type;
            }

            @Override
            public boolean matches(String value) {
                return value != null;
            }
        };

        /**
         * Equality uses the resolved source and type only, so entries that differ in count, cache,
         * mid or pos still compare equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj != null && obj instanceof SourceTypeConfig) {
                SourceTypeConfig another = (SourceTypeConfig) obj;
                return TextUtils.equals(getSource(), another.getSource()) && TextUtils.equals(getType(), another.getType());
            }
            return false;
        }

        /**
         * Result rules: both null gives NONE; only the first null gives ONE; only the second null
         * gives TWO; the same resolved source and type gives NONE; anything else gives TWO.
         * Subclasses add their own field checks only when this returns NONE.
         */
        static class SourceTypeComparator<T extends SourceTypeConfig> extends FlagHelper<T> {
            public Integer compare(@Nullable SourceTypeConfig sourceConfig, @Nullable SourceTypeConfig newsConfig) {

                int flag;

                if (sourceConfig == null && newsConfig == null) {
                    flag = FLAG_NONE;
                } else if (sourceConfig == null) {
                    flag = FLAG_ONE;
                } else if (newsConfig == null) {
                    flag = FLAG_TWO;
                } else if (TextUtils.equals(sourceConfig.getSource(), newsConfig.getSource())
                        && TextUtils.equals(sourceConfig.getType(), newsConfig.getType())) {
                    flag = FLAG_NONE;
                } else {
                    Logger.debug("ChannelConfig", "could not find ths same source. source: %s, type: %s, " +
                                    "current source: %s, current type: %s",
                            sourceConfig.getSource(), sourceConfig.getType(),
                            newsConfig.getSource(), newsConfig.getType());
                    flag = FLAG_TWO;
                }
                return flag;
            }
        }
    }

    public static class NewsConfig extends SourceTypeConfig<NewsConfig> {
        @Expose
        @SerializedName("count")
        private int count = -1;

        // reads the own field only, without falling back to the base configs
        @Override
        public String getSource() {
            return source;
        }

        /**
         * -1 means unset and 0 is a valid count; the default is 10.
         */
        public int getCount() {
            return resolveWith(this, countValidator, 10);
        }

        void setCount(int count) {
            this.count = count;
        }

        private static Resolver<NewsConfig, Integer> countValidator = new Resolver<NewsConfig, Integer>() {
            @Override
            public Integer map(@NonNull NewsConfig newsConfig) {
                return newsConfig.count;
            }

            @Override
            public boolean matches(Integer count) {
                return count > -1;
            }
        };

        @Expose
        @SerializedName("cache")
        private int cache = -1;

        /**
         * -1 means unset; the default is 0.
         */
        public int getCache() {
            return resolveWith(this, cacheValidator, 0);
        }

        private static Resolver<NewsConfig, Integer> cacheValidator = new Resolver<NewsConfig, Integer>() {
            @Override
            public Integer map(@NonNull NewsConfig newsConfig) {
                return newsConfig.cache;
            }

            @Override
            public boolean matches(Integer cache) {
                return cache > -1;
            }
        };

        @Override
        public String toString() {
            return "NewsConfig{" +
                    "source='" + getSource() + '\'' +
                    ", type='" + getType() + '\'' +
                    ", newsCount=" + getCount() +
                    ", newsPrepareCount=" + getCache() +
                    '}';
        }

        /**
         * Adds ONE when the entries agree on source and type but differ in resolved count or
         * cache. For example, A with count 10 against A with count 20 gives 0 | 1 = 1.
         */
        static class NewsConfigComparator extends SourceTypeComparator<NewsConfig> {
            public Integer compare(@Nullable NewsConfig sourceConfig, @Nullable NewsConfig newsConfig) {
                int flag = super.compare(sourceConfig, newsConfig);
                if (isNone(flag)) {
                    // A NONE result can also come from two nulls, so both entries are checked
                    // before their fields are read.
                    if (sourceConfig != null && newsConfig != null) {
                        if (sourceConfig.getCount() != newsConfig.getCount()
                                || sourceConfig.getCache() != newsConfig.getCache()) {
                            flag |= FLAG_ONE;
                        }
                    }
                }
                return flag;
            }
        }
    }

    public static class AdConfig extends SourceTypeConfig<AdConfig> {

        @Expose
        @SerializedName("mid")
        private List<String> mid = null;

        public List<String> getMid() {
            return resolveWith(this, midValidator, null);
        }

        public void setMid(List<String> mid) {
            this.mid = mid;
        }

        /**
         * Only null is unset, so an empty mid list counts as set.
         */
        private static Resolver<AdConfig, List<String>> midValidator = new Resolver<AdConfig, List<String>>() {
            @Override
            public List<String> map(@NonNull AdConfig adConfig) {
                return adConfig.mid;
            }

            @Override
            public boolean matches(List<String> mid) {
                return mid != null;
            }
        };

        @Expose
        @SerializedName("pos")
        private int pos = -1;

        /**
         * -1 means unset; the default is 0.
         */
        public int getPos() {
            return resolveWith(this, posValidator, 0);
        }

        @Override
        public String toString() {
            return "AdConfig{" +
                    "source='" + getSource() + '\'' +
                    ", type='" + getType() + '\'' +
                    ", mid=" + getMid() +
                    ", pos=" + getPos() +
                    '}';
        }

        private static Resolver<AdConfig, Integer> posValidator = new Resolver<AdConfig, Integer>() {
            @Override
            public Integer map(@NonNull AdConfig adConfig) {
                return adConfig.pos;
            }

            @Override
            public boolean matches(Integer pos) {
                return pos > -1;
            }
        };

        static class AdConfigComparator extends SourceTypeComparator<AdConfig> {
            /**
             * Null and empty lists count as equal. After the sizes match, order is ignored and
             * each entry of the first list only has to appear somewhere in the second. So [x, y]
             * against [y, x] is true, and [x] against [] is false.
             */
            private boolean isSameMids(List<String> mids, List<String> desMids) {
                if (CollectionUtils.isEmpty(mids) && CollectionUtils.isEmpty(desMids)) {
                    return true;
                }

                if (CollectionUtils.isEmpty(mids) || CollectionUtils.isEmpty(desMids)) {
                    return false;
                }

                if (CollectionUtils.size(mids) != CollectionUtils.size(desMids)) {
                    return false;
                }

                Iterator<String> iterator = mids.iterator();
                while (iterator.hasNext()) {
                    String mid = iterator.next();
                    if (!desMids.contains(mid)) {
                        return false;
                    }
                }

                return true;
            }

            /**
             * Ad entries with the same source and type but a different mid list or pos grade as
             * ONE.
             */
            public Integer compare(@Nullable AdConfig sourceConfig, @Nullable AdConfig newsConfig) {
                int flag = super.compare(sourceConfig, newsConfig);
                if (isNone(flag)) {
                    if (sourceConfig != null && newsConfig != null) {
                        if (!isSameMids(sourceConfig.getMid(), newsConfig.getMid())
                                || sourceConfig.getPos() != newsConfig.getPos()) {
                            Logger.debug("compare. mid: %s, obj: %s, pos: %d, obj: %d",
                                    sourceConfig.getMid(), newsConfig.getMid(), sourceConfig.getPos(), newsConfig.getPos());
                            flag |= FLAG_ONE;
                        }
                    }
                }
                return flag;
            }
        }
    }

    /**
     * Shares AdConfig's fields and comparator, so op entries are compared exactly like ad entries.
     */
    public static class OpConfig extends AdConfig {
    }

    /**
     * Grades a new channel against the current one. TWO means a removed news source, a removed ad
     * or op entry, one with another source or type, or a new display name; ONE means a smaller
     * change; NONE means equal. The result can be ONE | TWO = 3, which is why bits are tested with
     * hasFlag rather than isOne.
     */
    static class ChannelComparator extends FlagHelper<ChannelConfig> {
        private NewsConfig.NewsConfigComparator newsComparator;
        private AdConfig.AdConfigComparator adComparator;

        @NonNull
        private AdConfig.AdConfigComparator getAdComparator() {
            // Created on first use and reused for every later call on this comparator.
            if (adComparator == null) {
                adComparator = new AdConfig.AdConfigComparator();
            }
            return adComparator;
        }

        @NonNull
        private NewsConfig.NewsConfigComparator getNewsComparator() {
            if (newsComparator == null) {
                newsComparator = new NewsConfig.NewsConfigComparator();
            }
            return newsComparator;
        }

        /**
         * Checks that every entry of the second list has a counterpart with the same source and
         * type in the first. Returns NONE when every counterpart also matches count and cache, and
         * ONE when all are found but some differ. Returns TWO as soon as an entry has no
         * counterpart, or when the first list is empty. An empty second list gives NONE.
         */
        private int compareNewsLists(List<NewsConfig> sourceNewsConfigs, List<NewsConfig> newsConfigList) {
            int flag = FLAG_NONE;
            if (CollectionUtils.isNotEmpty(newsConfigList)) {
                if (CollectionUtils.isNotEmpty(sourceNewsConfigs)) {
                    Iterator<NewsConfig> newsIterator = newsConfigList.iterator();
                    while (newsIterator.hasNext()) {
                        NewsConfig newsConfig = newsIterator.next();
                        boolean foundTheSame = false;
                        Iterator<NewsConfig> sourceIterator = sourceNewsConfigs.iterator();
                        while (sourceIterator.hasNext()) {
                            NewsConfig sourceConfig = sourceIterator.next();
                            // Both arguments are statically NewsConfig, so the NewsConfig overload
                            // runs and count and cache are checked. Neither is null here, so TWO
                            // only means this pair differs in source or type, and the scan goes
                            // on.
                            int childFlag = getNewsComparator().compare(newsConfig, sourceConfig);
                            if (isOne(childFlag)) {
                                flag |= FLAG_ONE;
                                foundTheSame = true;
                                // The scan continues after a hit, so a later match that differs in
                                // count or cache still sets ONE.
                                continue;
                            }

                            if (isNone(childFlag)) {
                                foundTheSame = true;
                            }
                        }

                        if (!foundTheSame) {
                            Logger.debug("ChannelConfig", "could not find ths same source: %s", newsConfig.getSource());
                            // Returns at once, dropping any ONE already collected.
                            return FLAG_TWO;
                        }
                    }
                } else {
                    Logger.debug("ChannelConfig", "compare start. source channel contains news but new channel didn't");
                    flag |= FLAG_TWO;
                }
            }
            return flag;
        }

        public Integer compare(@NonNull ChannelConfig sourceChannel, @NonNull ChannelConfig newsChannel) {
            List<NewsConfig> sourceNewsConfigs = sourceChannel.getNewsConfigs();
            List<NewsConfig> newsConfigList = newsChannel.getNewsConfigs();
            Logger.debug("ChannelConfig", "compare start. source channel: %s, config channel: %s",
                    sourceChannel.getChannelName(), newsChannel.getChannelName());

            // check removed.
            int flag = FLAG_NONE;
            Logger.debug("ChannelConfig", "compare news. check removed. flag: %d", flag);
            // Passing the new list first asks whether every current entry survives in the new
            // channel; a missing entry is a removal. For example, current [A, B] against new [A]
            // leaves B unmatched, so the result is TWO and it returns at once.
            int childFlag = compareNewsLists(newsConfigList, sourceNewsConfigs);
            if (hasFlag(childFlag, FLAG_TWO)) {
                flag |= FLAG_TWO;
            } else if (isOne(childFlag)) {
                flag |= FLAG_ONE;
            }

            // return immediately.
            if (hasFlag(flag, FLAG_TWO)) {
                return flag;
            }

            // check added news.
            Logger.debug("ChannelConfig", "compare news. check added. flag: %d", flag);
            // Reversed, this pass asks whether every new entry existed before. An unmatched entry
            // is an addition and is graded only ONE. For example, current [A count 10] against new
            // [A count 20, B] gives ONE from the first pass and ONE again here for B.
            childFlag = compareNewsLists(sourceNewsConfigs, newsConfigList);
            if (hasFlag(childFlag, FLAG_TWO)) {
                flag |= FLAG_ONE;
            }

            // check ad
            Logger.debug("ChannelConfig", "compare ad. flag: %d", flag);
            // The getters return AdConfig and OpConfig, so the AdConfig overload runs. An added ad
            // (current null, new set) gives ONE. A removed ad, or one with another source or type,
            // gives TWO. A changed mid or pos gives ONE.
            childFlag = getAdComparator().compare(sourceChannel.getAdConfig(), newsChannel.getAdConfig());
            flag |= childFlag;

            // return immediately.
            if (hasFlag(flag, FLAG_TWO)) {
                return flag;
            }

            // check op
            Logger.debug("ChannelConfig", "compare op. flag: %d", flag);
            childFlag = getAdComparator().compare(sourceChannel.getOpConfig(), newsChannel.getOpConfig());
            flag |= childFlag;

            // return immediately.
            if (hasFlag(flag, FLAG_TWO)) {
                return flag;
            }

            // check the same display name.
            Logger.debug("ChannelConfig", "compare display name. flag: %d", flag);
            // A changed display name alone is enough for TWO.
            if (!TextUtils.equals(sourceChannel.getDisplayName(), newsChannel.getDisplayName())) {
                return (flag | FLAG_TWO);
            }

            // return immediately.
            if (isOne(flag)) {
                // Any ONE ends the comparison here; the scalar settings are compared only when
                // nothing else differs, since they can only add ONE.
                return flag;
            }

            // check other configs.
            Logger.debug("ChannelConfig", "compare others. flag: %d", flag);
            // Cue is compared as the resolved on/off boolean, so raw values 0 and 2 count as
            // equal. getCueInterval is private to ChannelConfig but reachable from this nested
            // class.
            if (sourceChannel.getStoreSize() != newsChannel.getStoreSize()
                    || sourceChannel.getRefreshInterval() != newsChannel.getRefreshInterval()
                    || sourceChannel.getRequestLimit() != newsChannel.getRequestLimit()
                    || sourceChannel.getPageSize() != newsChannel.getPageSize()
                    || sourceChannel.isCueEnabled() != newsChannel.isCueEnabled()
                    || sourceChannel.getCueInterval() != newsChannel.getCueInterval()) {
                flag |= FLAG_ONE;
            }
            return flag;
        }
    }
}
