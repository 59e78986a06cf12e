package com.dalrira.powermaster.download;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.clean.StatsReporter;
import com.dalrira.powermaster.data.AppDatabase;
import com.dalrira.powermaster.data.db.entity.OperationData;
import com.dalrira.powermaster.data.prefs.ConfigPreferences;
import com.dalrira.powermaster.dataobserver.ObserverManager;
import com.dalrira.powermaster.dataobserver.UnlockObserver;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 后台下载，并且自动安装。<br>
 */
public class DownloadService extends Service {
    public static final String PACKAGE_NAME_KEY = "package_name";
    public static final String DOWNLOAD_URL_KEY = "download_url";
    public static final String APK_NAME_KEY = "apk_name";

    public static final int MSG_INSTALL_DONE = 1002;
    private static final int MSG_INSTALLING = 1001;
    private static final int MSG_INSTALL_FAILED = 1003;

    private static final String FILE_PATH_KEY = "file_path";

    private volatile int startId;

    private ToastWindow notifier;
    private Handler handler;

    private ConcurrentHashMap<String, OperationData> downloadTasks = new ConcurrentHashMap<String, OperationData>();

    private AppDatabase appDatabase;

    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            if (appDatabase == null) {
                appDatabase = AppDatabase.getInstance(DownloadService.this);
            }

