/*
 * Keeps report events as encoded JSON in per-level data files, then moves them into a report
 * staging file and on into a backup file whose records are handed out for upload. init builds the
 * single instance, which sets the shared static paths and moves a legacy log file into the main
 * data file; getInstance throws until init has run. Each writer takes a file lock on lockFile,
 * loads a level file through readReportFile, changes the JSON and stores it through saveReport and
 * writeToFile. prepare runs checkReportFiles, which merges data files into the report file and
 * then the report file into the backup through mergeFiles, setting activity depths on the way.
 * readReportBytes, hasRecords and deleteReportFile then work on the backup file. Activity depth
 * and referer state is kept in SessionStore between calls.
 */
package com.dalrira.news.sdk.report.storage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.dalrira.news.sdk.report.EventSender;
import com.dalrira.news.sdk.report.LogLevel;
import com.dalrira.news.sdk.report.control.LevelFlags;
import com.dalrira.news.sdk.report.util.CodecUtil;
import com.dalrira.news.sdk.report.util.FileLock;
import com.dalrira.news.sdk.report.util.HeaderBuilder;
import com.dalrira.news.sdk.report.util.JsonUtil;
import com.dalrira.news.sdk.report.util.Preferences;
import com.dalrira.news.sdk.report.util.PrefsStore;
import com.dalrira.news.sdk.report.util.ReportFile;
import com.dalrira.news.sdk.report.util.SdkConfig;
import com.dalrira.news.sdk.report.util.StatusRecorder;
import com.dalrira.news.sdk.report.util.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton behind ReportStore; the path fields are static, so they hold the values set by the one
 * constructor call made from init.
 */
public class ReportCacheManager implements ReportStore {

    /**
     * Stays empty unless LogLevel.getFilePrefix() is non-empty; then it is baseDir + "data/" +
     * prefix + "-", and the list methods also pick files that start with it.
     */
    protected static String dataPrefix = "";

    private static ReportCacheManager instance = null;
    /**
     * Data file for level L5; every other level uses this path plus "_" and the level name (see
     * getLevelPath).
     */
    protected static String dataPath;
    private final String baseDir;
    /**
     * File whose first record readReportBytes returns; checkReportFiles fills it from the report
     * file.
     */
    protected static String backupPath;
    /**
     * Staging file into which checkReportFiles moves data files before they reach the backup.
     */
    protected static String reportPath;
    /**
     * Path handed to FileLock.obtain by every method that reads and rewrites data files.
     */
    private final String lockFile;

    /**
     * Paths are plain string joins, so baseDir must end with a separator. Example: baseDir "/b/",
     * dir name "k", prefix "p" give data "/b/data/p-k", report "/b/report/k" and backup
     * "/b/backup/k"; with no prefix the data path is "/b/data/k".
     */
    private ReportCacheManager(Context context) {
        baseDir = getBaseDir(context);
        String dirName = getDirName(context);
        reportPath = baseDir + "report/" + dirName;

        if (!TextUtils.isEmpty(LogLevel.getFilePrefix())) {
            dataPrefix = baseDir + "data/" + LogLevel.getFilePrefix() + "-";
            dataPath = dataPrefix + dirName;
        } else {
            dataPath = baseDir + "data/" + dirName;
        }
        backupPath = baseDir + "backup/" + dirName;
        lockFile = FileLock.getLockPath(context, "data");
    }

    /**
     * Later calls do nothing, even with another context. Migration runs after construction because
     * it needs dataPath, and runs just once.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new ReportCacheManager(context);
            instance.migrateLogData(context);
        }
    }

    /**
     * LogLevel decides between the primary and secondary directory of StorageUtil; every path in
     * this class starts from this value.
     */
    protected static String getBaseDir(Context context) {
        return LogLevel.usePrimaryDir() ? StorageUtil.getPrimaryDir(context) : StorageUtil.getSecondaryDir(context);
    }

    /**
     * With the app-key option the app key names the directory, or the Base64 of the package name
     * plus "_TMP" when the key is empty; without it the Base64 of the package name is used.
     * NO_WRAP keeps the name on one line.
     */
    protected static String getDirName(Context context) {
        if (LogLevel.useAppKeyDir()) {
            String dirName = CodecUtil.getAppKey(context);
            if (TextUtils.isEmpty(dirName)) {
                dirName = CodecUtil.bytesToString(Base64.encode(context.getPackageName().getBytes(), Base64.NO_WRAP)) + "_TMP";
            }
            return dirName;
        } else {
            return CodecUtil.bytesToString(Base64.encode(context.getPackageName().getBytes(), Base64.NO_WRAP));
        }
    }

    /**
     * The legacy file sits under "log/" named by the Base64 package name and goes into the L5 data
     * file.
     */
    protected void migrateLogData(Context context) {
        String pkgName = new String(Base64.encode(context.getPackageName().getBytes(), Base64.NO_WRAP));
        moveLegacyFile(baseDir + "log/" + pkgName, dataPath);
    }

    /**
     * Does nothing for null or empty paths or when the legacy file is missing. An existing target
     * is merged into, otherwise the file is copied; the legacy file is deleted in both cases. Any
     * Throwable is logged and stops the move where it happened.
     */
    private static void moveLegacyFile(String legacyPath, String targetPath) {
        if (legacyPath == null || targetPath == null || legacyPath.length() == 0 || targetPath.length() == 0) {
            return;
        }
        try {
            File legacyFile = new File(legacyPath);
            if (legacyFile.exists()) {
                CodecUtil.logDebug("QHFile", "将" + legacyPath + "的数据迁移至" + targetPath);
                File targetFile = new File(targetPath);
                if (targetFile.exists()) {
                    CodecUtil.logDebug("QHFile", "当前文件大小：" + targetFile.length());
                    CodecUtil.logDebug("QHFile", "upgrade.merge: " + legacyPath + "," + targetPath);
                    StorageUtil.mergeFiles(legacyPath, targetPath);
                    StorageUtil.deleteFile(legacyPath);
                } else {
                    CodecUtil.logDebug("QHFile", "当前文件大小：不存在");
                    CodecUtil.logDebug("QHFile", "upgrade.move: " + legacyPath + "," + targetPath);
                    StorageUtil.copyFile(legacyPath, targetPath);
                    StorageUtil.deleteFile(legacyPath);
                }
                CodecUtil.logDebug("QHFile", "迁移完毕：" + targetFile.length());
            }
        } catch (Throwable e) {
            CodecUtil.logError("QHFile", "", e);
        }
    }

