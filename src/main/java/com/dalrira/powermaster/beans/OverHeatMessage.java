/*
 * Immutable pair of an int indexSrc and a String heatInfo, both set only by the constructor and
 * read through getters.
 */
package com.dalrira.powermaster.beans;

public class OverHeatMessage
{
    private int indexSrc;
    private String heatInfo;

    public int getIndexSrc()
    {
        return this.indexSrc;
    }

    public String getHeatInfo()
    {
        return this.heatInfo;
    }

    public OverHeatMessage(int indexSrc, String heatInfo)
    {
        this.indexSrc = indexSrc;
        this.heatInfo = heatInfo;
    }
}
