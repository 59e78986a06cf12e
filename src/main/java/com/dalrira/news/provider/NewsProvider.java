/*
 * Connects a news feed session to a host. The constructor records the request and registers with
 * TaskExecutor. init holds and configures the shared utilities, starts stats reporting and builds
 * the FeedDataLoader and ConfigManager. destroy tears all of it down. requestFeeds, onStart,
 * onStop, enter and leave do nothing until init has set mIsInitial, and nothing once destroy has
 * set mDestroyed. Host events reach the loader, the ConfigManager, an optional HostLifeListener
 * and an optional LifeCycleListener in one of two ways: through the public
 * onStart/onStop/enter/leave calls, or, when caching is enabled, through an activity lifecycle
 * callback attached in init. ConfigManager reports changes back through the two listener methods
 * at the end.
 */
package com.dalrira.news.provider;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.annotation.KeepClass;
import com.dalrira.news.annotation.KeepSource;
import com.dalrira.news.callback.FeedDataLoader;
import com.dalrira.news.callback.LoadCallback;
import com.dalrira.news.common2.HostLifeListener;
import com.dalrira.news.config.ChannelConfig;
import com.dalrira.news.config.ConfigManager;
import com.dalrira.news.config.ConfigManager.FactoryConfigListener;
import com.dalrira.news.config.ConfigManager.TableConfigListener;
import com.dalrira.news.config.TableConfig;
import com.dalrira.news.time.ntp.NoviceGuard;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.model.FeedRequest;
import com.dalrira.news.sdk.device.DeviceIdentifier;
import com.dalrira.news.sdk.report.EventSender;
import com.dalrira.news.sdk.report.LogLevel;
import com.dalrira.news.sdk.report.ReportConfig;
import com.dalrira.news.service.NewsBrowserService;
import com.dalrira.news.utils.ActivityLifeCycleUtils;
import com.dalrira.news.utils.ActivityLifeCycleUtils.ActivityLifeCycleCallback;
import com.dalrira.news.utils.ApkDownloader;
import com.dalrira.news.utils.AppUtils;
import com.dalrira.news.utils.CollectionUtils;
import com.dalrira.news.utils.DeviceInfo;
import com.dalrira.news.utils.EventTracker;
import com.dalrira.news.utils.GcWatcher;
import com.dalrira.news.utils.ImageLoader;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.Preconditions;
import com.dalrira.news.utils.ResourceHolder;
import com.dalrira.news.utils.TaskExecutor;
import com.dalrira.news.utils.TaskExecutor.Task;
import com.dalrira.news.utils.TaskExecutor.TaskListener;
import com.dalrira.news.utils.ThreadUtils;
import com.dalrira.news.utils.ThreadUtils2;

import java.util.ArrayList;
import java.util.List;

@KeepClass
public class NewsProvider implements FactoryConfigListener, TableConfigListener, TaskListener {
    private static final String TAG = "NewsProvider";

    private static void LOGD(String format, Object... args) {
        Logger.debug(TAG, format, args);
    }

    /**
     * Gives every ActivityLifeCycleCallback method an empty body, so a host passed to
     * setLifeCycleListener overrides only the events it needs. The provider calls it after its own
     * handling of each event.
     */
    public static abstract class LifeCycleListener implements ActivityLifeCycleCallback {

        @Override
        public void onAttached() {
        }

        @Override
        public void onCreate2() {
        }

        @Override
        public void onStart2() {
        }

        @Override
        public void onResume2() {
        }

        @Override
        public void onPause2() {
        }

        @Override
        public void onStop2() {
        }

        @Override
        public void onDestroy2() {
        }

        @Override
        public void onDetach2() {
        }
    }

    private NewsRequest mNewsRequest;

    /**
     * Context for permission checks and for attaching and detaching the lifecycle callback. With
     * the three-argument constructor it can differ from the request's own context.
     */
    private Context mContext;

    private LifeCycleListener mLifeCycleListener;

    private HostLifeListener mHostLifeListener;

    private ConfigManager mConfigCenter;

