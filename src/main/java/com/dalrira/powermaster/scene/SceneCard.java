/*
 * Display data for one scene card: type id, icon and name resource ids and weight, all fixed, plus
 * left-time text and an ad flag that can change.
 */
package com.dalrira.powermaster.scene;

public class SceneCard {
    private int typeId;  //场景类型: 103游戏,108视频,104音乐,105新闻,102通信,106购物,101打电话,109WIFI,107待机
    private String leftTime;       //待机进行分时显示,其它类型为空(属性名称为时间,分钟)
    private int iconId;     //图标资源id
    private int typeNameId;      //类型名称资源id
    private int weight;     //权重
    private boolean hasAd = false; //是否有广告 true为有,false为没有

    public int getTypeId() {
        return typeId;
    }

    public String getLeftTime() {
        return leftTime;
    }

    public void setLeftTime(String leftTime) {
        this.leftTime = leftTime;
    }

    public int getIconId() {
        return iconId;
    }

    public int getTypeNameId() {
        return typeNameId;
    }

    public int getWeight() {
        return weight;
    }

    //获取是否有广告
    public boolean getHasAd() {
        return hasAd;
    }

    //设置是否有广告
    public void setHasAd(boolean hasAd) {
        this.hasAd = hasAd;
    }


    /**
     * Nothing is validated: any int is accepted for the ids and weight, and leftTime may be null.
     */
    public SceneCard(int typeId, String leftTime, int iconId, int typeNameId, int weight, boolean hasAd) {
        this.typeId = typeId;
        this.leftTime = leftTime;
        this.iconId = iconId;
        this.typeNameId = typeNameId;
        this.weight = weight;
        this.hasAd = hasAd;
    }
}
