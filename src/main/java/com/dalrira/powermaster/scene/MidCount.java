/*
 * Immutable pair of a mid string and its count, both set in the constructor.
 */
package com.dalrira.powermaster.scene;

public class MidCount {
    private String mid;
    private int count;

    public String getMid() {
        return mid;
    }


    public int getCount() {
        return count;
    }

    public MidCount(String mid, int count) {
        this.count = count;
        this.mid = mid;

    }
}
