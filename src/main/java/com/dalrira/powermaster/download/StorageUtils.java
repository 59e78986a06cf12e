package com.dalrira.powermaster.download;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Free space and cache folders of the external and internal storage (CachePathResolver).
 */
class StorageUtils {

    static long getExternalFreeSpace() {
        return getFreeSpace(Environment.getExternalStorageDirectory());
    }

    static long getInternalFreeSpace() {
        return getFreeSpace(Environment.getDataDirectory());
    }

    private static long getFreeSpace(File dir) {
        StatFs stat = new StatFs(dir.getPath());
        return stat.getAvailableBytes();
    }

    static class External {
        static boolean isAvailable() {
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }

        static File getCacheDir(Context context) {
            return context.getExternalCacheDir();
        }
    }

    static class Internal {
        static File getCacheDir(Context context) {
            return context.getCacheDir();
        }
    }
}
