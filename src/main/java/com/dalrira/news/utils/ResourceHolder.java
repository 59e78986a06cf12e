/*
 * Counts holders of shared resources: each resource maps to the set of identities that currently
 * hold it. holdResource adds an identity and releaseResource removes one. When the last identity
 * of a resource is removed, releaseResource runs the caller's cleanup Runnable. Holding twice with
 * the same identity counts once, because identities are kept in a set. All map changes happen
 * under the class lock.
 */
package com.dalrira.news.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ResourceHolder {
    /**
     * Null whenever nothing is held: created on the first hold and dropped again when the last
     * resource is released.
     */
    private static Map<Object, Set<Object>> holders;

    private static synchronized void addIdentity(Object resource, Object identity) {
        if (holders == null) {
            synchronized (ResourceHolder.class) {
                if (holders == null) {
                    holders = new HashMap<Object, Set<Object>>();
                }
            }
        }
        Set<Object> identities = holders.get(resource);
        if (identities == null) {
            identities = new HashSet<Object>();
            holders.put(resource, identities);
        }
        identities.add(identity);
    }

    public static void holdResource(Object resource, Object identity) {
        Logger.debug("CommonResources", "holdResource resource %s succeeded. identity: %s", resource, identity);
        addIdentity(resource, identity);
    }

    /**
     * Returns true when the resource has no holders left, including when it was never registered
     * at all. Example: after hold(r, A) and hold(r, B), removing A returns false, and removing B
     * empties the set, removes r and returns true. Removing an identity that is not in a non-empty
     * set returns false.
     */
    private static synchronized boolean removeIdentity(Object resource, Object identity) {
        boolean lastOne;
        if (holders == null) {
            lastOne = true;
        } else {
            Set<Object> identities = holders.get(resource);
            if (identities == null) {
                lastOne = true;
            } else {
                identities.remove(identity);
                if (identities.isEmpty()) {
                    holders.remove(resource);
                    if (holders.isEmpty()) {
                        holders = null;
                        lastOne = true;
                    } else {
                        lastOne = true;
                    }
                } else {
                    lastOne = false;
                }
            }
        }
        return lastOne;
    }

    /**
     * The runnable runs on the calling thread, outside the lock, and only for the call that
     * removed the final identity or that found none registered.
     */
    public static void releaseResource(Object resource, Object identity, Runnable runnable) {
        Logger.debug("CommonResources", "release resource %s. identity: %s", resource, identity);
        boolean lastOne = removeIdentity(resource, identity);
        if (runnable != null && lastOne) {
            Logger.debug("CommonResources", "release resource %s succeeded. last identity: %s", resource, identity);
            runnable.run();
        }
    }
}
