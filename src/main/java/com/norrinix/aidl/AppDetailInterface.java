/*
 * Lets this process receive ad, download and recommendation calls from another process over
 * Binder. init stores the context and binds AppDetailService; when the connection arrives, the
 * returned binder is wrapped as an IAppDetailInterfaceRegister and this object registers itself
 * under the current process name, so the service side can later call into it. Each incoming call
 * then goes to the AdInfoCache singleton, keyed by ad id. Recommendation requests go instead to
 * RecommendAppLoader, whose outcome is relayed back through the caller's callback. init must run
 * before any incoming call that needs the context, such as onAdShow.
 */
package com.norrinix.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.norrinix.activities.details.loader.AdInfoCache;
import com.norrinix.activities.details.loader.RecommendAppLoader;
import com.norrinix.common.log.Logger;
import com.norrinix.utils.ProcessUtils;
import com.norrinix.service.AppDetailService;

import java.util.List;

public class AppDetailInterface extends IAppDetailInterface.Stub {
    private static final String TAG = "AppDetailInterface";

    private Context mContext;
    private IAppDetailInterfaceRegister appDetailInterfaceRegister;
    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static AppDetailInterface mInstance;

    public static AppDetailInterface getInstance() {
        if (mInstance == null) {
            mInstance = new AppDetailInterface();
        }
        return mInstance;
    }


    /**
     * Call once, before this object is used: the stored context is needed both to bind the service
     * and by onAdShow to build a view.
     */
    public void init(Context context) {
        mContext = context;
        bindService();
    }

    private void bindService() {
        Intent intent = new Intent(mContext, AppDetailService.class);
        Logger.debug(TAG, "bindService, AppDetailService");
        // BIND_AUTO_CREATE starts the service if it is not running; registration happens only
        // later, in onServiceConnected.
        mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface returns the local object when the service lives in this same process and
            // a proxy otherwise; it gives null only for a null binder, which the check below
            // guards against.
            appDetailInterfaceRegister = IAppDetailInterfaceRegister.Stub.asInterface(service);
            Logger.debug(TAG, "onServiceConnected. appDetailInterfaceRegister: " + appDetailInterfaceRegister);
            if (appDetailInterfaceRegister != null) {
                try {
                    // The process name is the register's key, so registering again from the same
                    // process replaces the earlier entry there.
                    String processName = ProcessUtils.getProcessName(mContext);
                    appDetailInterfaceRegister.register(processName, AppDetailInterface.this);
                } catch (Exception e) {
                    Logger.debug(TAG, "register AppDetailInterface exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    public void removeAdInfoFromCache(String adId) throws RemoteException {
        AdInfoCache.getInstance().removeDownloadAdInfo(adId);
    }

    @Override
    public void removeLoaderAdInfo(String adId) throws RemoteException {
        AdInfoCache.getInstance().removeAdInfo(adId);
    }

    @Override
    public void clearAdInfoView(String adId) throws RemoteException {
        AdInfoCache.getInstance().startDownload(adId);
    }

    @Override
    public void requestDownloadApp(String adId) throws RemoteException {
        AdInfoCache.getInstance().requestDownloadApp(adId);
    }

    @Override
    public void requestPause(String adId) throws RemoteException {
        AdInfoCache.getInstance().requestPause(adId);
    }

    @Override
    public void onAdShow(String adId, RemoteViews remoteViews) throws RemoteException {
        // A fresh ImageView built from the stored context is handed to the cache for this ad;
        // without init the context is still null here.
        ImageView iconIv = new ImageView(mContext);
        AdInfoCache.getInstance().showAd(adId, iconIv);
    }

    @Override
    public void onAdClicked(String adId, RemoteViews remoteViews, int location, int x, int y, int actionArea) throws RemoteException {
        AdInfoCache.getInstance().clickAd(adId, location, x, y, actionArea);
    }

    @Override
    public void onComponentClicked(String adId, RemoteViews remoteViews, int location, int x, int y, int actionArea) throws RemoteException {
        AdInfoCache.getInstance().clickComponent(adId, location, x, y, actionArea);
    }

    @Override
    public void loadRecommendApps(String pkgName, String content, final ILoadAppCallback callback) throws RemoteException {
        // The remote callback is wrapped in a local LoadCallback, so the loader itself deals with
        // no Binder calls.
        RecommendAppLoader.loadRecommendApps(pkgName, content, new RecommendAppLoader.LoadCallback() {
            @Override
            public void success(List<AppDetails> data) {
                // A failure calling back into the requesting process, such as a RemoteException
                // when it has died, is logged and swallowed so it does not escape into the loader.
                try {
                    callback.success(data);
                } catch (Exception e) {
                    Logger.debug(TAG, "loadRecommendApps. callback.success exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void fail(String error) {
                try {
                    callback.fail(error);
                } catch (Exception e) {
                    Logger.debug(TAG, "loadRecommendApps. callback.fail exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void addDownloadAppListener(String adId, IDownloadAppListener downloadAppListener) throws RemoteException {
        AdInfoCache.getInstance().registerListener(adId, downloadAppListener);
    }

    @Override
    public void removeDownloadAppListener(String adId) throws RemoteException {
        AdInfoCache.getInstance().unregisterListener(adId);
    }
}
