package com.dalrira.powermaster.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * Root of the city-night lock-screen skin: unlocks and opens ads like CustomRelativeLayout, and
 * leaves a drag that starts on the power-usage list to the list.
 */
public class CityLightLayoutContainer extends CustomRelativeLayout {
    private ListView listView;
    private final Rect listRect = new Rect();

    public CityLightLayoutContainer(Context context) {
        super(context);
    }

    public CityLightLayoutContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN && listView != null && listView.isShown()) {
            listView.getGlobalVisibleRect(listRect);
            if (listRect.contains((int) downX, (int) downY)) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(event);
    }
}
