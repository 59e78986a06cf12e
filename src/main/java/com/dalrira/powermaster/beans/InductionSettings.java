/*
 * Keeps induction counters and a show time in its own preferences file, separate from
 * ConfigSettings, behind a lazily created single instance; every getter defaults to 0.
 */
package com.dalrira.powermaster.beans;

import android.content.Context;
import android.content.SharedPreferences;

public class InductionSettings {

    public static final String FIRST_STAGE_TIMES = "first_stage_times";
    public static final String SECOND_STAGE_TIMES = "second_stage_times";
    public static final String INDUCTION_SHOW_TIME = "induction_show_time";
    private final String INDUCTION_SETTINGS = "induction_settings";
    private SharedPreferences mSP;
    private static InductionSettings instance = null;


    private InductionSettings(Context c) {
        mSP = c.getApplicationContext().getSharedPreferences(INDUCTION_SETTINGS, Context.MODE_PRIVATE);
    }

    public static InductionSettings getInstance(Context c) {
        if (instance == null) {
            instance = new InductionSettings(c);
        }
        return instance;
    }
    /**
     * Setters here use commit(), which writes to disk synchronously on the calling thread and
     * returns a success flag that is discarded here, unlike the apply() calls in ConfigSettings.
     */
    public void setFirstStageTimes(int times){
        mSP.edit().putInt(FIRST_STAGE_TIMES, times).commit();
    }
    public int getFirstStageTimes(){
        return mSP.getInt(FIRST_STAGE_TIMES, 0);
    }
    public void setSecondStageTimes(int times){
        mSP.edit().putInt(SECOND_STAGE_TIMES, times).commit();
    }
    public int getSecondStageTimes(){
        return mSP.getInt(SECOND_STAGE_TIMES, 0);
    }
    /**
     * Stores any long given; the getter returns 0 both when nothing is stored and when 0 was
     * stored.
     */
    public void setInductionShowTime(long time){
        mSP.edit().putLong(INDUCTION_SHOW_TIME, time).commit();
    }
    public long getInductionShowTime (){
        return mSP.getLong(INDUCTION_SHOW_TIME, 0);
    }

}
