/*
 * Process-wide settings store backed by the private config_setting preferences file. getInstance
 * hands out one shared object. Its setters only stage values in a single shared editor, and
 * nothing reaches the file until save() applies it. Getters read the stored values with a fixed
 * default per key. Because the editor is shared, a save() from any caller applies every change
 * staged by all callers since the last save.
 */
package com.dalrira.powermaster.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrira.powermaster.clean.PowerMasterUtils;

public class ConfigPreferences {
    public static final String CONFIG_SETTING = "config_setting";

    //switch
    public static final String SWITCH_KEY = "switch";
    public static final String INTERVAL_TIME = "interval";
    //仅在wifi下更新状态
    public static final String WIFI_ONLY = "wifi_only";
    //魔法版开关
    public static final String MAGIC_SWITCH = "magic_switch";
    //应用墙开关
    public static final String APPWALL_SWITCH = "appwall_switch";
    //感应控制开关
    public static final String INDUCTION_CONTROL = "induction";
    //感应控制开关间隔
    public static final String INDUCTION_INTERVAL = "induction_interval";
    //省点平衡列表开关
    public static final String POWER_BALANCE_SWITCH = "power_balance_switch";
    //省点平衡列表顺序
    public static final String POWER_BALANCE_ODER = "power_balance_order";
    //主界面礼包开关
    public static final String HOME_GIFTBOX_SWITCH = "home_giftbox_switch";
    /**
     * JSON array of nine categories, each shown and without ads, weighted 1 through 9 in the
     * listed order. getPowerBalanceOrder returns this text unchanged.
     */
    private static final String DEFAULT_ORDER = "[{\"category\":\"game\", \"hasAdv\":false, \"show\":true, \"weight\":1},"
            + "{\"category\":\"video\", \"hasAdv\":false, \"show\":true, \"weight\":2},"
            + "{\"category\":\"music\", \"hasAdv\":false, \"show\":true, \"weight\":3},"
            + "{\"category\":\"news\", \"hasAdv\":false, \"show\":true, \"weight\":4},"
            + "{\"category\":\"cmm\", \"hasAdv\":false, \"show\":true, \"weight\":5},"
            + "{\"category\":\"shopping\", \"hasAdv\":false, \"show\":true, \"weight\":6},"
            + "{\"category\":\"call\", \"hasAdv\":false, \"show\":true, \"weight\":7},"
            + "{\"category\":\"wifi\", \"hasAdv\":false, \"show\":true, \"weight\":8},"
            + "{\"category\":\"standby\", \"hasAdv\":false, \"show\":true, \"weight\":9}]";

    private static final String DEFAULT_SKINS = "";
    /**
     * Default for getInductionInterval.
     */
    private static final int DEFAULT_INTERVAL = 240;
    /**
     * Default for getStandbyPowerConsume.
     */
    private static final int DEFAULT_STANDBY_MA = 20;
    private static volatile ConfigPreferences sInstance = null;

    //城市夜景皮肤显示状态
    public static final String CITY_NIGHT_SKIN_SHOW_STATE = "city_night_skin_show_state";
    public static final String REMOTE_LOCK_SCREEN_SKIN = "remote_lock_screen_skin";
    public static final String REMOTE_CHANGE_DEFAULT_SCREEN_SKIN = "remote_change_default_screen_skin";

    /**
     * mSP serves all reads. mEditor is created once and reused, so staged edits pile up across
     * setter calls until save.
     */
    private SharedPreferences mSP;
    private SharedPreferences.Editor mEditor;

    private static final String SYNC_TIME = "sycTime";

    public static final String FORCED_LINK_NETWORK = "forced_link_network";
    private static final String UPGRADE_STATE = "upgrade_state";


    /**
     * 新闻Push仅wifi下加载
     */
    public static final String NEWS_WIFI_ONLY = "news_wifi_only";

    /**
     * 礼品盒已打开的皮肤
     */
    public static final String GIFT_BOX_OPENED_SKIN = "gift_box_opened_skin";

    /**
     * 游戏H5网页地址
     */
    public static final String GIFT_BOX_CNT_URL = "gift_box_cnt_url";

    public static final String STANDBY_POWER_CONSUME = "standby_power_consume";

    /**
     * 后台请求间隔和时间段
     */
    public static final String FETCH_INTERVAL = "bg_fetch_interval";
    public static final String FETCH_PERIOD = "bg_fetch_period";
    public static final String SLIDE_AREA_PERCENTAGE = "slide_area_percentage";
    public static final String COMPETITION_KILL_SWITCH = "competition_kill_switch"; // 竞品杀手开关key
    public static final String SECONDARY_REQUEST_SWITCH = "secondary_request_switch"; // 跨天二次请求开关key
    public static final String DIRECT_INSTALL = "direct_install"; // 一键安装开关，默认关闭
    public static final String DIRECT_OPEN = "direct_open"; // 一键打开开关，默认关闭

    /**
     * Uses the application context so the long-lived singleton does not keep the caller's context
     * alive.
     */
    private ConfigPreferences(Context context) {
        mSP = context.getApplicationContext()
                .getSharedPreferences(CONFIG_SETTING, Context.MODE_PRIVATE);
        mEditor = mSP.edit();
    }

