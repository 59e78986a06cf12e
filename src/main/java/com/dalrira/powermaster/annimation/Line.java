/*
 * Holds a straight line y = slope * x + intercept, filled by SnowView.
 */
package com.dalrira.powermaster.annimation;

public class Line {
    public float slope;
    public float intercept;
}
