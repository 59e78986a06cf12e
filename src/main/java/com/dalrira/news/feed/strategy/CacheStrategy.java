/*
 * Caches feed lists per type in two tiers: an in-memory map of pending lists and timestamp-named
 * JSON files on disk. save either merges a list into the memory map, when memory caching is on and
 * the save is delayed, or writes it straight to disk. clear hands every memory entry to a
 * background task that writes it to disk, then empties the map. load reads only the disk files,
 * newest first, and skips and deletes expired or unreadable ones until enough items are gathered.
 * The memory map is guarded by lock, and each disk write prunes the type's directory to the newest
 * maxFiles files.
 */
package com.dalrira.news.feed.strategy;

import android.content.Context;
import android.text.TextUtils;

import com.dalrira.news.model.FeedData;
import com.dalrira.news.utils.CloseableRegistry;
import com.dalrira.news.utils.JSONConverter;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.TaskExecutor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Feed 本地文件缓存，分两级缓存：内存和硬盘
 */

public class CacheStrategy implements FeedStrategy{
    private static final String TAG = "CacheStrategy";
    /**
     * Files older than this count as expired in readFile and are then deleted by loadFromCache.
     */
    public static final long MAX_AGE_MILLIS = TimeUnit.DAYS.toMillis(3);// 缓存时间3天
    private boolean memoryCacheEnabled = true;// 是否启用内存缓存
    /**
     * Guards every read and write of memoryCache; merging and trimming happen outside it on
     * private copies.
     */
    private final Object lock = new Object();
    /** feed cache base path */
    private String basePath;
    /**
     * Subdirectory under the shared cache root; together with basePath it must be non-null for any
     * load or save to act, see isConfigured.
     */
    private String cacheDirName;
    /** 保存最新的多少份缓存文件 */
    private int maxFiles;
    /** 内存缓存Feed最大数量 */
    private int maxMemoryItems;
    /** 缓存文件最长保存多少毫秒 */
    private long maxAgeMillis;
    /** memory cache */
    private Map<String, List<FeedData>> memoryCache = new HashMap<>();

    public static CacheStrategy create(Context context, String cacheDirName) {
        // Defaults: app cache directory as root, newest 2 files kept per type, at most 10 items
        // per type in memory, memory caching on, 3-day expiry.
        return new CacheStrategy(context.getCacheDir().getAbsolutePath(), cacheDirName, 2, 10, true, MAX_AGE_MILLIS);
    }

    public CacheStrategy(String basePath, String cacheDirName, int maxFiles, int maxMemoryItems,
                          boolean memoryCacheEnabled, long maxAgeMillis) {
        this.basePath = basePath;
        this.cacheDirName = cacheDirName;
        this.maxFiles = maxFiles;
        this.maxMemoryItems = maxMemoryItems;
        this.memoryCacheEnabled = memoryCacheEnabled;
        this.maxAgeMillis = maxAgeMillis;
    }

    /**
     * Every load, save and flush path checks this first and does nothing, or returns null, when
     * either path part is null.
     */
    private boolean isConfigured() {
        return basePath != null && cacheDirName != null;
    }

    @Override
    public List<FeedData> load(String type, int size) {
        return loadFromCache(type, size);
    }

    @Override
    public void save(String type, List<FeedData> list, boolean delayed) {
        saveToCache(type,list,delayed);
    }

    @Override
    public void clear() {
        // Nothing is deleted here; memory entries are moved to disk asynchronously by flushMemory.
        flushMemory();
    }

