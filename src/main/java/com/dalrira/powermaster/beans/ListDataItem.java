/*
 * Holds one row of list data: a type id, icon and title resource ids, a weight and a display time
 * string, with only the time and ad flag changeable after construction.
 */
package com.dalrira.powermaster.beans;

public class ListDataItem {

    private int typeId;
    private String leftTime;
    private int iconId;
    private int typeNameId;
    private int weight;
    /**
     * The false initializer is always overwritten, since the only constructor assigns hasAd from
     * its argument.
     */
    private boolean hasAd = false;

    public int getTypeId() {
        return typeId;
    }

    public String getLeftTime() {
        return leftTime;
    }

    public void setLeftTime(String leftTime){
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

    public boolean getHasAd() {
        return hasAd;
    }

    public void setHasAd(boolean hasAd){
        this.hasAd = hasAd;
    }

    public ListDataItem(int typeId, String leftTime, int iconId,
                        int typeNameId, int weight, boolean hasAd) {
        this.typeId = typeId;
        this.leftTime = leftTime;
        this.iconId = iconId;
        this.typeNameId = typeNameId;
        this.weight = weight;
        this.hasAd = hasAd;
    }
}
