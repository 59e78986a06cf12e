/*
 * Immutable pair of a String mid and an int count, fixed at construction.
 */
package com.dalrira.powermaster.beans;

public class RequestInfo
{
    private String mid;
    private int count;

    public RequestInfo(String mid, int count) {
        this.mid = mid;
        this.count = count;
    }

    public String getMid() {
        return mid;
    }

    public int getCount() {
        return count;
    }
}