    /**
     * Example: with dataPath "/b/data/k", L5 maps to "/b/data/k" and L1 to "/b/data/k_L1".
     */
    protected String getLevelPath(EventSender.ReportType reportType) {
        return reportType == EventSender.ReportType.L5 ? dataPath : dataPath + "_" + reportType.name();
    }

    /**
     * Adds value to the array report[key][subKey], creating the object and array when missing.
     * Example: an empty file plus key "e", subKey "s" gives {"e":{"s":[value]}} before the header
     * is added on save. A null subKey returns before the lock is taken. Both the monitor and the
     * file lock are held across the read and the write.
     */
    @Override
    public synchronized void appendReport(Context context, String encrypt, String key, String subKey, JSONObject value, EventSender.ReportType level) {
        if (subKey == null) {
            return;
        }
        FileLock fileLock = FileLock.obtain(lockFile);
        try {
            fileLock.lock();
            String levelPath = getLevelPath(level);
            JSONObject report = readReportFile(levelPath, encrypt);
            // A failure while shaping the entry (for example report[key] not being an object) is
            // logged here, and the code still falls through to saveReport with the report as it
            // was read.
            try {
                JSONArray entryList;
                JSONObject entry;
                if (report.has(key)) {
                    entry = report.getJSONObject(key);
                } else {
                    entry = new JSONObject();
                    report.put(key, entry);
                }
                if (entry.has(subKey)) {
                    entryList = entry.getJSONArray(subKey);
                } else {
                    entryList = new JSONArray();
                    entry.put(subKey, entryList);
                }
                entryList.put(value);
            } catch (Throwable e) {
                // When hasFlag finds flag 2 in the debug flags, the stack trace is also sent as an
                // error event tagged "dcsdk"; the same pattern is used by the other writers.
                if (CodecUtil.hasFlag(SdkConfig.getDebugFlags(context), 2)) {
                    EventSender.reportError(context, CodecUtil.stackTraceToString(e), "dcsdk");
                }
                CodecUtil.logError("QHFile", "", e);
            }
            saveReport(levelPath, encrypt, report);
        } catch (Throwable e) {
            if (CodecUtil.hasFlag(SdkConfig.getDebugFlags(context), 2)) {
                EventSender.reportError(context, CodecUtil.stackTraceToString(e), "dcsdk");
            }
            CodecUtil.logError("QHFile", "", e);
        } finally {
            // Runs on every path, so the lock is released even when reading or saving fails.
            fileLock.unlock();
            fileLock.close();
        }
    }

    /**
     * Adds value under key through JsonUtil.append and saves the level file. Any failure,
     * including unparsable file content, is logged and leaves the file unwritten.
     */
    @Override
    public synchronized void putReport(Context context, String encrypt, String key, JSONObject value, EventSender.ReportType level) {
        FileLock fileLock = FileLock.obtain(lockFile);
        try {
            fileLock.lock();
            String levelPath = getLevelPath(level);
            JSONObject report = readReportFile(levelPath, encrypt);
            JsonUtil.append(report, key, value);
            saveReport(levelPath, encrypt, report);
        } catch (Throwable e) {
            if (CodecUtil.hasFlag(SdkConfig.getDebugFlags(context), 2)) {
                EventSender.reportError(context, CodecUtil.stackTraceToString(e), "dcsdk");
            }
            CodecUtil.logError("QHFile", "", e);
        } finally {
            fileLock.unlock();
            fileLock.close();
        }
    }

    /**
     * Not synchronized and does not create the instance; callers must run init first or get
     * IllegalArgumentException.
     */
    public static ReportStore getInstance() {
        if (instance == null) {
            throw new IllegalArgumentException("must call init");
        }
        return instance;
    }

    /**
     * Returns the file's JSON, or an empty object when the file is empty. The second argument goes
     * to HeaderBuilder.build when the existing header is checked. When the stored object has no
     * header, or its header does not fit a new one, the result starts fresh, and a new record has
     * been added to the file.
     */
    protected JSONObject readReportFile(String path, String key) throws Exception {
        JSONObject report = new JSONObject();
        ReportFile reportFile = new ReportFile(path);
        byte[] data;
        try {
            data = reportFile.readAll();
        } finally {
            reportFile.release();
        }
        // An empty file returns {} with no header; saveReport adds one on the next write.
        if (data.length == 0) {
            return report;
        }
        String reportJsonStr = CodecUtil.decode(data);
        if (TextUtils.isEmpty(reportJsonStr)) {
            reportJsonStr = "{}";
        }

        // Parsing is outside the try below, so malformed content throws to the caller, which then
        // skips its save.
        report = new JSONObject(reportJsonStr);
        try {
            if (report.length() > 0) {
                if (!report.has("header")) {
                    JSONObject header = HeaderBuilder.build(SdkConfig.getContext(), CodecUtil.getAppKey(SdkConfig.getContext()), false);
                    // 缓存文件没有header，将上一次的版本号写入header
                    if (!TextUtils.isEmpty(SdkConfig.getLastVersion())) {
                        // The header is copied through toString so that putting "vn" changes only
                        // this copy, not the object build returned.
                        header = new JSONObject(header.toString());
                        header.put("vn", SdkConfig.getLastVersion());
                    }
                    report.put("header", header);
                    // getCurrentVersion() must not be null. Example: last version "1.0" and
                    // current "1.1": the old data is saved with a header naming "1.0", an empty
                    // record is appended, and the caller gets an empty object, so its change does
                    // not mix with the old data.
                    if (!SdkConfig.getCurrentVersion().equalsIgnoreCase(SdkConfig.getLastVersion())) {
                        // 如果跟当前版本不一样，应该先把旧数据保存下来
                        saveReport(path, key, report);
                        report = new JSONObject();
                        appendEncoded(SdkConfig.getContext(), report, path);
                        CodecUtil.logDebug("QHFile", "LastVersion跟当前版本不同");
                    }
                } else if (!HeaderBuilder.isCompatible(report.getJSONObject("header"), 0L, HeaderBuilder.build(SdkConfig.getContext(), key, false), 0L)) {
                    // header 不匹配，开始新的记录
                    report = new JSONObject();
                    appendEncoded(SdkConfig.getContext(), report, path);
                }
            }
        } catch (Throwable e) {
            CodecUtil.logError("QHFile", "", e);
        }
        return report;
    }

