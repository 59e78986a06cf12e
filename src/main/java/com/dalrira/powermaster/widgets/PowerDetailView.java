/*
 * A vertical LinearLayout that fills itself from a layout resource and centres its children
 * vertically.
 */
package com.dalrira.powermaster.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.dalrira.powermaster.R;

public class PowerDetailView extends LinearLayout {

    public PowerDetailView(Context context) {
        super(context);
    }

    /**
     * Only this XML constructor inflates the layout; the one-argument constructor leaves the view
     * empty.
     */
    public PowerDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.power_detail_view, this, true);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }
}
