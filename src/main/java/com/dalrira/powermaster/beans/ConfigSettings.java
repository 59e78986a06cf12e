/*
 * Stores app settings in one private SharedPreferences file named by CONFIG_SETTING, reached
 * through a single lazily created instance. Each setter writes one key with apply(), which updates
 * the in-memory values at once and saves to disk in the background. Each getter reads its key with
 * a fixed default, so a value never set returns that default. The key strings are public so other
 * code can refer to them; changing one leaves earlier saved values under the old name unread.
 */
package com.dalrira.powermaster.beans;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class ConfigSettings {

    /**
     * Int switch with default -1 (defaultSwitch), so -1 means nothing has been stored yet unless a
     * caller stores -1 itself.
     */
    public final static String SWITCH_KEY = "switch";
    public static final String INTERVAL_TIME = "interval";
    public static final String ADV_DELAY = "adv_delay";
    public static final String WIFI_ONLY = "wifi_only";
    public static final String CONFIG_SETTING = "config_setting";
    public static final String MAGIC_SWITCH = "magic_switch";
    public static final String APPWALL_SWITCH = "appwall_switch";
    public static final String RECOMMEND_APP_SWITCH = "recommend_app_switch";
    public static final String DETAIL_PAGE_RECOMMEND_APP_SWITCH = "detail_page_recommend_app_switch";
    public static final String HOME_GIFTBOX_SWITCH = "home_giftbox_switch";
    public static final String INDUCTION_CONTROL = "induction";
    public static final String INDUCTION_INTERVAL = "induction_interval";
    public static final String CLEAN_WHITE_LIST = "clean_white_list";
    public static final String POWER_BALANCE_SWITCH = "power_balance_switch";
    public static final String POWER_BALANCE_ODER = "power_balance_order";
    private static final String UPGRADE_STATE = "upgrade_state";
    /**
     * Milliseconds in a minute; the charge-rate setters multiply by it before storing.
     */
    private static final long ONE_MINUTE = 60000;

    // 电池
    public static final String CHARGE_STAGE1_RATE = "charge_stage1_rate";
    public static final String CHARGE_STAGE2_RATE = "charge_stage2_rate";
    public static final String CHARGE_STAGE3_RATE = "charge_stage3_rate";

    public static final String HIGH_POWER_CONSUME = "high_power_consume";
    public static final String FAST_POWER_CONSUME = "fast_power_consume";
    public static final String HIGH_POWER_CONSUME_PROTECT = "high_power_consume_protect";
    public static final String FAST_POWER_CONSUME_PROTECT = "fast_power_consume_protect";

    public static final String CITY_NIGHT_SKIN_SHOW_STATE = "city_night_skin_show_state";

    /**
     * Defaults used by the getters when a key is absent; units are whatever callers store.
     */
    public static final int defaultAdvDelay = 48;
    public static final int defaultInterval = 0;
    public static final int defaultInductionInterval = 240;
    public static final boolean defaultMagicSwitch = true;
    public static final boolean defaultListAdvSwitch = true;
    public static final boolean defaultInductionControl = true;
    public static final boolean defaultWifiOnly = true;
    /**
     * Not a stored setting: getDefaultValue always returns this constant false.
     */
    private static final boolean defaultValue = false;
    public static final int defaultSwitch = -1;

    /**
     * JSON array of nine entries with the fields of ListAdvItem (category, hasAdv, show, weight),
     * weights 1 to 9 in list order; returned by getPowerBalanceOrder until an order has been
     * saved.
     */
    public static final String defaultOrder = "[{\"category\":\"game\", \"hasAdv\":false, \"show\":true,"
            + " \"weight\":1},"
            + "{\"category\":\"video\", \"hasAdv\":false,"
            + " \"show\":true, \"weight\":2},"
            + "{\"category\":\"music\", \"hasAdv\":false, \"show\":true, \"weight\":3},"
            + "{\"category\":\"news\", \"hasAdv\":false, \"show\":true, \"weight\":4},"
            + "{\"category\":\"cmm\", \"hasAdv\":false, \"show\":true, \"weight\":5},"
            + "{\"category\":\"shopping\", \"hasAdv\":false, \"show\":true, \"weight\":6},"
            + "{\"category\":\"call\", \"hasAdv\":false,"
            + " \"show\":true, \"weight\":7},"
            + "{\"category\":\"wifi\", \"hasAdv\":false,"
            + " \"show\":true, \"weight\":8},"
            + "{\"category\":\"standby\", \"hasAdv\":false,"
            + " \"show\":true, \"weight\":9}]";

    private SharedPreferences mSP;

    /**
     * Created on the first getInstance call and reused afterwards; the constructor keeps only the
     * preferences obtained from the application context, not the context passed in.
     */
    private static ConfigSettings instance = null;

    private ConfigSettings(Context c) {
        mSP = c.getApplicationContext().getSharedPreferences(CONFIG_SETTING, Context.MODE_PRIVATE);
    }

    /**
     * Later calls return the first instance whatever context they pass; the context is only used
     * on the first call.
     */
    public static ConfigSettings getInstance(Context c) {
        if (instance == null) {
            instance = new ConfigSettings(c);
        }
        return instance;
    }

    public int getSwitchValue() {
        return mSP.getInt(SWITCH_KEY, defaultSwitch);
    }
    public void setSwitchValue(int value) {
        mSP.edit().putInt(SWITCH_KEY, value).apply();
    }

    public int getIntervalTime() {
        return mSP.getInt(INTERVAL_TIME, defaultInterval);
    }

    public void setIntervalTime(int interval) {
        mSP.edit().putInt(INTERVAL_TIME, interval).apply();
    }

    public void setAdvDelay(int delay) {
        mSP.edit().putInt(ADV_DELAY, delay).apply();
    }

    public int getAdvDelay() {
        return mSP.getInt(ADV_DELAY, defaultAdvDelay);
    }

    public void setWifiOnly(boolean on) {
        mSP.edit().putBoolean(WIFI_ONLY, on).apply();
    }

    public boolean getWifiOnly() {
        return mSP.getBoolean(WIFI_ONLY, defaultWifiOnly);
    }

    public boolean getDefaultValue() {
        return defaultValue;
    }

    public boolean getMagicSwitch() {
        return mSP.getBoolean(MAGIC_SWITCH, defaultMagicSwitch);
    }

    public void setMagicSwitch(boolean on) {
        mSP.edit().putBoolean(MAGIC_SWITCH, on).apply();
    }

    /**
     * Unlike most switches here, the app wall defaults to off.
     */
    public boolean getAppWallSwitch() {
        return mSP.getBoolean(APPWALL_SWITCH, false);
    }

    public void setAppwallSwitch(boolean on) {
        mSP.edit().putBoolean(APPWALL_SWITCH, on).apply();
    }

    public void setInductionControl(boolean on) {
        mSP.edit().putBoolean(INDUCTION_CONTROL, on).apply();
    }

    public boolean getInductionControl() {
        return mSP.getBoolean(INDUCTION_CONTROL, defaultInductionControl);
    }

    public void setInductionInterval(int interval) {
        mSP.edit().putInt(INDUCTION_INTERVAL, interval).apply();
    }

    public int getInductionInterval() {
        return mSP.getInt(INDUCTION_INTERVAL, defaultInductionInterval);
    }
    public void setPowerBalanceSwitch(boolean isEnable){
        mSP.edit().putBoolean(POWER_BALANCE_SWITCH, isEnable).apply();
    }

    /**
     * Power balance defaults to enabled when never stored.
     */
    public boolean getPowerBalanceSwitch(){
        return mSP.getBoolean(POWER_BALANCE_SWITCH, true);
    }

    /**
     * Stores the JSON text as given; nothing here checks that it parses, and getPowerBalanceOrder
     * returns it unchanged.
     */
    public void setPowerBalanceOrder(String orderJson){
        mSP.edit().putString(POWER_BALANCE_ODER, orderJson).apply();
    }
    public String getPowerBalanceOrder(){
        return mSP.getString(POWER_BALANCE_ODER, defaultOrder);
    }

    public void setHomeGiftBoxSwitch(boolean show) {
        mSP.edit().putBoolean(HOME_GIFTBOX_SWITCH, show).apply();
    }

    /**
     * The gift box, recommend app and detail recommend switches take their default from the
     * caller, so two callers may see different values before anything is stored.
     */
    public boolean getHomeGiftBoxSwitch(boolean defaultValue) {
        return mSP.getBoolean(HOME_GIFTBOX_SWITCH, defaultValue);
    }

    public void setRecommendAppSwitch(boolean show) {
        mSP.edit().putBoolean(RECOMMEND_APP_SWITCH, show).apply();
    }

    public boolean getRecommendAppSwitch(boolean defaultValue) {
        return mSP.getBoolean(RECOMMEND_APP_SWITCH, defaultValue);
    }

    /**
     * Synchronized on this instance, as are getWhiteList and the night skin pair; the other
     * accessors are not.
     */
    public synchronized void setWhiteList(Set<String> packageNames){
        mSP.edit().putStringSet(CLEAN_WHITE_LIST, packageNames).apply();
    }

    /**
     * Returns null, not an empty set, when no white list has been saved, so callers must check for
     * null.
     */
    public synchronized Set<String> getWhiteList(){
       return mSP.getStringSet(CLEAN_WHITE_LIST, null);
    }

    /**
     * Stored under a private key, so only this pair of methods reads and writes it; default false.
     */
    public void setUpgradeState(boolean show){
        mSP.edit().putBoolean(UPGRADE_STATE, show).apply();
    }
    public boolean isUpgradeSuccess(){
        return mSP.getBoolean(UPGRADE_STATE, false);
    }

    /**
     * Stores rate times 60000 truncated to a long, so rate 1.5 is saved as 90000 and the getter
     * returns 90000, not 1.5; divide by ONE_MINUTE to get the float back, with fractions below
     * 1/60000 lost.
     */
    public void setChargeStage1Rate(float rate){
        mSP.edit().putLong(CHARGE_STAGE1_RATE, (long)(rate * ONE_MINUTE)).apply();
    }
    /**
     * Defaults are already in scaled form, the same scale the setter writes.
     */
    public long getChargeStage1Rate(){
        return mSP.getLong(CHARGE_STAGE1_RATE, 78457);
    }
    public void setChargeStage2Rate(float rate){
        mSP.edit().putLong(CHARGE_STAGE2_RATE, (long)(rate * ONE_MINUTE)).apply();
    }
    public long getChargeStage2Rate(){
        return mSP.getLong(CHARGE_STAGE2_RATE, 84476);
    }

    public void setChargeStage3Rate(float rate){
        mSP.edit().putLong(CHARGE_STAGE3_RATE, (long)(rate * ONE_MINUTE)).apply();
    }
    public long getChargeStage3Rate(){
        return mSP.getLong(CHARGE_STAGE3_RATE, 280641);
    }

    /**
     * Defaults for the four consumption thresholds are 10, 6, 12 and 8; the protect variants are
     * stored under separate keys and do not affect the plain ones.
     */
    public void setHighPowerConsume(int consume){
        mSP.edit().putInt(HIGH_POWER_CONSUME, consume).apply();
    }
    public int getHighPowerConsume(){
        return mSP.getInt(HIGH_POWER_CONSUME, 10);
    }


    public void setFastPowerConsume(int consume){
        mSP.edit().putInt(FAST_POWER_CONSUME, consume).apply();
    }
    public int getFastPowerConsume(){
        return mSP.getInt(FAST_POWER_CONSUME, 6);
    }

    public void setHighPowerConsumeProtect(int consume){
        mSP.edit().putInt(HIGH_POWER_CONSUME_PROTECT, consume).apply();
    }
    public int getHighPowerConsumeProtect(){
        return mSP.getInt(HIGH_POWER_CONSUME_PROTECT, 12);
    }


    public void setFastPowerConsumeProtect(int consume){
        mSP.edit().putInt(FAST_POWER_CONSUME_PROTECT, consume).apply();
    }
    public int getFastPowerConsumeProtect(){
        return mSP.getInt(FAST_POWER_CONSUME_PROTECT, 8);
    }

    public void setDetailRecommendAppSwitch(boolean show) {
        mSP.edit().putBoolean(DETAIL_PAGE_RECOMMEND_APP_SWITCH, show).apply();
    }

    public boolean getDetailRecommendAppSwitch(boolean defaultValue) {
        return mSP.getBoolean(DETAIL_PAGE_RECOMMEND_APP_SWITCH, defaultValue);
    }

    public synchronized void setCityNightSkinShowState(int showState) {
        mSP.edit().putInt(CITY_NIGHT_SKIN_SHOW_STATE, showState).apply();
    }

    /**
     * Defaults to 1 when no state has been saved.
     */
    public synchronized int getCityNightSkinShowState() {
        return mSP.getInt(CITY_NIGHT_SKIN_SHOW_STATE, 1);
    }

}
