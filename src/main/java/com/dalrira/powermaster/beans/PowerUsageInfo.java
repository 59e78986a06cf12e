/*
 * Immutable record of two ints and a leftTime string, set once in the constructor; it has no
 * setters, so a changed value needs a new instance.
 */
package com.dalrira.powermaster.beans;

public class PowerUsageInfo {
    private int itemIcon;
    private int itemName;
    private String leftTime;

    public PowerUsageInfo(int itemIcon, int itemName, String leftTime) {
        this.itemIcon = itemIcon;
        this.itemName = itemName;
        this.leftTime = leftTime;
    }

    public int getItemIcon() {
        return this.itemIcon;
    }

    public int getItemName() {
        return this.itemName;
    }

    public String getLeftTime() {
        return this.leftTime;
    }

}
