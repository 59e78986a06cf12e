package com.dalrira.android.widget;

/**
 * Global swipe-back switch: while off, no page starts a swipe.
 */
public class SwipeBackSettings {
    private static boolean enabled = true;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    static boolean isEnabled() {
        return enabled;
    }
}
