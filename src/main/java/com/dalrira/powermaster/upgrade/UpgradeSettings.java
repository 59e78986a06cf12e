/*
 * Stores upgrade state in the private "upgrade_setting" preferences file through one shared
 * instance. The config handler and UpdateDataService write to it and InstallHelper reads it back,
 * so all of them use the same keys. Each setter uses apply, which updates the in-memory values at
 * once and writes to disk later.
 */
package com.dalrira.powermaster.upgrade;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrira.powermaster.R;

public class UpgradeSettings {
    private static final String UPGRADE_SETTING = "upgrade_setting";
    private static final String DOWNLOADED_VERSION = "downloaded_version";
    private static final String APK_PATH = "apk_path";
    private static final String DOMESTIC_API = "getRemoteCtrl";

    private SharedPreferences mSP;
    private Context mContext;
    private static UpgradeSettings instance = null;
    /**
     * True when the remote_api resource equals "getRemoteCtrl"; it is the default upgrade way when
     * none has been stored.
     */
    private boolean isSlient;

    private UpgradeSettings(Context ctx) {
        mContext = ctx;
        mSP = mContext.getSharedPreferences(UPGRADE_SETTING, Context.MODE_PRIVATE);
        isSlient = mContext.getResources().getString(R.string.remote_api).equals(DOMESTIC_API);
    }

    public static UpgradeSettings getInstance(Context ctx) {
        // Created on first use with the application context; later calls return that instance and
        // ignore their argument.
        if (instance == null) {
            instance = new UpgradeSettings(ctx.getApplicationContext());
        }
        return instance;
    }

    public int getRemoteVersion() {
        // -1 means no remote version has been received yet.
        return mSP.getInt(ConfigItem.VERSION_CODE, -1);
    }

    public int getCompatRemoteVersion() {
        return mSP.getInt("VersionCode", -1); // A compat changes
    }

    void setRemoteVersion(int remoteVersion) {
        mSP.edit().putInt(ConfigItem.VERSION_CODE, remoteVersion).apply();
    }

    public int getDownloadedVersion() {
        // Defaults to 0 until a download has been recorded.
        return mSP.getInt(DOWNLOADED_VERSION, 0);
    }

    void setDownloadedVersion(int version) {
        mSP.edit().putInt(DOWNLOADED_VERSION, version).apply();
    }

    public String getDownloadUrl() {
        return mSP.getString(ConfigItem.DOWNLOAD_URL, null);
    }

    void setDownloadUrl(String url) {
        mSP.edit().putString(ConfigItem.DOWNLOAD_URL, url).apply();
    }

    public String getApkPath() {
        return mSP.getString(APK_PATH, null);
    }

    void setApkPath(String path) {
        mSP.edit().putString(APK_PATH, path).apply();
    }

    void setUpgradeWay(boolean way) {
        mSP.edit().putBoolean(ConfigItem.UPGRADE_WAY, way).apply();
    }

    public boolean getUpgradeWay() {
        return mSP.getBoolean(ConfigItem.UPGRADE_WAY, isSlient);
    }

    public String getUpgradeDesc() {
        // Falls back to the upgrade_note string resource when no description was stored.
        return mSP.getString(ConfigItem.UPGRADE_DESC, mContext.getResources().getString(R.string.upgrade_note));
    }

    void setUpgradeDesc(String desc) {
        mSP.edit().putString(ConfigItem.UPGRADE_DESC, desc).apply();
    }

    void setUpgradeSource(int source) {
        mSP.edit().putInt(ConfigItem.UPGRADE_SOURCE, source).apply();
    }

    public int getUpgradeSource() {
        return mSP.getInt(ConfigItem.UPGRADE_SOURCE, -1);
    }
}
