/*
 * Static helpers that tie the app to its ad SDK, its update check and its install channel.
 * initAdvSdk stores the ReaperApi in a static field. getNewsReaperApi passes that field to news
 * requests through a supplier, so initAdvSdk must run first for the supplier to return a value.
 */
package com.dalrira.powermaster;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;
import android.widget.ImageView;

import com.norrinix.loader.ReaperApi;
import com.norrinix.loader.ReaperInit;
import com.dalrira.news.NewsRequest;
import com.dalrira.news.common.ObjectSupplier;
import com.dalrira.powermaster.clean.ChannelStore;
import com.dalrira.powermaster.upgrade.ConfigItem;
import com.dalrira.powermaster.upgrade.UpgradeUtil;
import com.dalrira.powermaster.utils.Utils;

import java.util.Map;

public class DiversityTool {

    public static final boolean defaultAppWallSwitch = false;
    public static ReaperApi mReaperApi;

    public static void init() {}

    /**
     * The activity and pId are not used; only the button's visibility changes.
     */
    public static void setGiftBox(final Activity activity, final ImageView giftBoxBtn,
                                boolean isShowAdv, String pId) {
        if (null != giftBoxBtn) {
            showGiftBox(giftBoxBtn, isShowAdv);
        }
    }

    public static void showGiftBox(ImageView giftBoxBtn, boolean isShowAdv) {
        if (null == giftBoxBtn) return;

        if (!isShowAdv) {
            giftBoxBtn.setVisibility(View.GONE);
        } else {
            giftBoxBtn.setVisibility(View.VISIBLE);
        }
    }

    public static void doUpgrade(Context context) {
        // The product name, action and version are fixed here; only the channel varies per
        // install.
        ConfigItem mInfo = new ConfigItem("PowerMaster", "getUpgrade", "3.0.0");
        String channel = getChannel(context);
        UpgradeUtil upgradeUtil = new UpgradeUtil(context, mInfo, channel);
        upgradeUtil.checkUpdates();
    }

    /**
     * Uses the channel from Utils and falls back to ChannelStore, with the active_cid resource as
     * input, when that is null or empty.
     */
    public static String getChannel(Context context) {
        String channel = Utils.getChannelNum();
        if(TextUtils.isEmpty(channel)){
            channel = ChannelStore.resolveChannel(context, context.getResources().getString(R.string.active_cid));
        }
        return channel;
    }

    public static void initAdvSdk(Application app) {
        mReaperApi = ReaperInit.init(app);
        // In test builds, test and logging switches go to the SDK right after init.
        if(Constants.ADV_TEST){
            Map<String, Object> configValueMap = new ArrayMap<>();//additional config
            configValueMap.put("AKAD_TEST", true);
            configValueMap.put("LOG_SWITCH", true);
            mReaperApi.initConfigValue(configValueMap);
        }
    }

    public static NewsRequest.Builder getNewsReaperApi(NewsRequest.Builder builder) {
        // The supplier reads mReaperApi at each get() call, not when built, so it returns null
        // until initAdvSdk has run.
        final ObjectSupplier<ReaperApi> supplierReaperApi =
            new ObjectSupplier<ReaperApi>() {
                @Override
                public ReaperApi get() {
                    return mReaperApi;
                }
            };
        return builder.putExtra("reaper_supplier", supplierReaperApi);
    }
}
