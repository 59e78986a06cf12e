/*
 * Holds the 16 ms frame delay and two helpers for the switch drawable: a unique view-id generator
 * and a linear search of a drawable state set.
 */
package com.dalrira.android.widget.drawble;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewIdUtils {
    public static final long FRAME_DELAY_MS = 16L;

    private static final AtomicInteger nextViewId = new AtomicInteger(1);

    @SuppressLint("NewApi")
    public static int generateId() {
        // Below API 17, a compare-and-set loop hands out ids counting up from 1 and wraps back to
        // 1 after 0x00FFFFFF, so it never returns 0; newer releases delegate to
        // View.generateViewId.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            while (true) {
                final int result = nextViewId.get();
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (nextViewId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        } else {
            return View.generateViewId();
        }
    }

    public static boolean containsState(int[] stateSet, int state) {
        // A null or empty state set yields false.
        if (stateSet != null) {
            for (final int s : stateSet) {
                if (s == state) {
                    return true;
                }
            }
        }
        return false;
    }
}
