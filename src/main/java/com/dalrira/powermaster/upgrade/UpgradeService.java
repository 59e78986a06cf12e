/*
 * Runs APK downloads through the system DownloadManager on a private background thread. Start
 * commands and download-complete broadcasts are both turned into messages for the same
 * HandlerThread, so they are handled one at a time in arrival order. A download request enqueues
 * the APK (possibly postponed on mobile data) and registers a completion receiver. On completion
 * the matching download's status is read; a successful file whose package name and signatures
 * match the installed app is handed to BusinessManagerService, and a failure reason is forwarded
 * there too.
 */
package com.dalrira.powermaster.upgrade;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.data.prefs.UserSettings;
import com.dalrira.powermaster.data.prefs.UpgradePrefs;
import com.dalrira.powermaster.services.BusinessManagerService;

import java.util.Arrays;

/**
 * If a new apk version found, download it. When download finished, hand the
 * downloaded apk to the business manager service.
 */
public class UpgradeService extends Service {
    /**
     * Download apk from url.
     */
    public static final String ACTION_DOWNLOAD_APK =
            "com.dalrira.powermaster.DOWNLOAD_APK";

    /**
     * Extra argument. APK file to be downloaded.
     */
    public static final String EXTRA_APK_URL = "apk_url";

    /**
     * Extra data. Remote version code of upgrade apk.
     */
    public static final String EXTRA_REMOTE_VERSION = "remote_version";

    /**
     * Handler on the worker HandlerThread created in onCreate; all intent handling goes through
     * it.
     */
    private Handler handler;
    private DownloadManager downloadManager;
    /**
     * Id of the download this service enqueued last; -1 until enqueue, and completion broadcasts
     * for other ids are ignored.
     */
    private long downloadId = -1;
    /**
     * Version passed in with the download request, forwarded with the finished APK path.
     */
    private int remoteVersion = -1;
    /**
     * Guards against registering the completion receiver twice and against unregistering one that
     * was never registered.
     */
    private boolean receiverRegistered;
    private DownloadCompleteReceiver downloadReceiver;

    /**
     * Every message carries an Intent in obj, from onStartCommand or from
     * DownloadCompleteReceiver.
     */
    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Runs on the worker thread, so lowering priority here does not affect the main
            // thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            Intent intent = (Intent) msg.obj;
            // When an intent is not processed the service stops, which also unregisters the
            // receiver in onDestroy.
            if (!handleIntent(intent)) {
                stopSelf();
            }
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread(
                Constants.TAG + "-upgradeThread");
        thread.start();