            if (msg.what != 0) {
                dispatchMessage(msg.what, (Bundle) msg.obj);
            } else {
                handleIntent(msg.arg1, (Intent) msg.obj);
            }
            return true;
        }
    };

    private FileDownloadListener downloadListener = new FileDownloadListener() {

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            if (Constants.DBG) {
                Log.d(Constants.TAG, "Pending, task id " + task.getId() + ",tag is " + task.getTag()
                        + ", so far bytes " + soFarBytes + ",total bytes " + totalBytes);
            }
            Bundle bundle = new Bundle();
            bundle.putString(PACKAGE_NAME_KEY, (String) task.getTag());
            sendMessage(1, bundle);
        }

        @Override
        protected void started(BaseDownloadTask task) {
            Bundle bundle = new Bundle();
            bundle.putString(PACKAGE_NAME_KEY, (String) task.getTag());
            sendMessage(6, bundle);
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            if (Constants.DBG) {
                Log.d(Constants.TAG, "Progress, task id " + task.getId() + ",tag is " + task.getTag()
                        + ", so far bytes " + soFarBytes + ",total bytes " + totalBytes);
            }
            Bundle bundle = new Bundle();
            bundle.putString(PACKAGE_NAME_KEY, (String) task.getTag());
            sendMessage(3, bundle);
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            if (Constants.DBG) {
                Log.d(Constants.TAG, "Error, task id " + task.getId() + ",tag is " + task.getTag()
                        + e.getMessage());
            }
            Bundle bundle = new Bundle();
            bundle.putString(PACKAGE_NAME_KEY, (String) task.getTag());
            bundle.putString("failReason", e.getMessage());
            sendMessage(-1, bundle);
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            if (Constants.DBG) {
                Log.d(Constants.TAG, "Paused, task id " + task.getId() + ",tag is " + task.getTag());
            }
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            if (Constants.DBG) {
                Log.d(Constants.TAG, "Completed, task id " + task.getId() + ",tag is " + task.getTag());
            }
            Bundle bundle = new Bundle();
            bundle.putString(PACKAGE_NAME_KEY, (String) task.getTag());
            sendMessage(-3, bundle);
        }

        @Override
        protected void warn(BaseDownloadTask task) {
            if (Constants.DBG) {
                Log.d(Constants.TAG, "Warn, task id " + task.getId() + ",tag is " + task.getTag());
            }
        }
    };

    private Runnable notifyTask = new Runnable() {
        @Override
        public void run() {
            notifier.hide();
        }
    };

    private int pendingInstalls;
    private boolean receiverRegistered;

    private BroadcastReceiver installReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                Uri packageData = intent.getData();
                if (packageData != null) {
                    String packageName = packageData.getEncodedSchemeSpecificPart();
                    if (Constants.DBG) {
                        Log.d(Constants.TAG, "package name is " + packageName);
                    }
                    OperationData downloadData = downloadTasks.get(packageName);
                    if (downloadData != null) {
                        String filePath = downloadData.getLocalPath();
                        Bundle bundle = new Bundle();
                        bundle.putString(PACKAGE_NAME_KEY, packageName);
                        bundle.putString(FILE_PATH_KEY, filePath);
                        bundle.putString(APK_NAME_KEY, downloadData.getApkName());
                        sendMessage(MSG_INSTALL_DONE, bundle);
                    }
                }
            }
        }
    };

    private Runnable stopIfIdleTask = new Runnable() {
        @Override
        public void run() {
            notifier.hide();
            stopIfIdle();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FileDownloader.setup(this);
        notifier = new ToastWindow(this);

        HandlerThread thread = new HandlerThread(Constants.TAG + "-downloadThread");
        thread.start();
        handler = new Handler(thread.getLooper(), messageCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            handler.obtainMessage(0, startId, -1, intent).sendToTarget();
        }
        return START_NOT_STICKY;
    }

    private void handleIntent(final int startId, Intent intent) {
        try {
            if (intent == null) {
                stopSelfResult(startId);
                return;
            }

            String url = intent.getStringExtra(DOWNLOAD_URL_KEY);
            this.startId = startId;
            String packageName = intent.getStringExtra(PACKAGE_NAME_KEY);
            String apkName = intent.getStringExtra(APK_NAME_KEY);
            OperationData downloadData = appDatabase.downloadDataDao()
                    .getDownloadData(url);
            boolean installed = PowerMasterUtils.isPackageInstalled(this, packageName);
            if (downloadData == null) {
                if (!installed) {
                    startDownload(url, apkName, packageName);
                }
            } else {
                int status = downloadData.getStatus();
                if (Constants.DBG) {
                    Log.d(Constants.TAG, "Download status is " + status);
                }
                switch (status) {
                    case MSG_INSTALLING:
                        if (!installed) {
                            showStatus(R.string.installing);
                        }
                        break;
                    // started, pending, progress
                    case 6:
                    case 1:
                    case 3:
                        if (!installed) {
                            showStatus(R.string.downloading);
                        }
                        break;
                    // completed
                    case -3: {
                        if (installed) {
                            Bundle bundle = new Bundle();
                            bundle.putString(PACKAGE_NAME_KEY, packageName);
                            bundle.putString(FILE_PATH_KEY, downloadData.getLocalPath());
                            onInstallFinished(bundle, true);
                        } else {
                            String filePath = downloadData.getLocalPath();
                            File file = new File(filePath);
                            if (!file.exists()) {
                                appDatabase.downloadDataDao().deleteDownloadData(downloadData);
                                startDownload(url, apkName, packageName);
                            } else {
                                onDownloadCompleted(downloadData);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(Constants.TAG, e.toString());
        }

        stopIfIdle();
    }

    private void startDownload(String url, String apkName, String packageName) {
        String cachePath = CachePathResolver.getCachePath(this, 0);
        if (!TextUtils.isEmpty(cachePath)) {
            String path;
            int index = url.lastIndexOf("/");
            if (index != -1 && url.endsWith(".apk")) {
                String name = url.substring(index + 1);
                path = cachePath + File.separator + name;
            } else {
                path = cachePath + File.separator + System.currentTimeMillis();
            }
            if (Constants.DBG) {
                Log.d(Constants.TAG, "Path is " + path);
            }
            int taskId = enqueueDownload(url, path, packageName);
            recordDownloadTask(taskId, url, path, apkName, packageName);
        }
    }

    private void recordDownloadTask(int taskId, String url, String path, String apkName,
                                    String packageName) {
        OperationData opData = new OperationData();
        opData.setApkUrl(url);
        opData.setTaskId(taskId);
        opData.setLocalPath(path);
        opData.setApkName(apkName);
        opData.setPackageName(packageName);
        int id = (int) appDatabase.downloadDataDao().insert(opData);
        opData.setId(id);
        downloadTasks.put(packageName, opData);
    }

    public int enqueueDownload(String url, String path, String packageName) {
        return FileDownloader.getImpl().create(url).setCallbackProgressMinInterval(1000).setPath(path)
                .setAutoRetryTimes(1).setTag((Object) packageName).setListener(downloadListener).start();
    }

    private void dispatchMessage(int msg, Bundle bundle) {
        String packageName = bundle.getString(PACKAGE_NAME_KEY);
        switch (msg) {
            // pending, progress
            case 1:
            case 3:
                updateStatus(msg, packageName);
                break;
            // started
            case 6: {
                showStatus(R.string.download_begin);
                updateStatus(msg, packageName);
                OperationData opData = downloadTasks.get(packageName);
                if (opData != null) {
                    StatsReporter.reportDownloadFailure(this, "DownloadBegin",
                            opData.getApkName());
                }
                break;
            }
            // error
            case -1: {
                showStatus(R.string.download_interrupt);
                OperationData opData = downloadTasks.get(packageName);
                if (opData != null) {
                    StatsReporter.reportDownloadFailure(this,
                            "DownloadFailed", bundle.getString("failReason"));
                    downloadTasks.remove(packageName);
                    appDatabase.downloadDataDao().deleteDownloadData(opData);
                }
                handler.postDelayed(stopIfIdleTask, 2000);
                break;
            }
            // completed
            case -3: {
                showStatus(R.string.download_completed);
                updateStatus(msg, packageName);
                OperationData opData = downloadTasks.get(packageName);
                onDownloadCompleted(opData);
                break;
            }
            case MSG_INSTALL_FAILED: {
                String filePath = bundle.getString(FILE_PATH_KEY);
                OperationData opData = downloadTasks.get(packageName);
                if (opData != null) {
                    StatsReporter.reportDownloadFailure(this,
                            "InstallFailed", bundle.getString("failReason"));
                    downloadTasks.remove(packageName);
                    appDatabase.downloadDataDao().deleteDownloadData(opData);
                }
                deleteLocalFile(filePath);
                handler.postDelayed(stopIfIdleTask, 2000);
                break;
            }
            case MSG_INSTALL_DONE: {
                onInstallFinished(bundle, false);
                handler.postDelayed(stopIfIdleTask, 2000);
            }
            default:
                break;
        }
    }

    private void showStatus(int statusId) {
        if (statusId > 0) {
            notifier.show(getString(statusId));
        }
        handler.removeCallbacks(notifyTask);
        handler.postDelayed(notifyTask, 2000);
    }

    private void onInstallFinished(Bundle bundle, boolean directOpen) {
        String packageName = bundle.getString(PACKAGE_NAME_KEY);
        OperationData downloadData = downloadTasks.get(packageName);
        if (downloadData != null) {
            downloadTasks.remove(packageName);
            appDatabase.downloadDataDao().deleteDownloadData(downloadData);
        }

        boolean directInstall = checkInstallPermission(false);
        if (!directOpen) {
            if (directInstall) {
                showStatus(R.string.install_completed);
                if (ConfigPreferences.getInstance(this).isDirectOpen()) {
                    openApp(packageName);
                }
            } else {
                if (pendingInstalls > 0) {
                    pendingInstalls--;
                }

                if (pendingInstalls == 0) {
                    releaseInstallReceiver();
                }
            }
        }

        deleteLocalFile(bundle.getString(FILE_PATH_KEY));
        StatsReporter.reportInstallFailure(this, directInstall
                        ? "DirectInstallCompleted"
                        : "InstallCompleted",
                bundle.getString(APK_NAME_KEY));
    }

    private void openApp(String packageName) {
        PackageManager packageManager = getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            unlockScreen();
            startActivity(intent);

            OperationData opData = downloadTasks.get(packageName);
            if (opData != null) {
                StatsReporter.reportInstallFailure(this,
                        "DirectOpenAppSuccess", opData.getApkName());
            }
        } else {
            Log.w(Constants.TAG, "Open app failed.");
        }
    }

    private void unlockScreen() {
        UnlockObserver observer = ObserverManager.getUnlockObserver();
        if (observer != null
                && PowerMasterUtils.isKeyguardLocked2(this)) {
            observer.unlock();
        }
    }

    private void sendMessage(int msgId, Bundle data) {
        Message message = handler.obtainMessage();
        message.what = msgId;
        message.obj = data;
        handler.sendMessage(message);
    }

    private void updateStatus(int status, String packageName) {
        OperationData opData = downloadTasks.get(packageName);
        if (opData != null) {
            opData.setStatus(status);
            appDatabase.downloadDataDao().updateDownloadData(opData);
        }
    }

    private void onDownloadCompleted(OperationData opData) {
        if (opData != null) {
            String packageName = opData.getPackageName();
            StatsReporter.reportDownloadFailure(this, "DownloadCompleted",
                    opData.getApkName());

            String filePath = opData.getLocalPath();
            if (!isExpectedPackage(filePath, packageName)) {
                notifyInstallFailed(packageName, filePath, "Package mismatch");
                return;
            }
            if (checkInstallPermission(true)) {
                updateStatus(MSG_INSTALLING, packageName);
                installSilently(this, packageName, filePath);
            } else {
                installApk(filePath);
            }
        }
    }

    private boolean isExpectedPackage(String filePath, String packageName) {
        PackageInfo info = getPackageManager().getPackageArchiveInfo(filePath, 0);
        return info != null && TextUtils.equals(info.packageName, packageName);
    }

    private boolean checkInstallPermission(boolean report) {
        if (ConfigPreferences.getInstance(this).isDirectInstall()) {
            boolean hasPermission = (checkCallingOrSelfPermission(
                    "android.permission.INSTALL_PACKAGES")
                    == PackageManager.PERMISSION_GRANTED);
            if (!hasPermission && report) {
                StatsReporter.reportNoInstallPermission(this);
            }
            return hasPermission;
        }
        return false;
    }

    private void installApk(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            acquireInstallReceiver();
            unlockScreen();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(DownloadService.this,
                        getApplicationContext().getPackageName() + ".provider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.parse("file://" + file.toString()),
                        "application/vnd.android.package-archive");
            }
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(Constants.TAG, e.toString());
            }
        }
    }

    private void installSilently(Context context, final String packageName, final String filePath) {
        PackageManager packageManager = context.getPackageManager();
        try {
            Method method =
                    packageManager.getClass().getMethod("install" + "Package",
                            new Class[]{Uri.class, IPackageInstallObserver.class, int.class,
                                    String.class});
            method.invoke(packageManager, Uri.parse("file://" + filePath),
                    new PackageInstallObserver(filePath),
                    2, null);
        } catch (NoSuchMethodException e) {
            notifyInstallFailed(packageName, filePath, e.getMessage());
            Log.e(Constants.TAG, "Exception happened: " + e.toString());
        } catch (IllegalAccessException e) {
            notifyInstallFailed(packageName, filePath, e.getMessage());
            Log.e(Constants.TAG, "Exception happened: " + e.toString());
        } catch (InvocationTargetException e) {
            notifyInstallFailed(packageName, filePath, e.getMessage());
            Log.e(Constants.TAG, "Exception happened: " + e.toString());
        }
    }

    private void notifyInstallFailed(String packageName, String filePath, String failReason) {
        Bundle bundle = new Bundle();
        bundle.putString(PACKAGE_NAME_KEY, packageName);
        bundle.putString(FILE_PATH_KEY, filePath);
        bundle.putString("failReason", failReason);
        sendMessage(MSG_INSTALL_FAILED, bundle);
    }

    private void deleteLocalFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            boolean result = file.delete();
            if (Constants.DBG) {
                Log.d(Constants.TAG, "File delete success ? " + result);
            }
        }
    }

    private void acquireInstallReceiver() {
        pendingInstalls++;
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addDataScheme("package");
            registerReceiver(installReceiver, intentFilter);

            handler.postDelayed(stopIfIdleTask, 1000 * 60 * 10);
        }
    }

    private void releaseInstallReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(installReceiver);
        }
    }

    private void stopIfIdle() {
        if (downloadTasks.size() == 0) {
            stopSelfResult(startId);
        }
    }

    @Override
    public void onDestroy() {
        if (Constants.DBG) {
            Log.d(Constants.TAG, "Service stop now");
        }
        releaseInstallReceiver();
        handler.getLooper().quit();
        super.onDestroy();
    }

    private final class PackageInstallObserver extends
            IPackageInstallObserver.Stub {
        private String apkPath;

        PackageInstallObserver(String apkPath) {
            super();
            this.apkPath = apkPath;
        }

        @Override
        public void packageInstalled(String name, int returnCode) {
            if (returnCode == 1) { // PackageManager.INSTALL_SUCCEEDED
                Bundle bundle = new Bundle();
                bundle.putString(PACKAGE_NAME_KEY, name);
                bundle.putString(FILE_PATH_KEY, apkPath);
                sendMessage(MSG_INSTALL_DONE, bundle);
            } else {
                notifyInstallFailed(name, apkPath, Integer.toString(returnCode));
                Log.w(Constants.TAG,
                        String.format("Install %s failed, result code: %d", name, returnCode));
            }

            if (Constants.DBG) {
                Log.d(Constants.TAG, "Install result: " + returnCode + ",package name is " + name);
            }
        }
    }
}
