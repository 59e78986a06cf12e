/*
 * Keeps upgrade details such as the remote version, download URL, upgrade mode, description,
 * source and APK path in the private upgrade_setting preferences through one process-wide
 * instance. Every setter and clear() only stage a change on a single shared editor; nothing
 * reaches the file until save() calls apply(). Getters read the stored values, so they do not see
 * staged edits before save(). saveUpgradeConfig maps one feature/value pair from a config entry
 * onto the private setters, with silent mode holding back some keys.
 */
package com.dalrira.powermaster.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;

public class UpgradePrefs {
    private static final String DOWNLOADED_VERSION = "downloaded_version";
    private static final String VERSION_CODE = "version_code";
    private static final String DOWNLOAD_URL = "download_url";
    private static final String UPGRADE_WAY = "upgrade_way";
    private static final String UPGRADE_DESC = "upgrade_desc";
    private static final String UPGRADE_SETTING = "upgrade_setting";
    private static final String APK_PATH = "apk_path";
    private static final String UPGRADE_SOURCE = "upgrade_source";
    private static final String CHANNEL = "channel";
    /**
     * Compared with the remote_api string resource to choose the default upgrade mode.
     */
    private static final String DOMESTIC_API = "getRemoteCtrl";

    private static volatile UpgradePrefs sInstance = null;


    private Context mContext;
    private SharedPreferences mSP;
    /**
     * One editor for the whole lifetime of the instance: edits from separate calls pile up on it
     * until save().
     */
    private SharedPreferences.Editor mEditor;
    private boolean isSlient;


    private UpgradePrefs(Context context) {
        mContext = context;
        mSP = mContext.getSharedPreferences(UPGRADE_SETTING, Context.MODE_PRIVATE);
        mEditor = mSP.edit();
        // True when the remote_api resource equals DOMESTIC_API; read only as the fallback in
        // getUpgradeWay.
        isSlient = context.getResources().getString(R.string.remote_api).equals(DOMESTIC_API);
    }

    public static UpgradePrefs getInstance(Context context) {
        // Double-checked locking on the volatile field builds the instance once; the application
        // context is kept, not the one passed in.
        if (sInstance == null) {
            synchronized (UpgradePrefs.class) {
                if (sInstance == null) {
                    sInstance = new UpgradePrefs(context.getApplicationContext());
                }
            }
        }

        return sInstance;
    }

    public int getRemoteVersion() {
        return mSP.getInt(VERSION_CODE, -1);
    }

    public int getCompatRemoteVersion() {
        // Reads the separate key VersionCode, not version_code; -1 when absent.
        return mSP.getInt("VersionCode", -1);
    }

    private void setRemoteVersion(int value) {
        mEditor.putInt(VERSION_CODE, value);
    }

    public int getDownloadedVersion() {
        return mSP.getInt(DOWNLOADED_VERSION, 0);
    }

    public void setDownloadedVersion(int value) {
        mEditor.putInt(DOWNLOADED_VERSION, value);
    }

    public String getDownloadUrl() {
        return mSP.getString(DOWNLOAD_URL, null);
    }

    private void setDownloadUrl(String value) {
        mEditor.putString(DOWNLOAD_URL, value);
    }

    public String getApkPath() {
        return mSP.getString(APK_PATH, null);
    }

    public void setApkPath(String value) {
        mEditor.putString(APK_PATH, value);
    }

    private void setUpgradeWay(boolean value) {
        mEditor.putBoolean(UPGRADE_WAY, value);
    }

    public boolean getUpgradeWay() {
        // With no stored value, the mode follows isSlient.
        return mSP.getBoolean(UPGRADE_WAY, isSlient);
    }

    public String getUpgradeDesc() {
        // Falls back to the upgrade_note string resource when no description was saved.
        return mSP.getString(UPGRADE_DESC, mContext.getResources().getString(R.string.upgrade_note));
    }

    private void setUpgradeDesc(String value) {
        mEditor.putString(UPGRADE_DESC, value);
    }

    private void setUpgradeSource(int value) {
        mEditor.putInt(UPGRADE_SOURCE, value);
    }

    public int getUpgradeSource() {
        return mSP.getInt(UPGRADE_SOURCE, -1);
    }

    public void clear() {
        // Staged like the setters: the file is emptied only when save() runs.
        mEditor.clear();
    }

    public void save() {
        // Writes all staged edits asynchronously; values from the setters or saveUpgradeConfig are
        // not stored until this is called.
        mEditor.apply();
    }


    public void saveUpgradeConfig(FeatureConfigEntry config, boolean isSilent) {
        try {
            // The feature name must equal one of the preference key strings to be handled; any
            // other key is ignored.
            String key = config.getFeature();
            String value = config.getValue();

            if(Constants.DBG) {
                Log.d(Constants.TAG, "Key is " + key + ",value is " + value);
            }

            if (key != null) {
                switch (key) {
                    case VERSION_CODE:
                        // A non-numeric or null value throws here; the catch below logs it and
                        // nothing is staged for this key.
                        setRemoteVersion(Integer.parseInt(value));
                        break;
                    case DOWNLOAD_URL:
                        // In silent mode the URL is never replaced, and a blank value keeps the
                        // old one.
                        if (!isSilent && value != null && !value.trim().equals("")) {
                            setDownloadUrl(value);
                        }
                        break;
                    case UPGRADE_WAY:
                        if (!isSilent) {
                            // parseBoolean gives true only for "true" in any letter case; null or
                            // any other text stores false.
                            setUpgradeWay(Boolean.parseBoolean(value));
                        }
                        break;
                    case UPGRADE_DESC:
                        if (value != null && !value.trim().equals("")) {
                            setUpgradeDesc(value);
                        }
                        break;
                    case UPGRADE_SOURCE:
                        // Silent mode forces source 1 whatever the value says; otherwise a
                        // non-numeric value throws and is caught below.
                        if (isSilent) {
                            setUpgradeSource(1);
                        } else {
                            setUpgradeSource(Integer.parseInt(value));
                        }
                        break;
                }
            }
        } catch (Exception e) {
            // Any parsing failure ends here, so a bad entry skips only its own key and does not
            // reach the caller.
            Log.e(Constants.TAG, e.getMessage());
        }
    }
}