    /**
     * Adds a header built from key when missing; if that fails, the report is saved without one.
     * When the encoded text is at least the maximum packet size, a newline and an encoded empty
     * object follow it. Returns false when writeToFile refuses for lack of space.
     */
    protected boolean saveReport(String path, String key, JSONObject report) throws Exception {
        try {
            if (!report.has("header")) {
                report.put("header", HeaderBuilder.build(SdkConfig.getContext(), key, false));
            }
        } catch (Throwable e) {
            CodecUtil.logError("QHFile", "", e);
        }
        String reportStr = CodecUtil.encode(report.toString());
        if (reportStr.length() >= SdkConfig.getMaxPacketSize()) {
            reportStr += '\n' + CodecUtil.encode("{}");
        }
        return writeToFile(path, reportStr);
    }

    /**
     * Writes nothing and returns false when free space is at or below the minimum. The size limit
     * is checked against the file already on disk, which is deleted first when over it; the new
     * data itself is not measured. Errors from the write itself are thrown to the caller.
     */
    protected boolean writeToFile(String path, String data) throws IOException {
        CodecUtil.logDebug("QHFile", "写入数据：" + data);
        long availSize = StorageUtil.getFreeSpace();
        if (availSize <= SdkConfig.getMinStorageSize()) {
            if (EventSender.isDebug()) {
                Log.w("QHFile", "SD卡可用空间不足，放弃本次写入数据!" + availSize);
            }
            return false;
        }
        // 数据文件过大时删除
        try {
            File datafile = new File(path);
            long size = datafile.length();
            if (size > SdkConfig.getMaxFileSize()) {
                if (EventSender.isDebug()) {
                    Log.w("QHFile", "文件超过最大限制，deleting" + size);
                }
                datafile.delete();
            }
        } catch (Throwable e) {
            CodecUtil.logError("QHFile", "删除大文件失败", e);
        }
        ReportFile reportFile = new ReportFile(path);
        try {
            reportFile.write(data.getBytes());
        } finally {
            reportFile.release();
        }
        return true;
    }

    /**
     * Sums only files longer than 35 bytes, so the total is either 0 or above 35. Example: files
     * of 20 and 100 bytes give 100. An error returns what was summed so far.
     */
    private long totalFileSize(EventSender.ReportType level) {
        long fileSize = 0L;
        try {
            List<String> reportFiles = listReportFilesByLevel(level);
            for (String filePath : reportFiles) {
                File reportFile = new File(filePath);
                if (reportFile.length() > 35) {
                    fileSize += reportFile.length();
                }
            }
        } catch (Throwable e) {
            CodecUtil.logError("QHFile", "", e);
        }
        return fileSize;
    }

    /**
     * Returns true when either path is empty. When data is pending (a backup over 35 bytes, or L5
     * data files totalling over 35 bytes) it returns false. With nothing pending it returns false
     * only if nothing was sent today and free space is at or below the minimum, and true
     * otherwise. Because the total is 0 or above 35, "fileSize <= 35" means no counted L5 data.
     */
    @Override
    public boolean needsUpload(Context context) {
        boolean uploadFileExit = true;
        if (TextUtils.isEmpty(backupPath)) {
            return uploadFileExit;
        }
        if (TextUtils.isEmpty(dataPath)) {
            return uploadFileExit;
        }

        File backupFile = new File(backupPath);

        long fileSize = totalFileSize(EventSender.ReportType.L5);
        if ((!backupFile.exists() && fileSize == 0) || (backupFile.length() <= 35 && fileSize <= 35)) { // 小于35bytes的文件认为是空文件
            // 没有待上传文件
            try {
                if (!isSentToday(context)) {
                    long availSize = StorageUtil.getFreeSpace();
                    if (availSize <= SdkConfig.getMinStorageSize()) {
                        CodecUtil.logDebug("QHFile", "FreeSize=" + availSize + ",getMinStorageSize=" + SdkConfig.getMinStorageSize());
                        uploadFileExit = false;
                    }
                }
            } catch (Throwable e) {
                CodecUtil.logError("QHFile", "", e);
            }
        } else {
            uploadFileExit = false;
        }
        return uploadFileExit;
    }

    /**
     * The boolean from checkReportFiles is not used.
     */
    @Override
    public void prepare(Context context) {
        checkReportFiles();
    }

    /**
     * Compares the stored LastSendDate preference with today through Preferences.isToday.
     */
    private boolean isSentToday(Context context) {
        return Preferences.isToday(context, Preferences.PrefKey.LastSendDate.name());
    }

    /**
     * Reads the whole file as text, adds a newline and the encoded report, and rewrites it through
     * writeToFile, so the space and size checks apply. Example: existing "A" plus a report
     * encoding to "B" gives "A\nB"; an empty file gives "\nB". Errors are logged, not thrown.
     */
    private void appendEncoded(Context context, JSONObject report, String path) {
        try {
            String reportStr = CodecUtil.encode(report.toString());
            ReportFile reportFile = new ReportFile(path);
            String existsReportStr;
            try {
                existsReportStr = CodecUtil.bytesToString(reportFile.readAll());
            } finally {
                reportFile.release();
            }
            String reportStrNew = existsReportStr + '\n' + reportStr;
            writeToFile(path, reportStrNew);
        } catch (Throwable ex) {
            if (CodecUtil.hasFlag(SdkConfig.getDebugFlags(context), 2)) {
                EventSender.reportError(context, CodecUtil.stackTraceToString(ex), "dcsdk");
            }
            CodecUtil.logError("QHFile", "", ex);
        }
    }

