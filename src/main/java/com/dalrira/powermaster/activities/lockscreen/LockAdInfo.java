package com.dalrira.powermaster.activities.lockscreen;

import com.dalrira.powermaster.data.db.entity.OperationData2;
import com.dalrira.powermaster.widgets.AdImageDrawable;

/**
 * Plain holder for one lock-screen ad entry; enabled starts true, shown false.
 */
public class LockAdInfo {
    public boolean enabled = true;
    public int adType;
    public int priority;
    public OperationData2 operationData;
    public AdImageDrawable widget;
    public boolean shown;
    public String title;
    public String summary;
}
