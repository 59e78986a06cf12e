/*
 * Immutable pair of an int resId and a theme string; getImage is the getter that returns resId.
 */
package com.dalrira.powermaster.beans;

public class ThemeGridItem {
    private int resId;
    private String theme;

    public ThemeGridItem(int resId, String theme) {
        this.resId = resId;
        this.theme = theme;
    }

    public int getImage() {
        return resId;
    }

    public String getTheme() {
        return theme;
    }
}