    /**
     * Returns record 0 of the backup when it holds at least 35 bytes. A shorter or null record
     * gives an empty array, except that when nothing was sent today and space is low it returns an
     * encoded status object from StatusRecorder instead. Any Throwable also yields an empty array.
     */
    @Override
    public byte[] readReportBytes(Context context) {
        byte[] data;
        ReportFile reportFile = null;
        try {
            reportFile = new ReportFile(backupPath);
            data = reportFile.readRecord(0);
            if (data == null || data.length < 35) { // 小于35B 视为空文件
                try {
                    if (!isSentToday(context)) {
                        long availSize = StorageUtil.getFreeSpace();
                        if (availSize <= SdkConfig.getMinStorageSize()) {
                            CodecUtil.logDebug("QHFile", "FreeSize=" + availSize + ",getMinStorageSize=" + SdkConfig.getMinStorageSize());
                            JSONObject tmpAllData = StatusRecorder.buildStatus(context, availSize);
                            return CodecUtil.encodeToBytes(tmpAllData.toString());
                        }
                    }
                } catch (Throwable e) {
                    CodecUtil.logError("QHFile", "", e);
                }
                // removeRecords(1) is called only when more than one record exists; a lone short
                // record is left in place.
                if (reportFile.getRecordCount() > 1) {
                    reportFile.removeRecords(1);
                }
                return new byte[0];
            }
        } catch (Throwable e) {
            CodecUtil.logError("QHFile", "", e);
            return new byte[0];
        } finally {
            reportFile.release();
        }
        return data;
    }

    /**
     * Deletes the backup file only; the data and report files are left alone. Errors are logged.
     */
    @Override
    public void deleteReportFile(Context context) {
        try {
            File file = new File(backupPath);
            if (file != null && file.exists()) {
                file.delete();
            }
        } catch (Throwable e) {
            CodecUtil.logError("QHFile", "", e);
        }
    }

    /**
     * Returns what removeRecords(1) reports for the backup file, so a call also applies that
     * removal. A failure returns false.
     */
    @Override
    public boolean hasRecords(Context context) {
        boolean hasRecords = false;
        try {
            final ReportFile reportFile = new ReportFile(backupPath);
            try {
                hasRecords = reportFile.removeRecords(1);
            } finally {
                reportFile.release();
            }
        } catch (Throwable e) {
            CodecUtil.logError("QHFile", "", e);
        }

        return hasRecords;
    }

    /**
     * 合并上报消息,保持最新
     */
    public static boolean mergeReport(JSONObject src, JSONObject dest) throws Exception {
        // Headers are checked only when both objects have one. The type is read from the top-level
        // "type" field, defaulting to 0. No merge when either side is type 1, when both are type
        // 3, or when HeaderBuilder finds the headers incompatible. Example: src type 3 and dest
        // type 0 pass the first test and go on to isCompatible.
        if (dest.has("header") && src.has("header")) {
            JSONObject srcHeader = src.getJSONObject("header");
            JSONObject destHeader = dest.getJSONObject("header");
            long srcHeaderType = JsonUtil.getLong(src, "type", 0L);
            long destHeaderType = JsonUtil.getLong(dest, "type", 0L);
            // 凡是与type为1和3打交道的,保持最新，不合并
            if (srcHeaderType == 1 || destHeaderType == 1 || (srcHeaderType == 3 && destHeaderType == 3)) {
                return false;
            }
            if (!HeaderBuilder.isCompatible(srcHeader, srcHeaderType, destHeader, destHeaderType)) {
                return false;
            }
        }
        // On a merge, "header" and "type" from src replace dest's. Array values are appended item
        // by item under the same key. An object value that dest lacks is put as it is; one dest
        // already has gets its array members appended one by one.
        Iterator keys = src.keys();
        while (keys.hasNext()) {
            String key = keys.next().toString();
            try {
                if (key.equalsIgnoreCase("header")) {
                    JSONObject srcHeader = src.getJSONObject(key);
                    dest.put(key, srcHeader);
                } else if (key.equalsIgnoreCase("type")) {
                    Object type = src.get(key);
                    dest.put(key, type);
                } else {
                    // Items must be JSON objects; any other item throws, which skips the rest of
                    // this key but not of the other keys.
                    if (JSONArray.class.isInstance(src.get(key))) {
                        JSONArray allData = src.getJSONArray(key);
                        for (int i = 0; i < allData.length(); ++i) {
                            JsonUtil.append(dest, key, allData.getJSONObject(i));
                        }
                    } else {
                        // A value that is neither array nor object throws here and the key is
                        // skipped; true is still returned at the end.
                        JSONObject srcData = src.getJSONObject(key);
                        if (dest.has(key)) {
                            JSONObject data = dest.getJSONObject(key);
                            // Only array members of src's object are merged; other members of it
                            // are ignored when dest already has the key.
                            Iterator keys2 = srcData.keys();
                            while (keys2.hasNext()) {
                                String key2 = keys2.next().toString();
                                if (JSONArray.class.isInstance(srcData.get(key2))) {
                                    JSONArray allData = srcData.getJSONArray(key2);
                                    for (int i = 0; i < allData.length(); ++i) {
                                        JsonUtil.append(data, key2, allData.getJSONObject(i));
                                    }
                                }
                            }
                        } else { // 键不同
                            dest.put(key, srcData);
                        }
                    }
                }
            } catch (Throwable e) {
                CodecUtil.logError("QHFile", "", e);
            }
        }
        return true;
    }

