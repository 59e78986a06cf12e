package com.dalrira.powermaster.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.ads.AdData;
import com.dalrira.powermaster.ads.AdHelper;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.clean.StatsReporter;

/**
 * Root of the simple lock-screen skin. Dragging it up (or right, with the slide-right pattern) past
 * a quarter of its height (a third of its width) unlocks; a shorter drag springs back. A tap on
 * the ad container opens the ad given by setBackupData. FullScreenLayoutContainer does the same
 * for the full-screen skin.
 */
public class CustomRelativeLayout extends RelativeLayout implements View.OnTouchListener {
    private ViewGroup adContainer;
    private Activity activity;
    private boolean slideUp;
    private AdData backupData;
    private final int touchSlop;
    protected float downX;
    protected float downY;
    private boolean dragging;

    public CustomRelativeLayout(Context context) {
        this(context, null);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setReference(ViewGroup adContainer, Activity activity, boolean slideUp) {
        this.adContainer = adContainer;
        this.activity = activity;
        this.slideUp = slideUp;
        setBackupData(backupData);
    }

    /**
     * The ad a tap on the ad container opens; null makes the container ignore taps.
     */
    public void setBackupData(AdData data) {
        backupData = data;
        if (adContainer != null) {
            adContainer.setOnTouchListener(data == null ? null : this);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && !dragging && backupData != null) {
            openAd(v, (int) event.getRawX(), (int) event.getRawY());
        }
        return true;
    }

    private void openAd(View target, int upX, int upY) {
        try {
            if (backupData.getAdType() == 2017) {
                AdHelper.onAdClick(activity, backupData.getDbRecord());
            } else {
                backupData.getAdInfo().onAdClicked(activity, target, (int) downX, (int) downY, upX, upY);
                backupData.setForced(true);
                StatsReporter.reportAdClick(activity, backupData.getMid(), backupData.getSource());
            }
        } catch (Exception e) {
            Log.e(Constants.TAG, e.toString());
        }
    }

    private float distance(MotionEvent event) {
        return slideUp ? downY - event.getRawY() : event.getRawX() - downX;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            downY = event.getRawY();
            dragging = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && distance(event) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float distance = Math.max(0, distance(event));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                dragging = dragging || distance > touchSlop;
                if (dragging) {
                    if (slideUp) {
                        setTranslationY(-distance);
                    } else {
                        setTranslationX(distance);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging && distance > (slideUp ? getHeight() / 4 : getWidth() / 3)) {
                    PowerMasterUtils.dismissKeyguardAndExit(activity);
                } else {
                    animate().translationX(0).translationY(0).setDuration(100).start();
                }
                dragging = false;
                break;
            default:
                break;
        }
        return true;
    }
}
