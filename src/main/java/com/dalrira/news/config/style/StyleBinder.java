/*
 * Applies style values to views, skipping any value equal to ChannelInfo.UNSET so that the view
 * keeps its current setting.
 */
package com.dalrira.news.config.style;

import android.view.View;
import android.widget.TextView;

/**
 * 负责将Style值绑定到View上面
 */
public class StyleBinder {

    /**
     * int colors widen to float here. Because an ARGB int of -1 is opaque white, passing that
     * color leaves the view unchanged.
     */
    private static boolean isUnset(float value) {
        return ChannelInfo.UNSET == value;
    }

    public static void setTextSize(TextView view, float size) {
        if (!isUnset(size)) {
            view.setTextSize(size);
        }
    }

    public static void setTextColor(TextView view, int color) {
        if (!isUnset(color)) {
            view.setTextColor(color);
        }
    }

    public static void setBackgroundColor(View view, int color) {
        if (!isUnset(color)) {
            view.setBackgroundColor(color);
        }
    }
}
