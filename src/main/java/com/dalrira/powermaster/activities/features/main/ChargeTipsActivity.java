/*
 * Shows the charge tips screen: BaseActivity gets its layout and title from the two getters, and
 * swipe is enabled once the base onCreate has run.
 */
package com.dalrira.powermaster.activities.features.main;

import android.os.Bundle;

import com.dalrira.powermaster.R;
import com.dalrira.powermaster.activities.features.BaseActivity;

public class ChargeTipsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeEnabled(true);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_charge_tips;
    }

    @Override
    public int getTitleResId() {
        return R.string.tips_activity_title;
    }
}
