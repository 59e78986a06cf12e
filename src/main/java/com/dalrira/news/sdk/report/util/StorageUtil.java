package com.dalrira.news.sdk.report.util;

import android.content.Context;

import com.dalrira.news.sdk.report.storage.ReportCacheManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Folders and files of the report data.
 */
public class StorageUtil {

    /** In the app's own files; ends with "/". */
    public static String getPrimaryDir(Context context) {
        return new File(context.getFilesDir(), "news_report").getAbsolutePath() + "/";
    }

    /** On the app's external storage, or the primary folder when there is none; ends with "/". */
    public static String getSecondaryDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir == null ? getPrimaryDir(context) : new File(dir, "news_report").getAbsolutePath() + "/";
    }

    /** Free bytes where the primary folder lies. */
    public static long getFreeSpace() {
        return SdkConfig.getContext().getFilesDir().getUsableSpace();
    }

    public static void copyFile(String src, String dest) throws IOException {
        File destFile = new File(dest);
        destFile.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(destFile)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }

    public static void mergeFiles(String src, String dest) {
        ReportCacheManager.mergeFiles(src, dest);
    }
}
