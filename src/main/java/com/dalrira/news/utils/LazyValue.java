/*
 * Builds the value once on first get while holding the instance lock; a null from create is not
 * cached and is retried.
 */
package com.dalrira.news.utils;

import com.dalrira.news.annotation.KeepSource;

@KeepSource
public abstract class LazyValue<T> {

    private T value;

    public final T get() {
        synchronized (this) {
            if (value == null) {
                value = create();
            }
            return value;
        }
    }

    protected abstract T create();
}
