/*
 * Converts dp to pixels and reads the screen width, both from the context's display metrics.
 */
package com.norrinix.activities.details.utils;

import android.content.Context;

public final class DisplayUtils {

    public static int dpToPx(Context context, double dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest; e.g. 10 dp at density 2.75 gives 27.5 +
        // 0.5 = 28.
        return (int) (dpValue * scale + 0.5);
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

}
