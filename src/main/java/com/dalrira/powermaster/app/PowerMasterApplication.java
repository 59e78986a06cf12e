/*
 * Holds process-wide shared state in memory: three AdData card slots, ad, banner and page flags, a
 * type int and an int-to-int table, all lost when the process ends. onCreate marks the instance
 * created and, only under the package name "com.dalrira.powermasterintl", starts
 * BusinessManagerService with an APP_RESTART action. Two observer lists are one-shot:
 * notifySdkInitDone and applyPermissionState call every registered observer and then drop the
 * list. Lifecycle callbacks, also limited to that package, track the app wall activity so
 * finishAppWall can close it.
 */
package com.dalrira.powermaster.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;

import com.dalrira.powermaster.ads.AdData;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.data.prefs.ConfigPreferences;
import com.dalrira.powermaster.data.prefs.UserSettings;
import com.dalrira.powermaster.services.BusinessManagerService;

import java.util.ArrayList;
import java.util.List;

public class PowerMasterApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * volatile, so a read on another thread sees the latest write from onCreate or clearCreated.
     */
    private volatile boolean created;
    private int type;

    private AdData firstCard = null;
    private AdData secondCard = null;
    private AdData thirdCard = null;
    private boolean hasShownAd = false;
    private boolean pageEnabled = true;

    private boolean bannerShown;

    private Activity appWallActivity;
    private List<SdkInitStateObserver> sdkInitObservers;
    private boolean sdkInitDone;
    private static final String appWallActivityName = "com.holaverse.ad.appwall.AppWallActivity";
    private boolean lifecycleRegistered;

    private List<PermissionGrantedObserver> permissionObservers;
    private int permissionState;

    private SparseIntArray keyValues = new SparseIntArray();

    public void setHasShownAd(boolean hasShown) {
        this.hasShownAd = hasShown;
    }

    public boolean hasShownAd() {
        return hasShownAd;
    }

    public AdData getFirstCard() {
        return firstCard;
    }

    public void setFirstCard(AdData adData) {
        this.firstCard = adData;
    }

    public AdData getThirdCard() {
        return thirdCard;
    }

    public void setThirdCard(AdData adData) {
        this.thirdCard = adData;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the service is started, so isCreated already returns true by the time the
        // service runs.
        created = true;
        startRestartService();
    }

    private void startRestartService() {
        // Under any other package name no service is started.
        if ("com.dalrira.powermasterintl".equals(getPackageName())) {
            Intent service = new Intent("com.dalrira.powermaster.APP_RESTART");
            service.setClass(this, BusinessManagerService.class);
            startService(service);
        }
    }

    public boolean isCreated() {
        return created;
    }

    public void clearCreated() {
        created = false;
    }

    public void addSdkInitObserver(SdkInitStateObserver observer) {
        if (sdkInitObservers == null) {
            sdkInitObservers = new ArrayList<>();
        }
        sdkInitObservers.add(observer);
    }

    /**
     * Observers are called in the order they were added. The list is then dropped, so an observer
     * added afterwards goes into a new list and is called only if this method runs again; callers
     * can check isSdkInitDone first.
     */
    public void notifySdkInitDone() {
        if (sdkInitObservers != null) {
            for (SdkInitStateObserver observer : sdkInitObservers) {
                observer.onSdkInitDone();
            }
        }
        sdkInitDone = true;
        sdkInitObservers = null;
    }

    public boolean isSdkInitDone() {
        return sdkInitDone;
    }

    public void addPermissionObserver(PermissionGrantedObserver observer) {
        if (permissionObservers == null) {
            permissionObservers = new ArrayList<>();
        }
        permissionObservers.add(observer);
    }

    public void removePermissionObserver(PermissionGrantedObserver observer) {
        if (permissionObservers != null) {
            permissionObservers.remove(observer);
        }
    }

    /**
     * The state is saved to UserSettings before observers run. Every observer gets
     * onPermissionGranted whatever the state value is, and then the list is cleared.
     */
    public void applyPermissionState(int state) {
        permissionState = state;
        UserSettings.getInstance(this).setPermissionGrantedState(state);

        if (permissionObservers != null) {
            for (PermissionGrantedObserver observer : permissionObservers) {
                observer.onPermissionGranted();
            }
        }
        permissionObservers = null;
    }

    /**
     * Trace: an in-memory state of 3 returns true at once; with neither default mode nor the
     * express dialog enabled it also returns true. Otherwise the saved state is reloaded. For
     * example, a saved state of 0 under the intl package returns false, while under another
     * package it returns true only if the user is eligible and forced-link network is set.
     */
    public boolean isForcedLinkRequired() {
        if (permissionState == 3) {
            return true;
        }
        if (PowerMasterUtils.isDefaultMode() || PowerMasterUtils.isExpressDialogEnabled()) {
            // This overwrites the in-memory value with the saved one, so a later call can return
            // early at the state-3 check.
            permissionState = UserSettings.getInstance(this).getPermissionGrantedState();
            if (permissionState != 3) {
                if (!"com.dalrira.powermasterintl".equals(this.getPackageName())
                        && PowerMasterUtils.isUserEligible(this, true)
                        && ConfigPreferences.getInstance(this).getIsForcedLinkNetwork()) {
                    return true;
                }
                return false;
            }
            return true;
        }
        return true;
    }


    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public AdData getSecondCard() {
        return secondCard;
    }

    public void setSecondCard(AdData adData) {
        this.secondCard = adData;
    }

    public void setBannerShown(boolean bannerShown) {
        this.bannerShown = bannerShown;
    }

    public boolean isBannerShown() {
        return bannerShown;
    }

    public void setPageEnabled(boolean pageEnabled) {
        this.pageEnabled = pageEnabled;
    }

    public boolean isPageEnabled() {
        return pageEnabled;
    }

    /**
     * The flag stops a second registration, which would deliver every lifecycle callback twice.
     */
    public void registerLifecycle() {
        if ("com.dalrira.powermasterintl".equals(getPackageName()) && !lifecycleRegistered) {
            lifecycleRegistered = true;
            registerActivityLifecycleCallbacks(this);
        }
    }

    public void unregisterLifecycle() {
        if ("com.dalrira.powermasterintl".equals(getPackageName()) && lifecycleRegistered) {
            lifecycleRegistered = false;
            unregisterActivityLifecycleCallbacks(this);
        }
    }

    /**
     * Does nothing unless callbacks were registered before the app wall activity was created,
     * because only then is the reference set.
     */
    public void finishAppWall() {
        if (appWallActivity != null) {
            appWallActivity.finish();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Matched by fully qualified name string, so that class need not be on the compile
        // classpath.
        if (activity.getClass().getName().equals(appWallActivityName)) {
            appWallActivity = activity;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared on destroy so the activity is not held and finishAppWall is not called on a
        // destroyed instance.
        if (activity.getClass().getName().equals(appWallActivityName)) {
            appWallActivity = null;
        }
    }

    public interface PermissionGrantedObserver {
        void onPermissionGranted();
    }

    public interface SdkInitStateObserver {
        void onSdkInitDone();
    }


    public void putKeyValue(int key, int value) {
        keyValues.put(key, value);
    }
    /**
     * Absent keys read as 0, so a stored 0 cannot be told apart from a missing key.
     */
    public int getKeyValue(int key) {
        return keyValues.get(key, 0);
    }
}
