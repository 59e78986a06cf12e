package com.dalrira.android.widget.drawble;

import android.content.Context;

public class DensityUtils {

    /**
     * Rounds to the nearest pixel: 1.5 dp at density 2 gives 3 px.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
