/*
 * A LinearLayout that holds ad views and adds nothing but a debug log when it is attached to a
 * window. The three constructors chain, so inflation from XML and creation in code reach the same
 * super call.
 */
package com.dalrira.news.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dalrira.news.utils.Logger;

/**
 * provides a container to show advertising.
 *
 */
public class AdContainer extends LinearLayout {
    public AdContainer(Context context) {
        this(context,null);
    }

    public AdContainer(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public AdContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Logs each attach, which helps trace when an ad slot becomes visible in the view tree.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.debug("AdContainer","onAttachedToWindow");
    }
}
