/*
 * Mutable point record for animation code: callers read and write its public fields directly,
 * covering a position, offsets, start and end coordinates, color, alpha, radii, scale and a start
 * time.
 */
package com.dalrira.powermaster.annimation;

public class JPoint {
    public float dx;
    public float dy;
    public float endx;
    public float endy;
    public int color;
    public int mAlpha;
    public boolean isIncreate; 
    public float startRadio;//起始的半径
    public float radius ;  //点的半径
    public float endRadio ;  //点的结束半径
    public float curRadio; //点的缩放半径
    public float startx;
    public float starty;
    public float startTime;
    public float x;
    public float y;
    
    public float mScale;
    

    /**
     * Sets only the offsets; every other field keeps Java's default of zero or false.
     */
    public JPoint(){
        dx = 0.0f;
        dy = 0.0f;
    }

    public JPoint(float x, float y){
        this.x = x;
        this.y = y;
    }
    public void set(float x, float y){
        this.x = x;
        this.y = y;
    }
}
