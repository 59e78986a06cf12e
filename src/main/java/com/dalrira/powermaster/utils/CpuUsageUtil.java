/*
 * Reads cumulative CPU tick counters from /proc, both the system-wide total and the total for one
 * process, and logs each raw field with its index. saveLast and getLast keep one earlier total in
 * a static field, so callers can subtract two samples. Both readers return 0 when the file can't
 * be read, when the line has too few fields or when a field does not parse.
 */
package com.dalrira.powermaster.utils;

import android.content.Context;
import android.util.Log;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.activities.features.powerusage.PowerUsageSummaryActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class CpuUsageUtil {

    static class Info{
        int uid;
        String pkgName;
        long cpuTime;
    }

    /**
     * Shared by all callers; it stays 0 until saveLast is first called.
     */
    private static long mLastCpuTime = 0;
    public static void saveLast(long time){
        mLastCpuTime = time;
    }
    public static long getLast(){
        return mLastCpuTime;
    }

    public static long getTotalCpuTime(){
        String[] cpuInfos = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), 1000);
            //user + nice + system +idle + iowait + irq + softirq + steal + guest + guest_nice
            String load = reader.readLine();
            // The first line starts with "cpu" followed by two spaces, so splitting on one space
            // leaves an empty token at index 1 and the counters begin at index 2.
            cpuInfos = load.split(" ");
        }catch (IOException e){
            // cpuInfos stays null here, and the method falls through to return 0.
            e.printStackTrace();
        }finally {
            if(reader != null) {
                try {
                    reader.close();
                }catch (IOException e){
                }
            }
        }
        printInfo(cpuInfos);
        long totalTime = 0;
        if(cpuInfos != null) {
            // Index 8 (softirq) is the highest one read, so at least nine tokens are needed.
            if (cpuInfos.length > 8) {
                try {
                    // Indices 2 and 3 are user and nice, which are counted together as user time.
                    long user = Long.parseLong(cpuInfos[2]) + Long.parseLong(cpuInfos[3]);
                    long system = Long.parseLong(cpuInfos[4]);
                    long idle = Long.parseLong(cpuInfos[5]);
                    long iowait = Long.parseLong(cpuInfos[6]);
                    long irq = Long.parseLong(cpuInfos[7]);
                    long softirq = Long.parseLong(cpuInfos[8]);
                    // Idle and iowait are included, so this is total elapsed ticks, not busy time;
                    // steal and guest are left out. For example, 100 5 50 800 10 2 3 gives 970.
                    totalTime = user + system + idle + iowait + irq + softirq;
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }
        }
        Log.i(Constants.TAG, "Total time is " + totalTime);
        return totalTime;
    }

    /**
     * Logs each token with its zero-based index, which shows which position a counter sits at.
     */
    private static void printInfo(String[] infos){
        if(infos != null){
            int pos = 0;
            for(String info : infos){
                Log.i(Constants.TAG, "cpuInfo is " + info + " = " + (pos++));
            }
        }
    }

    public static List<PowerUsageSummaryActivity.UsageEntry> getRunningAppInfos(Context context) {
        return null;
    }

    public static long getAppCpuTime(int pid) {
        String[] cpuInfos = null;
        BufferedReader reader = null;
        try {
            // The per-process stat file is one line of space-separated fields for the given pid.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + pid + "/stat")), 1000);
            String load = reader.readLine();
            cpuInfos = load.split(" ");
        }catch (IOException e){
            e.printStackTrace();
        }finally {
            if(reader != null) {
                try {
                    reader.close();
                }catch (IOException e){
                }
            }
        }
        printInfo(cpuInfos);
        long cpuTime = 0;
        if(cpuInfos != null) {
            // Index 16 is the highest one read, so at least seventeen tokens are needed.
            if (cpuInfos.length > 16) {
                try {
                    // Zero-based indices 13 to 16 hold utime, stime, cutime and cstime, so time
                    // from children that were waited for is included in the sum.
                    long user = Long.parseLong(cpuInfos[13]);
                    long system = Long.parseLong(cpuInfos[14]);
                    long childUser = Long.parseLong(cpuInfos[15]);
                    long childSys = Long.parseLong(cpuInfos[16]);
                    cpuTime = user + system + childUser + childSys;
                }catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return cpuTime;
    }
}
