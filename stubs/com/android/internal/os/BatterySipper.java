/*
 * Stand-in (not part of the product) for the hidden platform class that android-all 35 lacks: one app's share of
 * the battery use, as BatteryStatsHelper hands it out. The app reads totalPowerMah and cpuTimeMs by reflection.
 */
package com.android.internal.os;

public class BatterySipper {
    public Uid uidObj;
    public double totalPowerMah;
    public long cpuTimeMs;

    BatterySipper(int uid, double totalPowerMah, long cpuTimeMs) {
        this.uidObj = new Uid(uid);
        this.totalPowerMah = totalPowerMah;
        this.cpuTimeMs = cpuTimeMs;
    }

    /** The uid the figures belong to. */
    public static class Uid {
        private final int uid;

        Uid(int uid) {
            this.uid = uid;
        }

        public int getUid() {
            return uid;
        }
    }
}
