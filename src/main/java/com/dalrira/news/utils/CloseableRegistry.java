/*
 * Tracks Closeable objects and closes them last-in first-out. Both add methods push onto the front
 * of a deque, and close pops from the front. Null registrations are skipped.
 */
package com.dalrira.news.utils;

import com.dalrira.news.annotation.KeepSource;

import java.io.Closeable;
import java.util.ArrayDeque;
import java.util.Deque;

@KeepSource
public class CloseableRegistry implements Closeable {

    private final Deque<Closeable> closeables;

    public CloseableRegistry() {
        closeables = new ArrayDeque<>(4);
    }

    public <C extends Closeable> C add(C closeable) {
        if (closeable != null) {
            closeables.addFirst(closeable);
        }
        return closeable;
    }

    public CloseableRegistry addCloseable(Closeable closeable) {
        if (closeable != null) {
            closeables.addFirst(closeable);
        }
        return this;
    }

    @Override
    public void close() {
        while (!closeables.isEmpty()) {
            // Each entry is removed before it is closed and any Throwable is swallowed, so one
            // failure does not stop the rest and a second close does nothing.
            Closeable closeable = closeables.removeFirst();
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }

}
