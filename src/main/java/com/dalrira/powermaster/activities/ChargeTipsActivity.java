/*
 * Shows the charging tips screen from its layout and title, with swipe-back enabled at creation.
 */
package com.dalrira.powermaster.activities;

import android.os.Bundle;

import com.dalrira.powermaster.R;

public class ChargeTipsActivity extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnableOnCreate(true);
    }

    @Override
    public int getLayoutId(){
        return R.layout.activity_charge_tips;
    }

    @Override
    public int getTitleId(){
        return R.string.tips_activity_title;
    }
}
