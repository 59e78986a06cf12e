package com.dalrira.powermaster.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalrira.powermaster.Constants;

import java.io.File;

class CachePathResolver {
    private static final String STORAGE_ROOT = "/storage";
    private static final String CACHE_DIR_NAME = "downloadCache";
    private static final long MIN_FREE_SPACE = 500 * 1024 * 1024L; //external storage with at least 500M free is used directly
    private static final long MIN_CACHE_SPACE = 100 * 1024 * 1024L; //min cache directory space is 100M
    private static final int MIN_SIZE_MULTIPLIER = 2; //apk size multiplier

    /**
     * get download cache path
     *
     * @param context   context used to look up the storage directories
     * @param patchSize expected apk size, or 0 if unknown
     * @return the cache directory path, or null if there is not enough free space
     */
    static String getCachePath(Context context, long patchSize) {
        final String cachePath;
        File cacheDir = resolveCacheDir(context, patchSize);
        if (cacheDir == null) {
            cachePath = null;
            Log.i(Constants.TAG, "no enough free space left!");
        } else {
            cachePath = cacheDir.getAbsolutePath();
            Log.i(Constants.TAG, "cache path is: " + cachePath);
        }

        return cachePath;
    }

    private static File resolveCacheDir(Context context, long pkgSize) {
        File cacheDir;
        long remainStorageSize;
        if (StorageUtils.External.isAvailable()) {
            remainStorageSize = StorageUtils.getExternalFreeSpace();
            if (remainStorageSize < MIN_FREE_SPACE) {
                long internalFreeSpace = StorageUtils.getInternalFreeSpace();
                if (remainStorageSize > internalFreeSpace) {
                    cacheDir = StorageUtils.External.getCacheDir(context);
                } else {
                    cacheDir = StorageUtils.Internal.getCacheDir(context);
                    remainStorageSize = internalFreeSpace;
                }
            } else {
                cacheDir = StorageUtils.External.getCacheDir(context);
            }
        } else {
            remainStorageSize = StorageUtils.getInternalFreeSpace();
            cacheDir = StorageUtils.Internal.getCacheDir(context);
        }

        if (cacheDir != null) {
            if (remainStorageSize > MIN_SIZE_MULTIPLIER * pkgSize
                && remainStorageSize > MIN_CACHE_SPACE) {
                File downloadCacheDir =
                    new File(cacheDir.getAbsolutePath() + File.separator + CACHE_DIR_NAME);
                if (!downloadCacheDir.exists()) {
                    if (!downloadCacheDir.mkdirs()) {
                        Log.i(Constants.TAG, "file mkdirs failed");
                        return null;
                    }
                    makeWorldWritable(downloadCacheDir.getAbsolutePath());
                }
                return downloadCacheDir;
            } else {
                Log.i(Constants.TAG,
                    "remainStorageSize " + remainStorageSize + " pkgSize " + pkgSize);
            }
        }

        return null;
    }

    private static void makeWorldWritable(String path) {
        if (!TextUtils.isEmpty(path)) {
            if (!path.startsWith(STORAGE_ROOT)) {
                try {
                    Runtime.getRuntime().exec("chmod 755 " + path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
