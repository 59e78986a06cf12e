/*
 * Value holder pairing a list position with whether the item was swiped right.
 */
package com.dalrira.powermaster.recyclerview;

public class DismissInfo {
    public int position;
    public boolean swipeRight;

    public DismissInfo(int position1, boolean swipeRight1){
        position = position1;
        swipeRight = swipeRight1;
    }
}