    private FeedDataLoader mFeedDataLoader;

    private FactoryConfigListener mOnFactoryListConfigChangedListener;

    private TableConfigListener mOnTableConfigChangedListener;

    /**
     * Set by destroy and never cleared, so a destroyed provider stays inert. The lifecycle onStop2
     * callback also checks it.
     */
    private boolean mDestroyed = false;

    /**
     * Seeded from isNewsEnabled, set true by a user-driven enter and false by a user-driven leave.
     * When getStateMonitorMode returns 2, it decides whether automatic enter and leave calls are
     * skipped.
     */
    private boolean mUserEnter = false;

    /**
     * Set only at the end of init's synchronous setup, after the loader and ConfigManager exist.
     * The guarded public methods rely on that order.
     */
    private boolean mIsInitial = false;

    /**
     * Only records state and registers with TaskExecutor. No loader or ConfigManager exists until
     * init runs.
     */
    public NewsProvider(NewsRequest request, Context interceptor,
            TableConfigListener onConfigChangedListener) {
        LOGD("instant NewsProvider");

        // verify
        Preconditions.requireAllNonNull(request);

        mContext = interceptor;
        // initialize
        mDestroyed = false;
        mNewsRequest = request;
        mOnTableConfigChangedListener = onConfigChangedListener;
        mUserEnter = mNewsRequest.isNewsEnabled();

        // after initialize
        TaskExecutor.addListener(this);
        // Together with the addListener call above, this is undone at destroy time:
        // releaseCommonResources removes the listener and its TaskExecutor release Runnable calls
        // postIdle.
        TaskExecutor.cancelIdle();
    }

    /**
     * Uses the request's own context for permission and lifecycle work, and installs no
     * table-config listener.
     */
    public NewsProvider(NewsRequest request) {
        this(request, request.getContext(), null);
    }

    public void setHostLifeListener(HostLifeListener listener) {
        mHostLifeListener = listener;
    }

    /**
     * Registers this provider as holder of seven shared utilities. releaseCommonResources releases
     * the same seven, each with its own cleanup Runnable.
     */
    private void holdCommonResources() {
        ResourceHolder.holdResource(Logger.class,           this);
        ResourceHolder.holdResource(GcWatcher.class,        this);
        ResourceHolder.holdResource(ImageLoader.class,      this);
        ResourceHolder.holdResource(ApkDownloader.class,    this);
        ResourceHolder.holdResource(EventTracker.class,     this);
        ResourceHolder.holdResource(NewsBrowserService.class, this);
        ResourceHolder.holdResource(TaskExecutor.class,     this);
    }

