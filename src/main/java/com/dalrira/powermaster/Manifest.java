/*
 * Holds the app's custom receiver permission name for code references.
 */
package com.dalrira.powermaster;

public final class Manifest {

    public static final class permission {
        public static final String CALL_RECEIVER = "com.dalrira.powermaster.reaper.permission.CALL_RECEIVER";
    }
}
