/*
 * Base Android service that runs APK downloads. Each start intent becomes a DownloadTask2, handled
 * on a background HandlerThread. Subclasses decide whether to reject a task, how to enqueue it,
 * what to do once the file is ready, and how to report. Enqueued tasks wait in activeTasks until
 * the download-complete broadcast for their id arrives. An idle handler stops the service once a
 * minute has passed since the last command and no task is active.
 */
package com.dalrira.news.feed.res.toutiaoad.helper;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.Process;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.dalrira.news.R;
import com.dalrira.news.common.DefaultToastProvider;
import com.dalrira.news.utils.AppUtils;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.ResourceUtils;
import com.dalrira.news.utils.StringUtils;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

abstract class DownloadService2 extends Service {

	private static final String LOG_TAG = "AdDownload";

	private static final String LAST_CLEAR_TIME = "last_clear_time";

	private BroadcastReceiver completeReceiver;

	/**
	 * Keyed by the download id from prepareDownload. It is written by the worker thread and read
	 * by the receiver on the main thread, hence the concurrent map.
	 */
	protected ConcurrentHashMap<Long, DownloadTask2> activeTasks;

	protected RtlUtils reporter;

	private HandlerThread workerThread;

	private Handler workerHandler;

	private long lastActivityTime;

	private MessageQueue.IdleHandler idleHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		workerThread = new HandlerThread("Download-Thread", Process.THREAD_PRIORITY_BACKGROUND);
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper());
		activeTasks = new ConcurrentHashMap<>(3);
		completeReceiver = new DownloadCompleteReceiver2();
		IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(completeReceiver, intentFilter);
		lastActivityTime = System.currentTimeMillis();
		// Returning false removes this handler once it has stopped the service. While it returns
		// true, it runs again each time the main queue goes idle.
		idleHandler = new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle() {
				boolean keepAlive = true;
				if (System.currentTimeMillis() - lastActivityTime >= 60000
						&& (activeTasks == null || activeTasks.isEmpty())) {
					stopSelf();
					keepAlive = false;
				}
				return keepAlive;
			}
		};
		Looper.myQueue().addIdleHandler(idleHandler);
		reporter = createReporter();
	}

	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		lastActivityTime = System.currentTimeMillis();
		// Work moves to the worker thread so the URL probes in startDownload do not block the main
		// thread. Exceptions are only logged there.
		workerHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					startDownload(intent);
				} catch (Exception e) {
					Logger.error(LOG_TAG, "Download error!!!", e);
				}
			}
		});
		return super.onStartCommand(intent, flags, startId);
	}

	private void startDownload(Intent intent) {
		// The file sweep is considered only while no task is active, and cleanOldFiles further
		// limits it to once a day.
		if (activeTasks.isEmpty()) {
			cleanOldFiles();
		}
		// fromIntent returns null when the URL or unique-key extra is missing, so shouldReject
		// receives null in that case; a true result ends handling.
		final DownloadTask2 task =  DownloadTask2.fromIntent(this, intent);
		boolean valid = shouldReject(task);
		if (valid) {
			Logger.debug(LOG_TAG, "Download task has rejected.");
			return;
		}
		if (task.forceDownload){
			deleteLocalFile(task.filePath);
		}
		// 文件存在
		if (DownloadHelper.fileExists(task.filePath) && hasLocalFile(task)) {
			String packageName = AppUtils.getApkPackageName(this, task.filePath);
			if (TextUtils.isEmpty(task.packageName) || TextUtils.isEmpty(packageName) || TextUtils.equals(task.packageName, packageName)) {
				task.packageName = packageName;
				onFileReady(task);
				return;
			}
			else{
				deleteLocalFile(task.filePath);
			}
		}
		try {
			Pair<Boolean, Long> prepareResult = prepareDownload(task);
			if (prepareResult.first) {
				// On failure the URL is rewritten once through UrlResolver and tried again. If no
				// alternative URL is found, or the retry also fails, this throws.
				startTask(prepareResult.second, task);
			}else {
				Logger.warn(LOG_TAG, "can't download from url =%s , try fix it.", task.finalDownloadUrl);
				String urlalt = UrlResolver.resolveUrl(task.downloadUrl);
				if (!TextUtils.isEmpty(urlalt)){
					task.finalDownloadUrl = urlalt;
					prepareResult = prepareDownload(task);
					if (prepareResult.first) {
						startTask(prepareResult.second, task);
					}else{
						throw new IllegalArgumentException(StringUtils.format("can't download from urls = [ %s , %s ]"
								, task.downloadUrl
								, task.finalDownloadUrl));
					}
				}else{
					throw new IllegalArgumentException(StringUtils.format("can't fix current url =%s", task.downloadUrl));
				}
			}
		} catch (Exception e) {
			// The failure is reported with the exception message and rethrown, so it also reaches
			// the log in onStartCommand.
			reporter.report(this, "com.dalrira.news.feed.res.toutiaoad.DOWNLOAD_START", task, e.getMessage());
			throw e;
		}
	}

	private void startTask(long downloadId, DownloadTask2 task) {
		// The id is registered before the toast and report, so the completion broadcast can find
		// the task.
		activeTasks.put(downloadId, task);
		Logger.debug(LOG_TAG, "Task id = %s , waiting download result.", task);
		new DefaultToastProvider().createToast(this, ResourceUtils.getString(this, R.string.tips_download_start)).show();
		reporter.report( this, "com.dalrira.news.feed.res.toutiaoad.DOWNLOAD_START", task);
	}

	public  void  deleteLocalFile( String filePath){
		try {
			File infile = new File(filePath);
			infile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected boolean hasLocalFile(DownloadTask2 task) {
		return AppUtils.getApkPackageInfo(this, task.filePath) != null;
	}

	private class DownloadCompleteReceiver2 extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			// Broadcasts for downloads this service did not enqueue, or without an id (default 0),
			// match no entry and are ignored.
			Long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
			if (activeTasks.containsKey(downloadId)) {
				final DownloadTask2 task = activeTasks.remove(downloadId);
				if (task != null) {
					new DefaultToastProvider().createToast(context, ResourceUtils.getString(context, R.string.tips_download_finished)).show();
					// The package name is read again from the finished file, replacing whatever
					// the intent supplied.
					task.packageName = AppUtils.getApkPackageName(context, task.filePath);
					Logger.debug(LOG_TAG, "File download complete =%s , package name = %s"
							, DownloadHelper.fileExists(task.filePath)
							, task.packageName);
					reporter.report( context, "com.dalrira.news.feed.res.toutiaoad.DOWNLOAD_COMPLETE", task);
					// Only auto-install tasks continue to onFileReady, posted to the worker
					// thread.
					if (task.autoInstall) {
						workerHandler.post(new Runnable() {
							@Override
							public void run() {

								onFileReady(task);
							}
						});
					}
				}
			}
		}
	}

	private void cleanOldFiles(){
		final long currentTimeMillis = System.currentTimeMillis();
		final SharedPreferences sharedPreferences = getSharedPreferences("newsad_update_time", Context.MODE_PRIVATE);
		final long lastFreeTime = sharedPreferences.getLong(LAST_CLEAR_TIME, 0L);
		// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. The time is saved only after a sweep that
		// throws nothing, so a failed sweep is tried again on a later start.
		if (currentTimeMillis - lastFreeTime > (24 * 60 * 60 * 1000)){
			try {
				final int stats = clearDownloadDir();
				Logger.debug(LOG_TAG, "Has free = %s(n) file", stats);
				sharedPreferences.edit().putLong(LAST_CLEAR_TIME, currentTimeMillis).commit();
			}catch (Exception e){
				Logger.error(LOG_TAG, "Try free download dir", e);
			}
		}
	}

	private int clearDownloadDir(){
		int stats = 0;
		String dirPath = DownloadHelper.getDownloadDir(this);
		// If getDownloadDir fell back to the plain downloads directory, the path lacks "newsdown"
		// and nothing is deleted.
		if (dirPath.contains("newsdown")){
			File dir = new File(dirPath);
			if (dir.isDirectory()){
				for (File file : dir.listFiles()) {
					stats += file.delete() ? 1 : 0;
				}
			}
			Logger.debug(LOG_TAG, "Clear path = %s , delete success =%s", dirPath, stats);
		}
		return stats;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// quitSafely exists only from API 18, so below that level the thread is not quit here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (workerThread != null) {
				workerThread.quitSafely();
			}
		}
		AppUtils.unregisterReceiverSafely(this, completeReceiver);
		if (idleHandler != null){
			Looper.myQueue().removeIdleHandler(idleHandler);
		}
	}

	abstract boolean shouldReject(DownloadTask2 task);

	abstract Pair<Boolean, Long> prepareDownload(DownloadTask2 task);

	abstract void onFileReady(final DownloadTask2 task);

	abstract RtlUtils createReporter();

}