        // Messages are processed in order on this single thread, so downloadId and remoteVersion
        // are only touched from it.
        handler = new Handler(thread.getLooper(), callback);
        downloadManager = (DownloadManager)
                getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A null intent, possible after a process restart, is ignored; START_NOT_STICKY below
            // means the system will not restart the service to redeliver it.
            handler.obtainMessage(0, 0, -1, intent).sendToTarget();
        }

        return START_NOT_STICKY;
    }

    private boolean handleIntent(Intent intent) {
        boolean processed = false;
        if (intent != null) {
            String action = intent.getAction();
            if (Constants.DBG) {
                Log.i(Constants.TAG, " action: " + action);
            }

            switch (action) {
                case ACTION_DOWNLOAD_APK:
                    // If the system download provider is disabled, processed stays false and the
                    // service stops.
                    if (!isDownloadProviderEnabled(this)) {
                        Log.i(Constants.TAG, "Download provider is disabled.");
                        break;
                    }

                    // A SecurityException from DownloadManager is logged and leaves processed
                    // false.
                    try {
                        processed = startDownload(intent);
                    } catch (SecurityException e) {
                        Log.e(Constants.TAG, e.getMessage());
                    }
                    break;
                case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                    processed = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId;
                    // Completion is handled even when processed is false, so the APK is forwarded
                    // before stopSelf runs.
                    onDownloadComplete(intent);
                    break;
                default:
                    break;
            }
        }

        return processed;
    }

    private boolean startDownload(Intent intent) {
        boolean downloadStarted = false;
        String apkUrl = intent.getStringExtra(EXTRA_APK_URL);
        if (!TextUtils.isEmpty(apkUrl)) {
            Uri uri = Uri.parse(apkUrl);
            // Stored before enqueueing so the completion handler can forward the same version with
            // the APK path.
            remoteVersion = intent.getIntExtra(EXTRA_REMOTE_VERSION, -1);
            DownloadManager.Request req =
                    new DownloadManager.Request(uri);
            req.setMimeType("application/vnd.android.package-archive");
            req.setTitle("upgrade download");
            try {
                // The file is named after this app's package in the app-specific external
                // Downloads directory; if external storage is unavailable no download starts.
                req.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS,
                        getPackageName() + ".apk");
            } catch (IllegalStateException e) {
                Log.e(Constants.TAG, e.getMessage());
                return downloadStarted;
            }
            if (downloadManager != null) {
                boolean packgetMode =
                        UpgradePrefs.getInstance(getApplicationContext()).getUpgradeWay();
                // When getUpgradeWay is true, downloading needs Wi-Fi or a number of skipped
                // attempts; otherwise it always downloads.
                if (packgetMode) {
                    if (PowerMasterUtils.isWifiConnected(getApplicationContext())) {
                        //register download complete receiver
                        registerDownloadReceiver();
                        downloadId = downloadManager.enqueue(req);
                    } else {
                        // The counter persists across runs: stored values 0, 1 and 2 are raised to
                        // 1, 2 and 3 without downloading, and at 3 the fourth attempt downloads
                        // and resets it to 0.
                        int dateCount = UserSettings.getInstance(getApplicationContext()).getIgnoreDownloadTimes();
                        //without wifi, ignore three times and download on the fourth
                        if (dateCount <=2) {
                            UserSettings.getInstance(getApplicationContext()).setIgnoreDownloadTimes(++dateCount);
                        } else {
                            registerDownloadReceiver();
                            downloadId = downloadManager.enqueue(req);
                            UserSettings.getInstance(getApplicationContext()).setIgnoreDownloadTimes(0);
                        }

                    }
                } else {
                    //register download complete receiver
                    registerDownloadReceiver();
                    downloadId = downloadManager.enqueue(req);
                }
            }

            // true whenever a URL was given and the destination could be set, even if the download
            // was postponed or downloadManager is null, so the service keeps running.
            downloadStarted = true;
        }
        return downloadStarted;
    }

    private void onDownloadComplete(Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // Broadcasts for downloads other than the last one enqueued here are ignored.
        if (id == downloadId) {
            boolean packgetMode =
                    UpgradePrefs.getInstance(this).getUpgradeWay();


            String apkPath = null;
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(id);
            // Looks up the finished entry by id to read its status, local URI and failure reason.
            Cursor c = downloadManager.query(q);
            if (c.moveToFirst()) {
                int status = c.getInt(
                        c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (DownloadManager.STATUS_SUCCESSFUL == status) {
                    apkPath = c.getString(
                            c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (!TextUtils.isEmpty(apkPath)) {
                        if (Constants.DBG) {
                            Log.d(Constants.TAG, "the remote version: " +
                            remoteVersion);
                        }

                        // An APK whose package name or signatures differ from the installed app is
                        // not forwarded, and its download entry is removed.
                        if (!hasMatchingSignature(apkPath)) {
                            Log.e(Constants.TAG, "Downloaded apk signature does not match.");
                            downloadManager.remove(id);
                            return;
                        }

                        if (Constants.DBG) {
                            Log.d(Constants.TAG, "after downloaded, try to install");
                        }
                        //send status of success write data
                        sendWriteDownloadData(apkPath);
                    }
                } else if (DownloadManager.STATUS_FAILED == status){
                    int reasonIndex = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                    int reason = c.getInt(reasonIndex);
                    // way is 0 when getUpgradeWay is true and 1 otherwise; reason is
                    // DownloadManager's COLUMN_REASON value.
                    sendDownloadFailed(packgetMode ? 0 : 1,reason);

                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper ends the worker thread; messages still queued are dropped.
        handler.getLooper().quit();
        unregisterDownloadReceiver();
    }

    /**
     * Forwards the broadcast to the worker thread so completion handling is serialized with start
     * requests.
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message msg = handler.obtainMessage();
            msg.obj = intent;
            handler.sendMessage(msg);
        }
    }

    private void registerDownloadReceiver() {
        // Only one receiver instance is registered for the lifetime of the service, however many
        // downloads are started.
        if (!receiverRegistered) {
            receiverRegistered = true;
            downloadReceiver = new DownloadCompleteReceiver();
            registerReceiver(downloadReceiver, new IntentFilter(
                    DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    private void unregisterDownloadReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }



    /**
     * Accepts a DownloadManager local URI and compares the archive's package name and full
     * signature array with the installed app; any missing path, unreadable archive or empty
     * signature list gives false.
     */
    private boolean hasMatchingSignature(String apkPath) {
        String path = Uri.parse(apkPath).getPath();
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals requires the same signatures in the same order.
            return getPackageName().equals(archive.packageName)
                    && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Passes the version and the local URI string to BusinessManagerService, which takes over from
     * here.
     */
    private void sendWriteDownloadData(String apkPath) {
        Intent installIntent = new Intent(
                "com.dalrira.app.upgrade.WRITE_DOWNLOAD_DATA");
        installIntent.setPackage(getPackageName());
        installIntent.setClass(getApplicationContext(), BusinessManagerService.class);
        installIntent.putExtra("extra_version", remoteVersion);
        installIntent.putExtra("extra_apk_path", apkPath);
        startService(installIntent);
    }

    /**
     * Forwards the upgrade way and DownloadManager failure reason to BusinessManagerService.
     */
    private void sendDownloadFailed(int way,int failReason) {
        Intent failIntent = new Intent(
                "com.dalrira.app.upgrade.DOWNLOAD_FAILED");
        failIntent.setPackage(getPackageName());
        failIntent.setClass(getApplicationContext(), BusinessManagerService.class);
        failIntent.putExtra("way", way);
        failIntent.putExtra("failReason",failReason);
        startService(failIntent);
    }

    /**
     * The default and explicitly enabled states both count as enabled; any exception, such as the
     * provider package being absent, gives false.
     */
    private static boolean isDownloadProviderEnabled(Context context) {
        boolean enabled = false;
        try {
            final String packageName = "com.android.providers.downloads";
            int state = context.getPackageManager()
                    .getApplicationEnabledSetting(packageName);
            enabled = state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (Exception e) {
            Log.e(Constants.TAG, e.toString());
        }

        return enabled;
    }
}