    /**
     * Runs in this order: resources are held before any utility is configured, then logging,
     * images and stats are set up, the request is shared with AdProvider, and the loader and
     * ConfigManager are built. mIsInitial becomes true only after ConfigManager.init, so guarded
     * methods cannot reach a null loader or config center through this path.
     */
    public void init() {
        // resources hold
        holdCommonResources();

        dumpSDKEnv();

        initTools();

        initStatAgent();

        AdProvider.setSharedRequest(mNewsRequest);
        mFeedDataLoader = new FeedDataLoader(mNewsRequest);
        // Passes this as both config listeners, so ConfigManager changes arrive at
        // onFactoryConfigChanged and onTableConfigChanged.
        mConfigCenter = new ConfigManager(mNewsRequest, this, this);
        mConfigCenter.init();
        mIsInitial = true;

        // The lifecycle callback is attached only when caching is enabled, and through a
        // ThreadUtils2 post rather than inline. Without it the host must call onStart, onStop,
        // enter and leave itself.
        if (mNewsRequest.isCacheEnabled()) ThreadUtils2.post(new Runnable() {
            @Override
            public void run() {
                ActivityLifeCycleUtils.attachListener(mContext, new ActivityLifeCycleCallback() {
                    @Override
                    public void onAttached() {
                        LOGD("LifeCycle %s", "onAttach");
                        if (mLifeCycleListener != null) mLifeCycleListener.onAttached();
                    }

                    @Override
                    public void onCreate2() {
                        LOGD("LifeCycle %s", "onCreate");
                        // Passes false, so when getStateMonitorMode returns 2 this automatic enter
                        // is skipped if the user has already entered.
                        enter(false);
                        if (mLifeCycleListener != null) mLifeCycleListener.onCreate2();
                    }

                    @Override
                    public void onStart2() {
                        LOGD("LifeCycle %s", "onStart");
                        // Same sequence as the public onStart, but without its destroyed and
                        // initialised check.
                        mConfigCenter.refreshIfStale();
                        mFeedDataLoader.start();
                        if (mHostLifeListener != null) mHostLifeListener.start();
                        if (mLifeCycleListener != null) mLifeCycleListener.onStart2();
                    }

                    @Override
                    public void onResume2() {
                        LOGD("LifeCycle %s", "onResume");
                        if (mLifeCycleListener != null) mLifeCycleListener.onResume2();
                    }

                    @Override
                    public void onPause2() {
                        LOGD("LifeCycle %s", "onPause");
                        if (mLifeCycleListener != null) mLifeCycleListener.onPause2();
                    }

                    @Override
                    public void onStop2() {
                        LOGD("LifeCycle %s", "onStop");
                        // Returns early after destroy, because destroy has set the loader and
                        // ConfigManager to null.
                        if (mDestroyed) return;
                        if (mNewsRequest.isDebug()) clearMemoryCache();
                        
                        mConfigCenter.onBackground();
                        mFeedDataLoader.stop();
                        if (mHostLifeListener != null) mHostLifeListener.stop();
                        if (mLifeCycleListener != null) mLifeCycleListener.onStop2();
                    }

                    @Override
                    public void onDestroy2() {
                        LOGD("LifeCycle %s", "onDestroy");
                        if (mLifeCycleListener != null) mLifeCycleListener.onDestroy2();
                    }

                    @Override
                    public void onDetach2() {
                        LOGD("LifeCycle %s", "onDetach");
                        // Leaves automatically, then detaches this callback, so no further events
                        // arrive for this context.
                        leave(false);
                        ActivityLifeCycleUtils.detachListener(mContext);
                        if (mLifeCycleListener != null) mLifeCycleListener.onDetach2();
                    }
                });
            }
        });

        // Runs last, after the lifecycle attach has been queued.
        requestPermission();
    }

    /**
     * Clears only the image cache. onStop and onStop2 call it when the request is in debug mode.
     */
    public void clearMemoryCache() {
        LOGD("clearMemoryCache");
        ImageLoader.clearCache();
    }

