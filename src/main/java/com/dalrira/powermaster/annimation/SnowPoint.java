/*
 * Mutable holder for one point: its start position, an extended position set by the two-argument
 * constructor or setExtendPos, and per-point ratios, with the other motion fields as plain public
 * state.
 */
package com.dalrira.powermaster.annimation;

/**
 * Point
 */
public class SnowPoint {
    public float startX;
    public float startY;
    public float offsetX = 0;
    public float offsetY = 0;
    
    public float extendX;
    public float extendY;
    
    public float progress;
    public float velocityX;
    public float velocityY;
    public float sizeScale;
    public float angleStep;
    public boolean isVisible;
    public int frameIndex;
    public int tick;
    
    public float eventPointStartRadio;
    public float changeRadioBase;
    public float eventPointChangeRadio;
    
    public SnowPoint() {

    }

    public SnowPoint(float extendX,float extendY){
        this.extendX = extendX;
        this.extendY = extendY;
    }

    public void setExtendPos(float x,float y){
        this.extendX = x;
        this.extendY = y;
    }
}