    /**
     * Double-checked locking on the class. The volatile sInstance lets the first unlocked check
     * see a fully constructed object.
     */
    public static ConfigPreferences getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ConfigPreferences.class) {
                if (sInstance == null) {
                    sInstance = new ConfigPreferences(context);
                }
            }
        }
        return sInstance;
    }

    public int getSwitchValue() {
        /**
         * //魔法版默认开启
         (1) 如果是魔法版默认开启
         (2)如果是分发版则维持原状
         */
        return mSP.getInt(SWITCH_KEY, PowerMasterUtils.isMeProduct() ? 1 : -1);
    }

    public void setSwitchValue(int switchValue) {
        // Staged only. A getSwitchValue call before save() still returns the old stored value.
        mEditor.putInt(SWITCH_KEY, switchValue);
    }

    public int getIntervalTime() {
        // 0 when never stored.
        int intervalTime = mSP.getInt(INTERVAL_TIME, 0);
        return intervalTime;
    }

    public void setIntervalTime(int intervalTime) {
        mEditor.putInt(INTERVAL_TIME, intervalTime);
    }

    public void setWifiOnly(boolean value) {
        mEditor.putBoolean(WIFI_ONLY, value);
    }

    public boolean getWifiOnly() {
        // Defaults to true, so this reads as on until a false has been saved.
        return mSP.getBoolean(WIFI_ONLY, true);
    }

    public boolean getMagicSwitch() {
        return mSP.getBoolean(MAGIC_SWITCH, true);
    }

    public void setMagicSwitch(boolean value) {
        mEditor.putBoolean(MAGIC_SWITCH, value);
    }

    public boolean getAppWallSwitch() {
        return mSP.getBoolean(APPWALL_SWITCH, false);
    }

    public void setAppwallSwitch(boolean value) {
        mEditor.putBoolean(APPWALL_SWITCH, value);
    }

    public void setInductionControl(boolean value) {
        mEditor.putBoolean(INDUCTION_CONTROL, value);
    }

    /**
     * 感应控制开关
     *
     * @return
     */
    public boolean getInductionControl() {
        return mSP.getBoolean(INDUCTION_CONTROL, true);
    }

    public void setInductionInterval(int interval) {
        mEditor.putInt(INDUCTION_INTERVAL, interval);
    }

    /**
     * 感应开关时间间隔
     *
     * @return
     */
    public int getInductionInterval() {
        // Falls back to DEFAULT_INTERVAL, 240, when unset.
        return mSP.getInt(INDUCTION_INTERVAL, DEFAULT_INTERVAL);
    }

    /**
     * 省点平衡开关
     *
     * @param value
     */
    public void setPowerBalanceSwitch(boolean value) {
        mEditor.putBoolean(POWER_BALANCE_SWITCH, value);
    }

    public boolean getPowerBalanceSwitch() {
        return mSP.getBoolean(POWER_BALANCE_SWITCH, true);
    }

    /**
     * 省点平衡Tab排列顺序
     *
     * @param order
     */
    public void setPowerBalanceOrder(String order) {
        // Stored under POWER_BALANCE_ODER, but no getter here reads that key back.
        mEditor.putString(POWER_BALANCE_ODER, order);
    }

    // 始终返回默认顺序，不读取已保存的值
    public String getPowerBalanceOrder() {
        return DEFAULT_ORDER;
    }

    public void setHomeGiftBoxSwitch(boolean show) {
        mEditor.putBoolean(HOME_GIFTBOX_SWITCH, show);
    }

    public boolean getHomeGiftBoxSwitch(boolean defaultValue) {
        // The caller picks the value returned when the key is absent.
        return mSP.getBoolean(HOME_GIFTBOX_SWITCH, defaultValue);
    }

    public void setUpgradeState(boolean upgradeStatus) {
        mEditor.putBoolean(UPGRADE_STATE, upgradeStatus);
    }

    public boolean isUpgradeSuccess() {
        return mSP.getBoolean(UPGRADE_STATE, false);//默认升级成功false
    }

    public void setCityNightSkinShowState(int state) {
        mEditor.putInt(CITY_NIGHT_SKIN_SHOW_STATE, state);
    }

    public int getCityNightSkinShowState() {
        // Defaults to 1 when unset, while the two remote skin ids below default to -1.
        return mSP.getInt(CITY_NIGHT_SKIN_SHOW_STATE, 1);
    }

    public void setRemoteLockScreenSkin(int skinId) {
        mEditor.putInt(REMOTE_LOCK_SCREEN_SKIN, skinId);
    }

    public int getRemoteLockScreenSkin() {
        return mSP.getInt(REMOTE_LOCK_SCREEN_SKIN, -1);
    }

    public void setRemoteChangeDefaultScreenSkin(int skinId) {
        mEditor.putInt(REMOTE_CHANGE_DEFAULT_SCREEN_SKIN, skinId);
    }

    public int getRemoteChangeDefaultScreenSkin() {
        return mSP.getInt(REMOTE_CHANGE_DEFAULT_SCREEN_SKIN, -1);
    }

    public void setIsForcedLinkNetwork(boolean value) {
        mEditor.putBoolean(FORCED_LINK_NETWORK, value);
    }

    public boolean getIsForcedLinkNetwork() {
        return mSP.getBoolean(FORCED_LINK_NETWORK, true);
    }

    public long getSyncTime() {
        // 0 when never stored.
        return mSP.getLong(SYNC_TIME, 0);
    }

    public void setNewsWifiOnly(boolean value) {
        mEditor.putBoolean(NEWS_WIFI_ONLY, value);
    }

    public boolean isNewsWifiOnly() {
        return mSP.getBoolean(NEWS_WIFI_ONLY, false);// 默认不仅wifi
    }

    public void setGiftBoxOpenedSkin(String value) {
        mEditor.putString(GIFT_BOX_OPENED_SKIN, value);
    }

    public String getGiftBoxOpenedSkin() {
        // Falls back to DEFAULT_SKINS when unset.
        return mSP.getString(GIFT_BOX_OPENED_SKIN, DEFAULT_SKINS);
    }

    public void setGiftBoxCntUrl(String value) {
        mEditor.putString(GIFT_BOX_CNT_URL, value);
    }

    public String getGiftBoxCntUrl() {
        // Falls back to a fixed default address when none has been saved.
        return mSP.getString(GIFT_BOX_CNT_URL,
                "https://interaction.bayimob.com/gameHtml?appkey=YOUR_APP_KEY&adSpaceKey=YOUR_AD_SPACE_KEY&1=1");
    }

    public void setStandbyPowerConsume(int value) {
        mEditor.putInt(STANDBY_POWER_CONSUME, value);
    }

    public int getStandbyPowerConsume() {
        // Falls back to DEFAULT_STANDBY_MA, 20, when unset.
        return mSP.getInt(STANDBY_POWER_CONSUME, DEFAULT_STANDBY_MA);
    }

    public void setFetchInterval(int value) {
        mEditor.putInt(FETCH_INTERVAL, value);
    }

    /**
     * 后台数据获取间隔
     *
     * @return
     */
    public int getFetchInterval() {
        // 20 when unset.
        return mSP.getInt(FETCH_INTERVAL, 20);
    }

    public void setFetchPeriod(String value) {
        mEditor.putString(FETCH_PERIOD, value);
    }

    /**
     * 后台数据获取时间段
     *
     * @return
     */
    public String getFetchPeriod() {
        // null when unset, so callers must check before using it.
        return mSP.getString(FETCH_PERIOD, null);
    }

    public void setSlideAreaPercentage(int percentage) {
        mEditor.putInt(SLIDE_AREA_PERCENTAGE, percentage);
    }

    public int getSlideAreaPercentage() {
        // 0 when unset.
        return mSP.getInt(SLIDE_AREA_PERCENTAGE, 0);
    }

    /**
     * 设置竞品杀手开关
     *
     * @param value
     */
    public void setCompetitionKillSwitch(boolean value) {
        mEditor.putBoolean(COMPETITION_KILL_SWITCH, value);
    }

    /**
     * 竞品杀手开关设置
     *
     * @return
     */
    public boolean isCompetitionSwitchOn() {
        // On by default, like the secondary request switch; the direct install and direct open
        // switches default to off.
        return mSP.getBoolean(COMPETITION_KILL_SWITCH, true);
    }

    /**
     * 设置跨天二次请求开关
     *
     * @param value
     */
    public void setSecondaryRequestSwitch(boolean value) {
        mEditor.putBoolean(SECONDARY_REQUEST_SWITCH, value);
    }

    /**
     * 跨天二次请求开关设置
     *
     * @return
     */
    public boolean isSecondaryRequestSwitchOn() {
        return mSP.getBoolean(SECONDARY_REQUEST_SWITCH, true);
    }

    /**
     * 开启/关闭一键安装
     *
     * @param enable
     */
    public void setDirectInstall(boolean enable) {
        mEditor.putBoolean(DIRECT_INSTALL, enable);
    }

    /**
     * 是否开启了一键安装
     *
     * @return
     */
    public boolean isDirectInstall() {
        return mSP.getBoolean(DIRECT_INSTALL, false);
    }

    /**
     * 开启/关闭一键打开
     *
     * @param enable
     */
    public void setDirectOpen(boolean enable) {
        mEditor.putBoolean(DIRECT_OPEN, enable);
    }

    /**
     * 是否开启了一键打开
     *
     * @return
     */
    public boolean isDirectOpen() {
        return mSP.getBoolean(DIRECT_OPEN, false);
    }

    public void clear() {
        // Staged like the setters. On apply, the editor runs the clear before any puts in the same
        // batch, whatever the call order. So clear(), then setDirectOpen(true), then save() leaves
        // only direct_open stored.
        mEditor.clear();
    }

    public void save() {
        // apply updates the in-memory values at once and writes to disk in the background without
        // reporting failure. Getters see the new values right after this call.
        mEditor.apply();
    }
}
