package com.dalrira.news.sdk.report.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock on a file, shared by the threads of this process and the processes of the app.
 */
public class FileLock {

    private static final Map<String, ReentrantLock> threadLocks = new HashMap<>();

    private final String path;
    private final ReentrantLock threadLock;
    private RandomAccessFile file;
    private java.nio.channels.FileLock lock;

    private FileLock(String path) {
        this.path = path;
        synchronized (threadLocks) {
            ReentrantLock l = threadLocks.get(path);
            if (l == null) {
                l = new ReentrantLock();
                threadLocks.put(path, l);
            }
            threadLock = l;
        }
    }

    public static String getLockPath(Context context, String name) {
        return StorageUtil.getPrimaryDir(context) + name + ".lock";
    }

    public static FileLock acquire(Context context, String name) {
        return obtain(getLockPath(context, name));
    }

    public static FileLock obtain(String path) {
        return new FileLock(path);
    }

    /** Waits for the lock. */
    public void lock() throws IOException {
        threadLock.lock();
        new File(path).getParentFile().mkdirs();
        file = new RandomAccessFile(path, "rw");
        lock = file.getChannel().lock();
    }

    /** Releases the lock if this object holds it. */
    public void unlock() {
        try {
            if (lock != null) {
                lock.release();
            }
        } catch (IOException ignored) {
        } finally {
            lock = null;
            if (threadLock.isHeldByCurrentThread()) {
                threadLock.unlock();
            }
        }
    }

    public void close() {
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException ignored) {
        }
        file = null;
    }
}
