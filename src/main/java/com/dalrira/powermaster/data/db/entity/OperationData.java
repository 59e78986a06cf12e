package com.dalrira.powermaster.data.db.entity;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * One APK download of table download_data (DownloadDataDaoImpl, DownloadService).
 */
@Entity(tableName = "download_data")
public class OperationData {
    @PrimaryKey(autoGenerate = true)
    private int id;
    private String apkUrl;
    private String apkName;
    private String packageName;
    private String localPath;
    private int taskId;
    private int status;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getApkUrl() { return apkUrl; }
    public void setApkUrl(String apkUrl) { this.apkUrl = apkUrl; }
    public String getApkName() { return apkName; }
    public void setApkName(String apkName) { this.apkName = apkName; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getLocalPath() { return localPath; }
    public void setLocalPath(String localPath) { this.localPath = localPath; }
    public int getTaskId() { return taskId; }
    public void setTaskId(int taskId) { this.taskId = taskId; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
}