    /**
     * 合并上报文件, 合并后更新上报文件
     */
    public static void mergeFiles(String src, String dest) {
        // Folds each record of src into dest, then deletes src. The accumulator starts from dest's
        // whole content when it decodes, is empty when dest is under 35 bytes or fails to decode,
        // and is empty with the next output appended as a new record when dest is already at least
        // the maximum packet size.
        ReportFile srcReportFile = new ReportFile(src);
        ReportFile destReportFile = new ReportFile(dest);
        try {
            boolean appendNext = false;
            CodecUtil.logDebug("QHFile", "共有" + srcReportFile.getRecordCount() + "条数据待合并，待上报数据" + destReportFile.getRecordCount() + "条");
            JSONObject destAllData;
            try {
                byte[] fileData = destReportFile.readAll();
                if (fileData.length >= SdkConfig.getMaxPacketSize()) { // 超过一个包的大小，后续数据另起一条
                    appendNext = true;
                    destAllData = new JSONObject();
                } else if (fileData.length < 35) {
                    destAllData = new JSONObject();// 合并时一个空的文件，给个{}
                } else {
                    String reportJsonStr = CodecUtil.decode(fileData);
                    destAllData = new JSONObject(reportJsonStr);
                }
            } catch (Throwable e) {
                CodecUtil.logError("QHFile", "", e);
                destAllData = new JSONObject();
            }
            int mergedCount = 0;
            // Each non-empty record gets its activities normalized and is merged into the
            // accumulator; the merged result is then appended as a new record when appendNext is
            // set, or written with write otherwise.
            for (int i = 0; i < srcReportFile.getRecordCount(); ++i) {
                byte[] fileData = srcReportFile.readRecord(i);
                try {
                    String reportJsonStr = CodecUtil.decode(fileData);
                    if (reportJsonStr.equals("{}") || reportJsonStr.equals("")) {
                        continue;
                    }
                    final JSONObject currData = new JSONObject(reportJsonStr);
                    boolean modified = normalizeActivities(currData);
                    if (mergeReport(currData, destAllData)) {
                        mergedCount++;
                        byte[] mergedData = CodecUtil.encodeToBytes(destAllData.toString());
                        if (appendNext) {
                            destReportFile.append(mergedData);
                            appendNext = false;
                        } else {
                            destReportFile.write(mergedData);
                        }
                        // Example: with a maximum packet of 1000 and merged data of 1200 bytes,
                        // the accumulator is reset and the next merged result is appended as a
                        // separate record.
                        if (mergedData.length >= SdkConfig.getMaxPacketSize()) {
                            appendNext = true;
                            destAllData = new JSONObject();
                        }
                    } else { //合并失败写到文件
                        if (modified) { //现在存储的数据有修改,重新保存
                            final String jsonCurrStr = CodecUtil.encode(currData.toString());
                            fileData = CodecUtil.toBytes(jsonCurrStr);
                        }
                        destReportFile.append(fileData);
                        if (fileData.length < SdkConfig.getMaxPacketSize()) {
                            destAllData = currData;
                        } else {
                            appendNext = true;
                            destAllData = new JSONObject();
                        }
                    }
                } catch (Throwable e) {
                    CodecUtil.logError("QHFile", "", e);
                    continue;
                }
                // Commit runs after each record that was handled without error; a failing record
                // goes to continue and skips it.
                try {
                    destReportFile.commit();
                } catch (Throwable e) {
                    CodecUtil.logError("QHFile", "", e);
                }
            }
            // src is deleted after the loop whether or not every record was handled, so a record
            // that failed to decode is not kept.
            StorageUtil.deleteFile(src);
            CodecUtil.logDebug("QHFile", "完成" + mergedCount + "条数据的合并，合并后有" + destReportFile.getRecordCount() + "条");
        } finally {
            srcReportFile.release();
            destReportFile.release();
        }
    }

