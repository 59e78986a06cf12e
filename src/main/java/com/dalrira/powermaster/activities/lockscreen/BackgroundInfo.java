package com.dalrira.powermaster.activities.lockscreen;

import com.dalrira.powermaster.data.db.entity.OperationData2;
import com.dalrira.powermaster.widgets.AdImageDrawable;

/**
 * Plain holder for one lock-screen background; animate starts true, light false.
 */
public class BackgroundInfo {
    public boolean animate = true;
    public int sourceType;
    public int cacheValue;
    public OperationData2 operationData;
    public AdImageDrawable skin;
    public boolean light;
    public String title;
    public String summary;
    public String mid;
}
