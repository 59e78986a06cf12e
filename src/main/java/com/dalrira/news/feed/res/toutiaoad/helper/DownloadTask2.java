/*
 * Describes one APK download: the original URL and a possibly rewritten one, the target file name
 * and path, an optional package name, a unique key and behaviour flags. fromIntent builds it from
 * a service start intent. DownloadService2 later fills in packageName and finalDownloadUrl. Two
 * tasks are equal when their original URLs are equal.
 */
package com.dalrira.news.feed.res.toutiaoad.helper;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalrira.news.utils.Logger;

public class DownloadTask2 {
	/*
	 * key: downloadurl_packageName, Note: key包含包名, 未下载可能没有包名
	 */
	String uniqueKey;
	/**
	 * May be null before download; DownloadService2 replaces it with the package read from the
	 * file.
	 */
	String packageName;
	String downloadUrl;
	/**
	 * Starts equal to downloadUrl and may be replaced by a URL from UrlResolver.
	 */
	String finalDownloadUrl;
	String fileName;
	String filePath;
	/*
	 * Auto-Install - 下载完成后，是否进行自动安装
	 */
	boolean autoInstall;
	/*
	 * Force Carry - 是否带艺
	 */
	boolean forceCarry;
	/*
	 * Force Download - 建立连接成功, 是否重新下载
	 */
	boolean forceDownload;
	/*
	 * Cover Carry - 安装后是否覆盖安装
	 */
	boolean coverCarry;
	/*
	 * Auto Delete - 安装后是否删除安装文件
	 */
	boolean autoDelete;
	/*
	 * Traffic Optimized - 流量优化, 是否打开流量优化策略
	 */
	boolean trafficOptimized;
	/*
	 * Auto Open - 安装后是否自动打开app
	 */
	boolean autoOpen;

	private DownloadTask2() {
	}

	public DownloadTask2(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}


	public static DownloadTask2 fromIntent(Context context, Intent intent) {
		DownloadTask2 task = null;
		// Returns null unless both the URL and unique-key extras are present; the package name is
		// optional. Every flag defaults to false except forceCarry, which defaults to true.
		// autoInstall comes from the intent action, not from an extra.
		if (intent != null && intent.hasExtra("download_url")
				&& intent.hasExtra("download_unique_key")
				) {
			String downloadUrl = intent.getStringExtra("download_url");
			String packageName = intent.getStringExtra("download_packageName");
			String uniqueKey = intent.getStringExtra("download_unique_key");
			boolean autoInstall = "com.dalrira.news.feed.res.toutiaoad.AUTO_INSTALL".equals(intent.getAction());
			task = new DownloadTask2(downloadUrl);
			task.finalDownloadUrl = downloadUrl;// 默认最终结果是原始的downloadurl
			task.packageName = packageName;
			task.uniqueKey = uniqueKey;
			task.autoOpen = intent.getBooleanExtra("auto_open", false);
			task.coverCarry = intent.getBooleanExtra("cover_carry", false);
			task.forceDownload = intent.getBooleanExtra("force_download", false);
			task.autoDelete = intent.getBooleanExtra("auto_delete", false);
			task.trafficOptimized = intent.getBooleanExtra("traffic_optimized", false);
			task.forceCarry = intent.getBooleanExtra("force_carry", true);
			task.autoInstall = autoInstall;
			// With trafficOptimized the path is the same for a given URL every time, so an earlier
			// file can be reused. Otherwise a free numbered path is chosen, which never points at
			// an existing file.
			String[] filePaths = task.trafficOptimized ? DownloadHelper.buildFilePaths(context, task.downloadUrl)
					: DownloadHelper.generateFilePaths(context, task.downloadUrl);
			if (filePaths == null) {
				Logger.warn("AdDownloadTask", "Generate file config failed");
				return null;
			}
			task.fileName = filePaths[0];
			task.filePath = filePaths[1];
		}
		return task;
	}


	public boolean isValid() {
		return !TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(uniqueKey);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		DownloadTask2 that = (DownloadTask2) o;
		return TextUtils.equals(downloadUrl ,that.downloadUrl);
	}

	@Override
	public int hashCode() {
		// Hashes only downloadUrl, matching equals.
		return downloadUrl.hashCode();
	}

	@Override
	public String toString() {
		return "{" +
				"uniqueKey='" + uniqueKey + '\'' +
				", packageName='" + packageName + '\'' +
				", downloadUrl='" + downloadUrl + '\'' +
				", finalDownloadUrl='" + finalDownloadUrl + '\'' +
				", fileName='" + fileName + '\'' +
				", filePath='" + filePath + '\'' +
				", bAutoInstall=" + autoInstall +
				", bForceCarry=" + forceCarry +
				", bForceDownload=" + forceDownload +
				", bCoverCarry=" + coverCarry +
				", bAutoDelete=" + autoDelete +
				", bTrafficOptimized=" + trafficOptimized +
				", bAutoOpen=" + autoOpen +
				'}';
	}
}