    private List<FeedData> loadFromCache(String type, int size) {
        Logger.debug(TAG, "loadCacheSync type=%s", true);
        List<FeedData> list;
        if (!isConfigured()) {
            list = null;
        }else {
            // A null type or non-positive size yields null, not an empty list; an empty type falls
            // through and is stored under "def".
            if (type == null || size <= 0) {
                list =  null;
            } else {
                File dir = getCacheDir(TextUtils.isEmpty(type) ? "def" : type);
                if (dir == null) {
                    list = null;
                } else  {
                    // 1) 根据类型获取缓存目录，并获取所有文件
                    File[] files = dir.listFiles();
                    if (files == null || files.length == 0) {
                        list = null;
                    }else  {
                        // Arrays.asList is backed by the array, so the in-place sort below orders
                        // the files newest first.
                        List<File> fileList = Arrays.asList(files);
                        list = new ArrayList<>();
                        //2) 文件按时间最新排序
                        Collections.sort(fileList, new Comparator<File>() {
                            @Override
                            public int compare(File file1, File file2) {
                                return Long.compare(file2.lastModified(), file1.lastModified());
                            }
                        });

                        //3）读取所需条数的数据
                        int count = 0;
                        // Whole files are appended, so the result can exceed size: with size 5 and
                        // files of 3 items each, two files give 6 items and then the loop stops.
                        for (File file : fileList){
                            List<FeedData> items = readFile(file);
                            if (items == null || items.isEmpty()) {
                                // readFile returns null for expired or unparseable files, so those
                                // files, and empty ones, are removed here.
                                file.delete();
                            } else {
                                list.addAll(items);
                                count += items.size();
                            }
                            if (count >= size) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Null when nothing could be listed; an empty list if every file was discarded.
        return list;
    }

    private void saveToCache(String type, List<FeedData> items, boolean delayed) {
        Logger.debug(TAG, "saveCacheSync type=%s, size=%d, delay=%s", type,
                (items != null ? items.size() : 0), delayed);
        if (!isConfigured() || items == null || items.isEmpty()) {
            return;
        }
        // Delayed saves stay in memory only when memory caching is on; every other save is written
        // to disk at once.
        if (memoryCacheEnabled && delayed){
            List<FeedData> list;
            // The stored list is copied under the lock so that appending and trimming work on a
            // private list.
            synchronized (lock){
                list = memoryCache.get(type);
                if (list == null) {
                    list = new ArrayList<>();
                } else {
                    list = new ArrayList<>(list);
                }
            }
            // Trimming removes from the front, the oldest items, until the size fits: with
            // maxMemoryItems 10, 8 stored plus 5 new gives 13, so the first 3 are dropped.
            list.addAll(items);
            //数量超过最大值，删除多余数据
            for (Iterator<FeedData> it = list.iterator(); it.hasNext() &&
                    list.size() > maxMemoryItems; ) {
                it.next();
                it.remove();
            }
            synchronized (lock) {
                // Replaces the whole list for this type, so a reader holding the lock sees either
                // the old list or the new one.
                memoryCache.put(type, list);
            }
        } else {
            writeToDisk(type, items);// 写入后items可能已被clear()，不能再用
        }
    }

    private void writeToDisk(String type, List<FeedData> items) {
        if (!isConfigured() || items == null || items.isEmpty()) {
            return;
        }
        File dir = getCacheDir(TextUtils.isEmpty(type) ? "def" : type);
        if (dir ==  null){
            return;
        }
        List<FeedData> feeds = new ArrayList<>();
        feeds.addAll(items);
        // The file name is the write time in milliseconds; ordering elsewhere uses lastModified,
        // not the name.
        File file = new File(dir, String.valueOf(System.currentTimeMillis()));
        // Writers registered here are closed in finally whether or not the write throws.
        CloseableRegistry closeableRegistry = new CloseableRegistry();
        try {
            // 写一份新文件到硬盘
            String json = JSONConverter.converter.toJson(feeds);
            FileWriter writer = new FileWriter(file);
            BufferedWriter bufferedWriter = new BufferedWriter(writer);
            closeableRegistry.add(bufferedWriter);
            bufferedWriter.write(json);
        } catch (IOException e) {
            // A failed write is only printed; pruning below still runs.
            e.printStackTrace();
        } finally {
            closeableRegistry.close();
        }
                //写完后，如果文件数量大于maxFiles，保留最新的maxFiles份缓存文件

                File[] files = dir.listFiles();
                // Pruning runs only when the directory holds more than maxFiles files.
                if (files != null && files.length > maxFiles) {
                    List<File> fileList = Arrays.asList(files);
                    Collections.sort(fileList, new Comparator<File>() {
                        @Override
                        public int compare(File file1, File file2) {
                            // Ascending by lastModified puts the oldest files first, and the first
                            // n are deleted: with maxFiles 2 and 3 files, n is 1 and only the
                            // oldest goes.
                            return Long.compare(file1.lastModified(), file2.lastModified());
                        }
                    });
                    int  n = fileList.size() - maxFiles;
                    for (int i = 0; i < n; i++) {
                        fileList.get(i).delete();
                    }
                    //清理掉之前的引用
                    feeds.clear();
                    // This clearing happens only when pruning ran, so items is left intact when
                    // the directory was within maxFiles.
                    items.clear();
                }
    }

    //feed内存缓存到硬盘
    private void flushMemory() {
        if (!isConfigured()) {
            return;
        }
        // Each task captures its own list reference, so emptying the map afterwards does not lose
        // pending data; the writes run later on TaskExecutor.
        synchronized (lock) {
            for (Map.Entry<String, List<FeedData>> item : memoryCache.entrySet()) {
                final String key = item.getKey();
                final List<FeedData> values = item.getValue();
                TaskExecutor.Task task = new TaskExecutor.Task() {
                    @Override
                    public Void call() throws Exception {
                        writeToDisk(key, values);
                        return null;
                    }
                };
                TaskExecutor.submit(task);
            }
            memoryCache.clear();
        }
    }

    /**
     * 获取缓存文件根目录
     */
    private File getBaseDir() {
        // Layout: basePath/com.dalrira.news.cache/cacheDirName/type/timestamp-file.
        File dir = new File(basePath, "com.dalrira.news.cache");
        // The result of mkdirs is not checked; the path is returned whether or not the directory
        // exists.
        File cache = new File(dir.getAbsolutePath(), cacheDirName);
        if (!cache.exists()) {
            if (cache.mkdirs()) {
            }
        }
        return cache;
    }

    /**
     * 获取指定类型的缓存文件目录
     * type 缓存类型
     * return 缓存文件目录
     */
    private File getCacheDir(String type) {
        File parent = getBaseDir();
        if (parent == null) {
            return null;
        }
        // The type becomes a directory name under the base, created on demand.
        File dir = new File(parent.getAbsolutePath(), type);
        if (!dir.exists()) {
            if (dir.mkdirs()) {
            }
        }
        return dir;
    }

    /**
     * 读取缓存文件，文件最后修改时间必须比当前时间小于maxAgeMillis
     */
    private List<FeedData> readFile(File file) {
        List<FeedData> list = null;
        // With the 3-day default, a file last modified 4 days ago is invalid and returns null
        // without being opened.
        boolean valid = System.currentTimeMillis() - file.lastModified() < maxAgeMillis;
        if (valid) {
            CloseableRegistry closeableRegistry = new CloseableRegistry();
            try {
                FileReader reader = closeableRegistry.add(new FileReader(file));
                list = JSONConverter.converter.fromJsonList(reader,  FeedData.class);
            } catch (Exception e) {
                list = null;
            } finally {
                closeableRegistry.close();
            }
        }
        return list;
    }

}
