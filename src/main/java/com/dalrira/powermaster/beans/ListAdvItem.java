/*
 * Holds one entry of the power balance order JSON; its fields match defaultOrder's keys.
 */
package com.dalrira.powermaster.beans;

public class ListAdvItem {
    public boolean hasAdv;
    public boolean show;
    public String category;
    public int weight;
}