    /**
     * Creates the parent directories, then either clears all files when space is low or moves data
     * in four steps: L5 data into the report file, L1 data when its interval has passed, the
     * report file into the backup, and a size check on the backup. Returns true only when the move
     * steps ran; any empty path returns false before them.
     */
    private boolean checkReportFiles() {
        boolean check = false;
        if (EventSender.isDebug()) {
            Log.i("QHFile", "check report file");
        }

        if (!TextUtils.isEmpty(dataPath)) {
            File dataFile = new File(dataPath);
            File dataDir = dataFile.getParentFile();
            if (!dataDir.exists()) {
                dataDir.mkdirs();
            }
            if (!TextUtils.isEmpty(backupPath)) {
                File backupFile = new File(backupPath);
                File backupDir = backupFile.getParentFile();
                if (!backupDir.exists()) {
                    backupDir.mkdirs();
                }
                if (!TextUtils.isEmpty(reportPath)) {
                    File reportFile = new File(reportPath);
                    File reportDir = reportFile.getParentFile();
                    if (!reportDir.exists()) { //若没有，建上层目录和所有子目录
                        reportDir.mkdirs();
                    }
                    // With free space at or below the minimum, every data file, the backup and the
                    // report file are deleted and false is returned.
                    if (StorageUtil.getFreeSpace() <= SdkConfig.getMinStorageSize()) {
                        List<String> dataFiles = listReportFiles();
                        for (String dataFileTmp : dataFiles) {
                            new File(dataFileTmp).delete(); //删除所有数据缓存文件和report备份文件
                        }
                        backupFile.delete();
                        reportFile.delete();
                    } else {
                        // The backup is created empty here so the report file is merged into it
                        // below; a failure is logged and leaves the copy branch for later.
                        if (!backupFile.exists()) {
                            try {
                                backupFile.createNewFile();
                            } catch (Throwable e) {
                                CodecUtil.logError("QHFile", "", e);
                            }
                        }
                        // L5 data files of at least 35 bytes go into the report file through
                        // StorageUtil.mergeFiles, or are copied when it does not exist, and are
                        // then deleted. Per matchesLevel, this takes every data file not ending in
                        // "_l1".
                        try {
                            List<String> dataFiles = listReportFilesByLevel(EventSender.ReportType.L5);
                            for (String dataFileTemp : dataFiles) {
                                File dataFile2 = new File(dataFileTemp);
                                if (dataFile2.exists() && dataFile2.length() >= 35) {
                                    // The lock is taken per file, so writers may run between two
                                    // files.
                                    FileLock fileLock = FileLock.obtain(lockFile);
                                    try {
                                        fileLock.lock();
                                        if (reportFile.exists()) {
                                            if (EventSender.isDebug()) {
                                                Log.i("QHFile", "log report merge");
                                            }
                                            StorageUtil.mergeFiles(dataFile2.getAbsolutePath(), reportFile.getAbsolutePath());
                                            StorageUtil.deleteFile(dataFile2.getAbsolutePath());
                                        } else {
                                            if (EventSender.isDebug()) {
                                                Log.i("QHFile", "log copy to report");
                                            }
                                            StorageUtil.copyFile(dataFile2.getAbsolutePath(), reportFile.getAbsolutePath());
                                            StorageUtil.deleteFile(dataFile2.getAbsolutePath());
                                        }
                                    } catch (Throwable e) {
                                        CodecUtil.logError("QHFile", "", e);
                                    } finally {
                                        fileLock.unlock();
                                        fileLock.close();
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            // An error ends the whole L5 pass; it is only sent as an error event
                            // when flag 2 is set, and errors in that report are swallowed.
                            try {
                                if (CodecUtil.hasFlag(SdkConfig.getDebugFlags(SdkConfig.getContext()), 0x2)) {
                                    EventSender.reportError(SdkConfig.getContext(), CodecUtil.stackTraceToString(e), "dcsdk");
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                        // L1 files are moved only after the interval from CodecUtil.getInterval
                        // has passed since the stored time for "L1".
                        try {
                            EventSender.ReportType level = EventSender.ReportType.L1;
                            long interval = CodecUtil.getInterval(SdkConfig.getContext(), level);
                            boolean isMerge = Preferences.isIntervalPassed(SdkConfig.getContext(), level.name(), interval);
                            CodecUtil.logDebug("QHFile", "Level:" + level.name() + ",Interval:" + interval + ",IsMerge:" + isMerge);
                            if (isMerge) {
                                List<String> dataFiles = listReportFilesByLevel(EventSender.ReportType.L1);
                                FileLock fileLock = FileLock.obtain(lockFile);
                                try {
                                    fileLock.lock();
                                    for (String dataFileTemp : dataFiles) {
                                        File dataFile2 = new File(dataFileTemp);
                                        // reportFile.exists() is checked for each file, so once
                                        // the first copy has created the report file the remaining
                                        // L1 files are merged into it.
                                        if (dataFile2.exists() && reportFile.exists() && dataFile2.length() >= 35) {
                                            if (EventSender.isDebug()) {
                                                Log.i("QHFile", "log report merge:" + level.name());
                                            }
                                            StorageUtil.mergeFiles(dataFile2.getAbsolutePath(), reportFile.getAbsolutePath());
                                            StorageUtil.deleteFile(dataFile2.getAbsolutePath());
                                        } else if (dataFile2.exists() && dataFile2.length() >= 35) {
                                            if (EventSender.isDebug()) {
                                                Log.i("QHFile", "log copy to report");
                                            }
                                            StorageUtil.copyFile(dataFile2.getAbsolutePath(), reportFile.getAbsolutePath());
                                            StorageUtil.deleteFile(dataFile2.getAbsolutePath());
                                        }
                                    }
                                } finally {
                                    fileLock.unlock();
                                    fileLock.close();
                                }
                                // Reached only when the loop finished without throwing, so a
                                // failed move keeps the old time and is retried on a later check.
                                Preferences.updateTime(SdkConfig.getContext(), level.name());
                            }
                        } catch (Throwable e) {
                            try {
                                if (CodecUtil.hasFlag(SdkConfig.getDebugFlags(SdkConfig.getContext()), 0x2)) {
                                    EventSender.reportError(SdkConfig.getContext(), CodecUtil.stackTraceToString(e), "dcsdk");
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                        // This step uses this class's mergeFiles, which merges JSON records, while
                        // the steps above use StorageUtil.mergeFiles.
                        if (reportFile.exists() && backupFile.exists() && reportFile.length() >= 35) {
                            if (EventSender.isDebug()) {
                                Log.i("QHFile", "report backup merge");
                            }
                            mergeFiles(reportFile.getAbsolutePath(), backupFile.getAbsolutePath());
                        } else if (reportFile.exists() && reportFile.length() >= 35) {
                            if (EventSender.isDebug()) {
                                Log.i("QHFile", "log copy to backup");
                            }
                            ReportFile srcFile = new ReportFile(reportFile.getAbsolutePath());
                            ReportFile destFile = new ReportFile(backupFile.getAbsolutePath());
                            for (int i = 0; i < srcFile.getRecordCount(); i++) {
                                byte[] fileData = srcFile.readRecord(i);
                                try {
                                    String reportJsonStr = CodecUtil.decode(fileData);
                                    if (!reportJsonStr.equals("{}") && !reportJsonStr.equals("")) {
                                        final JSONObject currData = new JSONObject(reportJsonStr);
                                        normalizeActivities(currData);
                                        final String jsonCurrStr = currData.toString();
                                        fileData = CodecUtil.encodeToBytes(jsonCurrStr);
                                        destFile.append(fileData);
                                        destFile.commit();
                                    }
                                } catch (Throwable e) {
                                    CodecUtil.logError("QHFile", "", e);
                                }
                            }
                            StorageUtil.deleteFile(reportFile.getAbsolutePath());
                        }
                        // The size limit is checked after merging, so an oversized backup loses
                        // all its records here.
                        if (backupFile.length() > SdkConfig.getMaxFileSize()) {
                            backupFile.delete();
                        }
                        check = true;
                    }
                }
            }
        }
        return check;
    }

    /**
     * Adds a header record to the level file. Type 1 first runs readReportFile, whose result is
     * dropped, then appends a {header, type} record followed by an empty record. For other types a
     * file that already has a header gets a new header record appended; otherwise the header, and
     * the type when above 0, go into the current object and it is saved.
     */
    @Override
    public void addReportWithType(Context context, String encrypt, JSONObject reportHeader,
                                  long type, EventSender.ReportType level) {
        FileLock fileLock = FileLock.obtain(lockFile);
        try {
            fileLock.lock();
            String levelPath = getLevelPath(level);
            if (type == 0x1) {
                readReportFile(levelPath, encrypt);
                JSONObject headerWrapper = new JSONObject();
                try {
                    headerWrapper.put("header", reportHeader);
                    headerWrapper.put("type", type);
                } catch (Throwable e) {
                    CodecUtil.logError("QHFile", "", e);
                }

                appendEncoded(context, headerWrapper, levelPath);
                appendEncoded(context, new JSONObject(), levelPath);
            } else {
                // readReportFile may already add a header or start a new record here, which
                // decides the branch below.
                JSONObject report = readReportFile(levelPath, encrypt);
                try {
                    if (report.has("header")) {
                        JSONObject headerWrapper = new JSONObject();
                        headerWrapper.put("header", reportHeader);
                        if (type > 0) {
                            headerWrapper.put("type", type);
                        }
                        appendEncoded(context, headerWrapper, levelPath);
                    } else {
                        report.put("header", reportHeader);
                        if (type > 0) {
                            report.put("type", type);
                        }
                        saveReport(levelPath, encrypt, report);
                    }
                } catch (Throwable e) {
                    CodecUtil.logError("QHFile", "", e);
                }

                // Type 3 also sets the "type3" flag in PrefsStore, even when the header write
                // above failed.
                if (type == 3) {
                    PrefsStore.setFlag(context, "type3");
                }
            }
        } catch (Throwable e) {
            if (CodecUtil.hasFlag(SdkConfig.getDebugFlags(context), 2)) {
                EventSender.reportError(context, CodecUtil.stackTraceToString(e), "dcsdk");
            }
            CodecUtil.logError("QHFile", "", e);
        } finally {
            fileLock.unlock();
            fileLock.close();
        }
    }

    // 所有数据缓存文件列表
    protected List<String> listReportFiles() {
        // Lists the directory holding dataPath. A file is taken when its lowercased path equals
        // dataPath, or starts with the lowercased dataPath and contains "_", or, with a file
        // prefix set, starts with dataPrefix as it stands. Example: for "/b/data/k",
        // "/b/data/k_l1" is taken and "/b/data/kx" is not. An unreadable directory gives an empty
        // list.
        List<String> reportFiles = new ArrayList<String>();
        File[] reportFileList = new File(dataPath).getParentFile().listFiles();
        if (reportFileList != null) {
            for (File reportFileTemp : reportFileList) {
                String filePath = reportFileTemp.getAbsolutePath().toLowerCase(Locale.ENGLISH);
                if (reportFileTemp.isFile() && (filePath.equalsIgnoreCase(dataPath) || (filePath.startsWith(dataPath.toLowerCase(Locale.ENGLISH)) && filePath.contains("_")))) {
                    reportFiles.add(reportFileTemp.getAbsolutePath());
                } else if (reportFileTemp.isFile() && LogLevel.getFilePrefix().length() > 0 && filePath.startsWith(dataPrefix)) {
                    reportFiles.add(reportFileTemp.getAbsolutePath());
                }
            }
        }
        return reportFiles;
    }


    /**
     * The caller passes a lowercased path. For L1 it is true only for paths ending in "_l1"; for
     * any other level it is true for every path that does not. Example: "/b/data/k_l1" matches L1
     * but not L5, while "/b/data/k" matches L5.
     */
    private static boolean matchesLevel(String filePath, EventSender.ReportType reportType) {
        boolean l1 = filePath.endsWith("_" + EventSender.ReportType.L1.name().toLowerCase(Locale.ENGLISH));
        return (reportType == EventSender.ReportType.L1) == l1;
    }

    /**
     * Matches the files of listReportFiles that belong to the given level; the second test
     * lowercases dataPrefix before comparing.
     */
    protected List<String> listReportFilesByLevel(EventSender.ReportType reportType) {
        // Drops files that fail matchesLevel before applying the listReportFiles tests.
        List<String> reportFiles = new ArrayList<String>();
        File[] reportFileList = new File(dataPath).getParentFile().listFiles();
        if (reportFileList != null) {
            for (File reportFileTemp : reportFileList) {
                String filePath = reportFileTemp.getAbsolutePath().toLowerCase(Locale.ENGLISH);
                if (!matchesLevel(filePath, reportType)) {
                    continue;
                }
                if (reportFileTemp.isFile() && (filePath.equalsIgnoreCase(dataPath) || (filePath.startsWith(dataPath.toLowerCase(Locale.ENGLISH)) && filePath.contains("_")))) {
                    reportFiles.add(reportFileTemp.getAbsolutePath());
                } else if (reportFileTemp.isFile() && !TextUtils.isEmpty(LogLevel.getFilePrefix()) && filePath.startsWith(dataPrefix.toLowerCase(Locale.ENGLISH))) {
                    reportFiles.add(reportFileTemp.getAbsolutePath());
                }
            }
        }
        return reportFiles;
    }

    /**
     * Removes each header field whose LevelFlags bit is unset, in place: bit 0 "mo", 1 "op", 2
     * "co", 3 "bo", 4 "br", 5 "mf", 6 "u", 7 "ma", 8 "tag", 9 "im", 10 "la", 13 "cp", 14 "lo", 15
     * "lt". Other header fields and reports without a header are left as they are.
     */
    public void filterHeader(JSONObject jsonReport, LevelFlags flags) throws Exception {
        if (jsonReport.has("header")) {
            JSONObject header = jsonReport.getJSONObject("header");
            if (!flags.hasFlag(3)) {
                header.remove("bo");
            }
            if (!flags.hasFlag(4)) {
                header.remove("br");
            }
            if (!flags.hasFlag(2)) {
                header.remove("co");
            }
            if (!flags.hasFlag(13)) {
                header.remove("cp");
            }
            if (!flags.hasFlag(9)) {
                header.remove("im");
            }
            if (!flags.hasFlag(6)) {
                header.remove("u");
            }

            if (!flags.hasFlag(10)) {
                header.remove("la");
            }
            if (!flags.hasFlag(15)) {
                header.remove("lt");
            }
            if (!flags.hasFlag(14)) {
                header.remove("lo");
            }
            if (!flags.hasFlag(7)) {
                header.remove("ma");
            }
            if (!flags.hasFlag(5)) {
                header.remove("mf");
            }
            if (!flags.hasFlag(0)) {
                header.remove("mo");
            }
            if (!flags.hasFlag(1)) {
                header.remove("op");
            }
            if (!flags.hasFlag(8)) {
                header.remove("tag");
            }
        }

    }

    /**
     * Rewrites every data file under one lock. An empty file reads as {}, so nothing is filtered
     * and saveReport writes a newly built header. The first failure stops the loop and leaves
     * later files unchanged.
     */
    @Override
    public void filterAll(Context context, String encrypt, LevelFlags flags) {
        FileLock fileLock = FileLock.obtain(lockFile);
        try {
            fileLock.lock();
            List<String> dataFiles = listReportFiles();
            for (String file : dataFiles) {
                JSONObject jsonReport = readReportFile(file, encrypt);
                filterHeader(jsonReport, flags);
                saveReport(file, encrypt, jsonReport);
            }
        } catch (Throwable e) {
            if (CodecUtil.hasFlag(SdkConfig.getDebugFlags(context), 2)) {
                EventSender.reportError(context, CodecUtil.stackTraceToString(e), "dcsdk");
            }
            CodecUtil.logError("QHFile", "", e);
        } finally {
            fileLock.unlock();
            fileLock.close();
        }
    }

    /**
     * Only files whose object has the top-level field are rewritten; the first failure stops the
     * loop.
     */
    @Override
    public void removeField(Context context, String encrypt, String field) {
        FileLock fileLock = FileLock.obtain(lockFile);
        try {
            fileLock.lock();
            List<String> dataFiles = listReportFiles();
            for (String file : dataFiles) {
                JSONObject jsonReport = readReportFile(file, encrypt);
                if (jsonReport.has(field)) {
                    jsonReport.remove(field);
                    saveReport(file, encrypt, jsonReport);
                }
            }
        } catch (Throwable e) {
            if (CodecUtil.hasFlag(SdkConfig.getDebugFlags(context), 2)) {
                EventSender.reportError(context, CodecUtil.stackTraceToString(e), "dcsdk");
            }
            CodecUtil.logError("QHFile", "", e);
        } finally {
            fileLock.unlock();
            fileLock.close();
        }
    }

    /**
     * Sets depth and referer on the activities under report.activity, keyed by session id. The
     * session stored in SessionStore is processed first, so it keeps counting from its stored
     * depth. Other sessions follow in key order, each starting over. Returns false for null or no
     * activity, and true otherwise, even if nothing changed or an error was swallowed.
     */
    protected static boolean normalizeActivities(JSONObject report) {
        boolean modified = true;
        if (report == null) {
            return false;
        }
        if (!report.has("activity")) {
            return false;
        }
        try {
            JSONObject activities = report.getJSONObject("activity");
            String lastSessionId = SessionStore.getInstance().getString("KEY__UPDATE_ACTIVITIES_INFO__LAST_SESSION_ID");
            ArrayList<String> unseenSessionIdsList = null;
            boolean hasLastSession = false;
            Iterator<?> itr = activities.keys();
            while (itr.hasNext()) {
                final String sessionId = (String) itr.next();
                if (lastSessionId != null && sessionId.equals(lastSessionId)) {
                    hasLastSession = true;
                } else {
                    if (unseenSessionIdsList == null) {
                        unseenSessionIdsList = new ArrayList<String>();
                    }
                    unseenSessionIdsList.add(sessionId);
                }
            }
            if (hasLastSession) {
                assignActivityDepths(report, lastSessionId, lastSessionId);
            }
            if (unseenSessionIdsList != null) {
                // Each unseen session is compared with the one processed before it. Example:
                // stored session "s1" and keys [s2, s1, s3]: s1 goes first without a reset, then
                // s2 (after s1) resets and s3 (after s2) resets.
                String prevSession = lastSessionId;
                for (String unseenSessionId : unseenSessionIdsList) {
                    assignActivityDepths(report, unseenSessionId, prevSession);
                    prevSession = unseenSessionId;
                }
            }
        } catch (Throwable e) {
        }
        return modified;
    }

    /**
     * Returns null when the report is null, has no activity, or has no array under the session id,
     * since the lookup error is swallowed.
     */
    protected static JSONArray getActivityArray(JSONObject report, String sessionId) {
        try {
            if (report != null && report.has("activity")) {
                return report.getJSONObject("activity").getJSONArray(sessionId);
            }
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Clears the stored depth and previous page, so the next activity gets depth 1 and no referer.
     */
    protected static void resetActivityState() {
        SessionStore.getInstance().put("KEY__UPDATE_ACTIVITIES_INFO__DEPTH", null);
        SessionStore.getInstance().put("KEY__UPDATE_ACTIVITIES_INFO__LAST_PRE_PAGE_NAME", null);
    }

    /**
     * A null session or a missing array returns without touching stored state. Otherwise state is
     * reset when the session differs from lastSessionId (a null lastSessionId never resets), and
     * the session becomes the stored last one.
     */
    protected static void assignActivityDepths(JSONObject report, String curSessionId, String lastSessionId) throws JSONException {
        if (curSessionId == null) {
            return;
        }
        JSONArray activities = getActivityArray(report, curSessionId);
        if (activities == null) {
            return;
        }

        if (lastSessionId != null) {
            if (!curSessionId.equals(lastSessionId)) {
                // reset activity state when session changed
                resetActivityState();
            }
        }
        SessionStore.getInstance().put("KEY__UPDATE_ACTIVITIES_INFO__LAST_SESSION_ID", curSessionId);

        // Used only when no depth is stored; once the first activity stores one, each later
        // activity reads it back.
        long depths = 1l; // record activity depths
        for (int i = 0; i < activities.length(); ++i) {
            JSONObject activity = activities.getJSONObject(i);
            JSONObject ext = activity.has("ext") ? activity.getJSONObject("ext") : null;
            // Already numbered activities are skipped and do not advance the count, so running the
            // pass twice leaves the numbers as they were.
            if (ext != null && ext.has("depths")) {
                // activity already normalized, just skip.
                continue;
            }
            // add referer
            String refererPageName = SessionStore.getInstance().getString("KEY__UPDATE_ACTIVITIES_INFO__LAST_PRE_PAGE_NAME");
            if (refererPageName != null) {
                activity.put("referer", refererPageName);
            }
            // Example with cleared state and pages A, B, C: A gets depth 1 and no referer, B gets
            // 2 with referer A, C gets 3 with referer B; depth 4 and page C are left stored.
            Long lastDepths = SessionStore.getInstance().getLong("KEY__UPDATE_ACTIVITIES_INFO__DEPTH");
            if (lastDepths != null) {
                depths = lastDepths;
            }
            if (ext == null) {
                ext = new JSONObject();
                activity.put("ext", ext);
            }
            ext.put("depths", depths);
            // update refererPageName
            if (activity.has("activities")) {
                // Only activities with an "activities" value change the referer; others leave the
                // previous page for the next one.
                refererPageName = (String) activity.getString("activities");
                SessionStore.getInstance().put("KEY__UPDATE_ACTIVITIES_INFO__LAST_PRE_PAGE_NAME", refererPageName);
            }
            // update activity depths
            ++depths;
            // Stored after each activity so the next batch in the same session continues the
            // count.
            SessionStore.getInstance().put("KEY__UPDATE_ACTIVITIES_INFO__DEPTH", depths);
        }
    }
}
