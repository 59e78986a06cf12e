/*
 * Tracks up to three recently registered Cleanable objects through weak references and calls clean
 * on older ones as they are pushed out. register first drops references that were collected or
 * that point to the same object, appends the new one, and then trim cuts the list back to the
 * newest three, cleaning each evicted target after it has left the list. All state is the static
 * list, and register is synchronized on the class.
 */
package com.dalrira.news.view;

import com.dalrira.news.utils.CollectionUtils;
import com.dalrira.news.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MemoryCleaner {
    /**
     * Ordered oldest first, so the tail holds the most recently registered objects.
     */
    private final static List<WeakReference<Cleanable>> cleanables = new ArrayList<WeakReference<Cleanable>>();

    public interface Cleanable {
        void clean();
    }

    static synchronized void register(Cleanable cleanable) {
        // remove already exists.
        List<WeakReference<Cleanable>> tmpList = null;
        // Matches are gathered into a separate list and removed after the loop, because removing
        // from the list inside this for-each loop would throw ConcurrentModificationException.
        for (WeakReference<Cleanable> clWeak : cleanables) {
            // if null, remove it. cleanable would be gc.
            Cleanable target = clWeak.get();
            // The test is identity (==), so registering the same object again moves it to the end
            // instead of adding a duplicate.
            if (target == null || target == cleanable) {
                if (tmpList == null) {
                    tmpList = new ArrayList<>();
                }
                tmpList.add(clWeak);
            }
        }
        if (CollectionUtils.isNotEmpty(tmpList)) {
            cleanables.removeAll(tmpList);
        }

        cleanables.add(new WeakReference<>(cleanable));
        Logger.debug("MemoryCleaner", "cleanable list count: " + cleanables.size());
        trim();
    }

    /**
     * Called only from register, so it runs under the class lock. Example: with 5 entries, indexes
     * 0 and 1 are removed and cleaned, and the 3 newest remain.
     */
    private static void trim() {
        if (cleanables.size() > 3) {
            final List<WeakReference<Cleanable>> tmpList = new ArrayList<>();
            for (int i = 0; i < cleanables.size() - 3; i++) {
                tmpList.add(cleanables.get(i));
            }
            cleanables.removeAll(tmpList);

            // clean is called only after removal, so a cleaned object is no longer tracked, and
            // targets already collected are skipped.
            for (WeakReference<Cleanable> clWeak : tmpList) {
                Cleanable target = clWeak.get();
                if (target != null) {
                    target.clean();
                }
            }
        }
    }
}
