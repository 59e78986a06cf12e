package com.dalrira.powermaster.data.db.entity;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * One operation card of table operation_data, as the cloud sync delivers it (Gson) and Room
 * stores it (OperationDataDaoImpl).
 */
@Entity(tableName = "operation_data")
public class OperationData2 {
    @PrimaryKey(autoGenerate = true)
    private int id;
    private int operate_id;
    private String apkName;
    private String title;
    private String btnText;
    private String description;
    private String iconUrl;
    private String imgUrl;
    private String apkUrl;
    private String deepLinkUrl;
    private String skinId;
    private int type;
    private String packageName;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getOperate_id() { return operate_id; }
    public void setOperate_id(int operate_id) { this.operate_id = operate_id; }
    public String getApkName() { return apkName; }
    public void setApkName(String apkName) { this.apkName = apkName; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getBtnText() { return btnText; }
    public void setBtnText(String btnText) { this.btnText = btnText; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
    public String getImgUrl() { return imgUrl; }
    public void setImgUrl(String imgUrl) { this.imgUrl = imgUrl; }
    public String getApkUrl() { return apkUrl; }
    public void setApkUrl(String apkUrl) { this.apkUrl = apkUrl; }
    public String getDeepLinkUrl() { return deepLinkUrl; }
    public void setDeepLinkUrl(String deepLinkUrl) { this.deepLinkUrl = deepLinkUrl; }
    public String getSkinId() { return skinId; }
    public void setSkinId(String skinId) { this.skinId = skinId; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
}
