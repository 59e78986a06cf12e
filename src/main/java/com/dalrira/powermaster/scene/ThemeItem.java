/*
 * Immutable theme entry: an image resource id, returned by getImage, paired with a theme name and
 * a skin number.
 */
package com.dalrira.powermaster.scene;

public class ThemeItem {
    private int resId;
    private String theme;
    private int skin;

    public ThemeItem(int resid, String theme, int skin) {
        this.resId = resid;
        this.theme = theme;
        this.skin = skin;
    }

    public int getImage() {
        return resId;
    }

    public String getTheme() {
        return theme;
    }

    public int getSkin() {
        return skin;
    }
}
