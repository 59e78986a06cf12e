/*
 * Decides where downloaded APKs are stored and what they are called. The name is the MD5 of the
 * download URL plus ".apk", in a "newsdown" folder under the app's external downloads directory.
 * generateFilePaths numbers the name until it is free, while buildFilePaths returns the same path
 * every time; both return {fileName, filePath}. It also builds md5_package cache keys and launches
 * installed apps.
 */
package com.dalrira.news.feed.res.toutiaoad.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.dalrira.news.utils.CodecUtils;
import com.dalrira.news.utils.Logger;

import java.io.File;

/**
 * This class provides a way to process the download file related tasks.
 */
public class DownloadHelper {
	/**
	 * Returns the download dir for the specified context.
	 * @param context {@link Context}
	 * @return  the file path.
	 */
	public static String getDownloadDir(Context context) {
		// If the subfolder cannot be created, the path falls back to the downloads directory
		// itself. It still ends in a separator, so callers can append a file name.
		String path = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + "newsdown" + File.separator;
		File file =new File(path);
		if (!file.exists()){
			boolean haspath = file.mkdir();
			if (!haspath){
				path =  context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+ File.separator;
			}
		}
		Logger.debug("DownloadHelper", "Create download dir = %s" , path);
		return path;
	}

	/**
	 * Generates the unique download file path.
	 * @return The unique download file path.
	 *
	 */
	public synchronized static String[] generateFilePaths(Context context, String downloadUrl) {
		String data[] = new String[2];
		String fileDir = getDownloadDir(context);
		String fileName = sanitizeFileName(downloadUrl);
		String generatePath = new StringBuilder(fileDir).append(fileName).append(".apk").toString();
		File file = new File(generatePath);
		// Tries name(1).apk, then name(2).apk, and so on. For example, if abc.apk and abc(1).apk
		// both exist, the result is abc(2).apk.
		int i = 1;
		StringBuilder sb = null;
		while (file.exists()) {
			sb = new StringBuilder(fileName).append("(").append(i).append(")");
			generatePath = new StringBuilder(fileDir).append(sb.toString()).append(".apk").toString();
			file = new File(generatePath);
			i ++;
		}
		Logger.debug("DownloadHelper", "generateFilePath = %s", generatePath);
		// fileName filePath
		data[0] = (sb == null ? fileName : sb.toString()) + ".apk";
		data[1] = generatePath;
		return data;
	}


	/**
	 * Builds the download file name and path without making the path unique.
	 */
	public static synchronized String[] buildFilePaths(Context context, String downloadUrl) {
		String[] data = new String[2];
		String fileDir = getDownloadDir(context);
		String fileName = sanitizeFileName(downloadUrl);
		String generatePath = new StringBuilder(fileDir).append(fileName).append(".apk").toString();
		// fileName filePath
		data[0] = fileName + ".apk";
		data[1] = generatePath;
		return data;
	}

	/**
	 * Generates the download file name based on the url.
	 * @param downloadUrl
	 * @return The download file name.
	 *
	 */
	public static String sanitizeFileName(String downloadUrl) {
		// The same URL always gives the same name, which lets buildFilePaths point back at an
		// earlier download.
		return new StringBuilder(CodecUtils.md5(downloadUrl)).toString();
	}


	public static boolean fileExists(String filepath) {
		boolean hasExists = false;
		try {
			hasExists = new File(filepath).exists();
		} catch (Exception e) {
		}
		return hasExists;
	}

	public static String buildFileName(String downloadUrl, String packageName) {
		StringBuilder sb = new StringBuilder();
		// With a package the key is "<md5>_<package>"; without one it ends in "_", the pattern
		// that CacheManager.updateKey looks for.
		String key = CodecUtils.md5(downloadUrl);
		return sb.append(TextUtils.isEmpty(key) ? "" : key)
				.append("_")
				.append(TextUtils.isEmpty(packageName) ? "" : packageName)
				.toString();
	}

	public static String buildFileKey(String downloadUrl, String packageName) {
		return buildFileName(downloadUrl, packageName);
	}

	/**
	 * This method can be used to launch an application with a simple package name.
	 *
	 * @param context
	 * @param packageName
	 */
	public static void launchApp(Context context, String packageName) {
		// Does nothing for an empty package or when no launch intent is found. NEW_TASK is needed
		// because the context need not be an Activity.
		if (!TextUtils.isEmpty(packageName) ) {
			Intent intent = null;
			try {
				intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			} catch (Exception e) {
			}
			if (null != intent) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(intent);
				} catch (Exception e) {
					Logger.debug("Start apk failed.", e);
				}
			}
		}

	}
}
