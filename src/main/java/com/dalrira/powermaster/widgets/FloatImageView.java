package com.dalrira.powermaster.widgets;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * An image shown in its own window that the user can drag up and down. A touch that does not
 * move counts as a click.
 */
public class FloatImageView extends ImageView {
    private WindowManager.LayoutParams params;
    private final int touchSlop;
    private float downY;
    private int downParamY;
    private boolean dragging;

    public FloatImageView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The window's parameters, updated while dragging. Must be the ones the view was added with.
     */
    public void setParams(WindowManager.LayoutParams params) {
        this.params = params;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                downParamY = params != null ? params.y : 0;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getRawY() - downY;
                if (!dragging && Math.abs(dy) > touchSlop) {
                    dragging = true;
                    // The press state is dropped, so the release is not taken as a click.
                    setPressed(false);
                    cancelLongPress();
                }
                if (dragging && params != null && isAttachedToWindow()) {
                    params.y = downParamY + (int) dy;
                    ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                            .updateViewLayout(this, params);
                }
                if (dragging) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
