/*
 * Holds a channel table read by Gson from several named JSON lists, plus fields kept out of JSON,
 * and compares two such tables. TableConfigComparator reads only each table's show-config list and
 * matches channels by name. It asks ChannelConfig.ChannelComparator for per-channel changes. It
 * records the outcome in a Difference: a code plus lists of invalid, removed and added channel
 * names.
 */
package com.dalrira.news.config;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dalrira.news.utils.CollectionUtils;
import com.dalrira.news.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TableConfig {
    @Expose
    @SerializedName(value = "baseList")
    private List<ChannelConfig> mBaseConfigList;
    @Expose
    @SerializedName(value = "configList")
    private List<ChannelConfig> mConfigList;
    @Expose
    @SerializedName(value = "showConfigList")
    private List<ChannelConfig> mShowConfigList;
    @Expose
    @SerializedName(value = "showList")
    private List<String> mShowChannelList;

    @Expose
    @SerializedName(value = "recommendList")
    private List<String> mRecommendedList;
    @Expose
    @SerializedName(value = "deleteList")
    private List<String> mDeleteList;
    private TableConfigListener mListener;
    private List<ChannelConfig> mRecommendConfigList;
    private List<String> mProtectChannelList;

    List<ChannelConfig> getBaseList() {
        return mBaseConfigList;
    }

    /**
     * Package-private setters return this so calls can be chained.
     */
    TableConfig setBaseList(List<ChannelConfig> list) {
        mBaseConfigList = list;
        return this;
    }

    List<ChannelConfig> getConfigList() {
        return mConfigList;
    }

    public List<ChannelConfig> getShowConfigList() {
        return mShowConfigList;
    }

    TableConfig setShowConfigList(List<ChannelConfig> list) {
        mShowConfigList = list;
        return this;
    }

    List<String> getShowList() {
        return mShowChannelList;
    }

    List<ChannelConfig> getRecommendConfigList() {
        return mRecommendConfigList;
    }

    TableConfig setRecommendConfigList(List<ChannelConfig> list) {
        mRecommendConfigList = list;
        return this;
    }

    List<String> getRecommendList() {
        return mRecommendedList;
    }

    List<String> getDeleteList() {
        return mDeleteList;
    }

    @Override
    public String toString() {
        return "TableConfig{" +
                "mBaseConfigList=" + mBaseConfigList +
                ", mConfigList=" + mConfigList +
                ", mShowConfigList=" + mShowConfigList +
                ", mShowChannelList=" + mShowChannelList +
                ", mRecommendConfigList=" + mRecommendConfigList +
                ", mRecommendedList=" + mRecommendedList +
                ", mDeleteList=" + mDeleteList +
                ", mProtectChannelList=" + mProtectChannelList +
                ", mListener=" + mListener +
                '}';
    }

    public interface TableConfigListener {
    }

    /**
     * Result of one comparison. The three name lists start null and are created on first add, so a
     * null list means no entry of that kind.
     */
    public static class Difference {
        /**
         * Difference type:
         * 0. no difference
         * 1. channels added, removed, invalid or reordered
         * 2. a channel's config changed
         * 100. nothing to compare
         */
        private int mDiff = 0;

        public int getDiff() {
            return mDiff;
        }

        private Difference setDiff(int diff) {
            mDiff = diff;
            return this;
        }

        public List<String> getInvalidChannelList() {
            return mInvalidChannelList;
        }

        private List<String> mInvalidChannelList;
        private List<String> mRemovedChannelList;
        private List<String> mAddedChannelList;

        void addInvalidChannel(String channel) {
            if (mInvalidChannelList == null) {
                mInvalidChannelList = new ArrayList<>();
            }
            mInvalidChannelList.add(channel);
        }

        void addRemovedChannel(String channel) {
            if (mRemovedChannelList == null) {
                mRemovedChannelList = new ArrayList<>();
            }
            mRemovedChannelList.add(channel);
        }

        void addAddedChannel(String channel) {
            if (mAddedChannelList == null) {
                mAddedChannelList = new ArrayList<>();
            }
            mAddedChannelList.add(channel);
        }


        @Override
        public String toString() {
            return "Difference{" +
                    "mDiff=" + mDiff +
                    ", mInvalidChannelList=" + mInvalidChannelList +
                    ", mRemovedChannelList=" + mRemovedChannelList +
                    ", mAddedChannelList=" + mAddedChannelList +
                    '}';
        }
    }

    //Compare two TableConfig, null or empty input gives difference 100.
    static class TableConfigComparator {
        /**
         * Returns 100 when either table, or its show-config list, is null or empty. Otherwise it
         * returns 1 for any invalid, removed or added channel, a size change or a reordering. If
         * none of those apply, it returns 2 when some matched channel's config changed, else 0.
         */
        public Difference compare(TableConfig before, TableConfig after) {
            Logger.debug("TableConfig compare start.");
            Difference diff = new Difference();
            if (before == null || after == null) {
                return diff.setDiff(100);
            }
            List<ChannelConfig> source = before.getShowConfigList();
            List<ChannelConfig> destination = after.getShowConfigList();
            if (CollectionUtils.isEmpty(source) || CollectionUtils.isEmpty(destination)) {
                return diff.setDiff(100);
            }
            // One flag is reused by both loops and reset for each channel; here it serves only as
            // a mutable boolean.
            AtomicBoolean matched = new AtomicBoolean(false);
            ChannelConfig.ChannelComparator channelComparator = new ChannelConfig.ChannelComparator();
            //Check old channels modified
            for (ChannelConfig o : source) {
                String channelName = o.getChannelName();
                matched.set(false);
                for (ChannelConfig t : destination) {
                    // Names are matched with equals on the source name, so each source channel
                    // needs a non-null name. Only the first destination channel with that name is
                    // compared.
                    if (!channelName.equals(t.getChannelName())) {
                        continue;
                    }
                    matched.set(true);
                    // Flag value 2 marks the pair invalid and flag value 1 a config change. An
                    // invalid pair is only listed and never sets code 2.
                    int ret = channelComparator.compare(o, t);
                    if ((ret & 2) > 0) {
                        diff.addInvalidChannel(channelName);
                        break;
                    }
                    if ((ret & 1) > 0) {
                        diff.setDiff(2);
                    }
                    break;
                }
                //上次配置中的频道不在本次配置中时，频道被删除
                if (!matched.get()) {
                    diff.addRemovedChannel(channelName);
                }
            }
            //Check new channels added.
            for (ChannelConfig t : destination) {
                String channelName = t.getChannelName();
                // Here the flag is inverted: it starts true and is cleared when some source
                // channel has the same name, so true means the channel is new. TextUtils.equals
                // also accepts null names.
                matched.set(true);
                for (ChannelConfig o : source) {
                    if (TextUtils.equals(channelName, o.getChannelName())) {
                        matched.set(false);
                    }
                }
                //本次配置中的频道不在上次配置中时，频道被新加入
                if (matched.get()) {
                    diff.addAddedChannel(channelName);
                }
            }
            // The size test catches duplicates that name matching misses: source [A, A] against
            // destination [A] lists nothing, but the sizes differ, so the code is 1.
            if (!CollectionUtils.isEmpty(diff.getInvalidChannelList())
                    || !CollectionUtils.isEmpty(diff.mRemovedChannelList)
                    || !CollectionUtils.isEmpty(diff.mAddedChannelList)
                    || source.size() != destination.size()) {
                diff.setDiff(1);
                return diff;
            }
            //Check channels order
            for (int i = 0, size = source.size(); i < size; i++) {
                if (!TextUtils.equals(source.get(i).getChannelName(), destination.get(i).getChannelName())) {
                    diff.setDiff(1);
                }
            }
            return diff;
        }

    }
}