    /**
     * Hands ResourceHolder one cleanup Runnable per held class, paired with this holder.
     */
    private void releaseCommonResources() {
        ResourceHolder.releaseResource(Logger.class,           this, new Runnable() {
            @Override
            public void run() {
                Logger.clearPool();
            }
        });
        ResourceHolder.releaseResource(GcWatcher.class,        this, new Runnable() {
            @Override
            public void run() {
                GcWatcher.reset();
            }
        });
        ResourceHolder.releaseResource(ImageLoader.class,      this, new Runnable() {
            @Override
            public void run() {
                if (ImageLoader.isInitialized()) ImageLoader.getInstance().destroy();
            }
        });
        ResourceHolder.releaseResource(ApkDownloader.class,    this, new Runnable() {
            @Override
            public void run() {
                if (ApkDownloader.isInitialized()) ApkDownloader.getInstance().release();
            }
        });
        ResourceHolder.releaseResource(EventTracker.class,     this, new Runnable() {
            @Override
            public void run() {
                EventTracker.release();
            }
        });
        ResourceHolder.releaseResource(NewsBrowserService.class, this, new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = mNewsRequest.getAppContext();

                    // Sends the destroy action to NewsBrowserService through startService on the
                    // application context. Any exception is printed and kept inside the Runnable.
                    Intent intent = new Intent("com.dalrira.news.service.NewsBrowserService.ACTION_DESTROY");
                    intent.setClass(context, NewsBrowserService.class);
                    context.startService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The task listener is removed before TaskExecutor itself is released.
        TaskExecutor.removeListener(this);
        ResourceHolder.releaseResource(TaskExecutor.class,     this, new Runnable() {
            @Override
            public void run() {
                TaskExecutor.postIdle(60000L);
            }
        });
    }

    /**
     * Synchronized and guarded, so only the first call after init does any work, and a call before
     * init leaves mDestroyed false. It destroys and nulls the loader, the host listener and the
     * ConfigManager in that order, then clears input method views, queues the callback detach and
     * releases the shared resources.
     */
    public synchronized void destroy() {
        LOGD("destroy");
        if (!mDestroyed && mIsInitial) {
            mDestroyed = true;

            if (mFeedDataLoader != null) {
                mFeedDataLoader.destroy();
                mFeedDataLoader = null;
            }

            if (mHostLifeListener != null) {
                mHostLifeListener.destroy();
                mHostLifeListener = null;
            }

            if (mConfigCenter != null) {
                mConfigCenter.destroy();
                mConfigCenter = null;
            }

            AppUtils.clearInputMethodViews(mNewsRequest.getAppContext());
            // Detaches through a ThreadUtils2 post, the same path init used to attach.
            ThreadUtils2.post(new Runnable() {
                @Override
                public void run() {
                    ActivityLifeCycleUtils.detachListener(mContext);
                }
            });

            releaseCommonResources();
        }
    }

    /**
     * Only when Logger.logEnabled is true, it warms GcWatcher and then logs device config, build,
     * metrics and the request between two separator lines.
     */
    private void dumpSDKEnv() {
        LOGD("dumpSDKEnv");
        if (Logger.logEnabled) {
            GcWatcher.warmUp();

            Resources resources = mNewsRequest.getAppContext().getResources();
            Logger.debug("=======================================================================");
            Logger.debug("ENV", "android config = %s", DeviceInfo.getConfigInfo(resources));
            Logger.debug("ENV", "android build = %s", DeviceInfo.getBuildInfo());
            Logger.debug("ENV", "android metrics = %s", DeviceInfo.getMetricsInfo(resources));
            Logger.debug("ENV", "request args = %s", mNewsRequest);
            Logger.debug("=======================================================================");
        }
    }

    /**
     * Applies only on Android M or later, for apps whose targetSdkVersion is at least 23. Of six
     * fixed permissions it requests only those not yet granted, and makes no request when all are
     * granted. Any exception, including one from casting the request context to Activity, is
     * printed and swallowed.
     */
    private void requestPermission() {
        LOGD("requestPermission");

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int targetSdkVersion = mNewsRequest.getContext().getApplicationInfo().targetSdkVersion;
                if (targetSdkVersion >= 23) {
                    final String[] neededPermissions = {
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_SETTINGS, Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET
                    };
                    List<String> requestList = new ArrayList<String>();
                    for (String neededPermission : neededPermissions) {
                        int permissionCheck = ContextCompat.checkSelfPermission(mContext, neededPermission);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            LOGD("permission %s not granted", neededPermission);
                            requestList.add(neededPermission);
                        }
                    }
                    if (requestList.size() > 0) {
                        String[] requestArray = new String[requestList.size()];
                        requestList.toArray(requestArray);
                        ActivityCompat.requestPermissions((Activity) mNewsRequest.getContext(), requestArray, 999);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initStatAgent() {
        // Runs on a thread started by ThreadUtils, so init does not wait for stats setup. An
        // exception at any step is printed, and the steps after it are skipped.
        ThreadUtils.startThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final EventTracker eventTracker = EventTracker.getInstance();
                    eventTracker.init(mNewsRequest.getAppContext());
                    eventTracker.addParam("App", mNewsRequest.getAdSourceName());

                    Context context = mNewsRequest.getAppContext();
                    DeviceIdentifier.setChannel("SysQS");
                    LogLevel.setReportName("SysQS");
                    // The report endpoint config is replaced only when getNewsArea returns 1.
                    if(mNewsRequest.getNewsArea() == 1) LogLevel.setConfig(new ReportConfig("http://g.s.360.cn","http://gf.s.360.cn","http://gc.s.360.cn"));
                    LogLevel.init(context,"YOUR_APP_KEY");
                    LogLevel.setDebug(true);
                    LogLevel.setLogEnabled(context,Logger.logEnabled);
                    // Event sending follows Logger.logEnabled as read when this thread reaches
                    // this line.
                    EventSender.setEnabled(Logger.logEnabled);
                    EventSender.init(context,mNewsRequest.getChannelName());
                    LogLevel.setAppId(context,0L);// placeholder for the stat service app id
                    EventSender.start(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initTools() {
        Logger.setPrefixMessages(true);
        // From here on, logging follows the request's debug mode.
        Logger.setEnabled(mNewsRequest.isDebugMode());

        // The builder is filled on the calling thread, and only ImageLoader.init runs in the
        // submitted task.
        final ImageLoader.Builder builder = new ImageLoader.Builder()
                .setContext(mNewsRequest.getAppContext())
                .setEnabled(mNewsRequest.isLoadImageInWifiOnly())
                .setWidth(mNewsRequest.getImageDiskCacheSize())
                .setHeight(mNewsRequest.getImageMemCacheSize());
        TaskExecutor.submit(new TaskExecutor.Task<Void>(false) {
            @Override
            public Void call() throws Exception {
                ImageLoader.getInstance().init(builder);
                return null;
            }
        });

        // A refresh interval of exactly -100 leaves NoviceGuard untouched. Any other value, e.g.
        // 30000, is passed to setGraceMillis as is.
        if (mNewsRequest.getRefreshInterval() != -100L) {
            NoviceGuard.setGraceMillis(mNewsRequest.getRefreshInterval());
        }
    }

    /**
     * Does nothing before init or after destroy, so the listener is never passed on in those
     * states. Otherwise a null listener fails the precondition before the loader is called.
     */
    public void requestFeeds(FeedRequest request, ChannelConfig channel,
                             LoadCallback<FeedRequest> listener) {
        if (!mDestroyed && mIsInitial) {
            // verify
            Preconditions.requireNonNull("listener can not be null", listener);

            // load news
            mFeedDataLoader.requestFeeds(request, channel, listener);
        }
    }

    /**
     * Changes only this field. The loader, ConfigManager and AdProvider set up in init are not
     * handed the new request here.
     */
    public NewsProvider setNewsRequest(NewsRequest newsRequest) {
        mNewsRequest = newsRequest;
        return this;
    }

    public ConfigManager getConfigCenter() {
        return mConfigCenter;
    }

    public NewsProvider setConfigCenter(ConfigManager configCenter) {
        mConfigCenter = configCenter;
        return this;
    }

    public FeedDataLoader getFeedDataLoader() {
        return mFeedDataLoader;
    }

    /**
     * Whatever loader is set here is the one that onStart, onStop, enter, leave, requestFeeds and
     * destroy call.
     */
    public NewsProvider setFeedDataLoader(FeedDataLoader feedDataLoader) {
        mFeedDataLoader = feedDataLoader;
        return this;
    }

    /**
     * Public counterpart of onStart2, for hosts that drive the lifecycle themselves or have
     * caching disabled.
     */
    public void onStart() {
        LOGD("onStart");
        if (!mDestroyed && mIsInitial) {
            mConfigCenter.refreshIfStale();
            mFeedDataLoader.start();
            if (mHostLifeListener != null) mHostLifeListener.start();
            if (mLifeCycleListener != null) mLifeCycleListener.onStart2();
        }
    }

    /**
     * Unlike onStop2, this clears the memory cache after stopping the ConfigManager, loader and
     * host listener rather than before.
     */
    public void onStop() {
        LOGD("onStop");
        if (!mDestroyed && mIsInitial) {
            mConfigCenter.onBackground();
            mFeedDataLoader.stop();
            if (mHostLifeListener != null) mHostLifeListener.stop();
            
            if (mNewsRequest.isDebug()) clearMemoryCache();
            if (mLifeCycleListener != null) mLifeCycleListener.onStop2();
        }
    }

    /**
     * User-driven entry: when initialised and not destroyed, it always proceeds and marks the user
     * as entered.
     */
    @KeepSource
    public void enter() {
        enter(true);
    }

    public void enter(boolean byUser) {
        LOGD("enter");
        if (!mDestroyed && mIsInitial) {
            // A user call always passes. An automatic call passes unless the mode is 2 and the
            // user has already entered. Example: mode 2, enter() sets mUserEnter true, so a later
            // enter(false) evaluates false || false || false and is skipped.
            if (byUser || mNewsRequest.getStateMonitorMode() != 2 || !mUserEnter) {
                if (byUser) mUserEnter = true;

                mConfigCenter.onScreenOn();
                mFeedDataLoader.enter();
                if (mHostLifeListener != null) mHostLifeListener.enter();
                // The service is told to enter from a TaskExecutor task rather than on the
                // caller's thread.
                TaskExecutor.submit(new Task<Object>(false) {
                    @Override
                    public Object call() throws Exception {
                        Context context = mNewsRequest.getAppContext();

                        Intent intent = new Intent("com.dalrira.news.service.NewsBrowserService.ACTION_ENTER");
                        intent.setClass(context, NewsBrowserService.class);
                        context.startService(intent);
                        return null;
                    }
                });
            }
        }
    }

    @KeepSource
    public void leave() {
        leave(true);
    }

    public void leave(boolean byUser) {
        LOGD("leave");
        if (!mDestroyed && mIsInitial) {
            // Mirror of enter. With mode 2, an automatic leave passes only while mUserEnter is
            // true and does not clear it. Only a user leave sets it false, after which later
            // automatic leaves are skipped.
            if (byUser || mNewsRequest.getStateMonitorMode() != 2 || mUserEnter) {
                if (byUser) mUserEnter = false;

                mConfigCenter.onScreenOff();
                mFeedDataLoader.leave();
                if (mHostLifeListener != null) mHostLifeListener.leave();
                TaskExecutor.submit(new Task<Object>(false) {
                    @Override
                    public Object call() throws Exception {
                        Context context = mNewsRequest.getAppContext();
                        Intent intent = new Intent("com.dalrira.news.service.NewsBrowserService.ACTION_LEAVE");
                        intent.setClass(context, NewsBrowserService.class);
                        context.startService(intent);
                        return null;
                    }
                });
            }
        }
    }

    /**
     * Counts the items whose isTypeNews is true. An empty list gives 0; for example, [news, other,
     * news] gives 2.
     */
    public static int getNewsSize(List<FeedData> list) {
        int count = 0;
        if (!CollectionUtils.isEmpty(list)) {
            count = 0;
            for (FeedData item : list) {
                count = item.isTypeNews() ? count + 1 : count;
            }
        }
        return count;
    }

    public NewsProvider setLifeCycleListener(LifeCycleListener lifeCycleListener) {
        mLifeCycleListener = lifeCycleListener;
        return this;
    }

    @Override
    public void onFactoryConfigChanged() {
        LOGD("onFactoryConfigChanged");
        // Pushes the ConfigManager's current factory config into the loader, then notifies the
        // extra factory listener if one is set.
        mFeedDataLoader.onConfigChanged(mConfigCenter.getFactoryConfig());
        if (mOnFactoryListConfigChangedListener != null)
            mOnFactoryListConfigChangedListener.onFactoryConfigChanged();
    }

    @Override
    public void onTableConfigChanged(TableConfig newConfig, TableConfig.Difference difference) {
        LOGD("onTableConfigChanged");
        // Forwarded only while not destroyed, and only if a listener was passed to the
        // three-argument constructor.
        if (!mDestroyed && (mOnTableConfigChangedListener != null))
            mOnTableConfigChangedListener.onTableConfigChanged(newConfig, difference);
    }
}
