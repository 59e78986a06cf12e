/*
 * Touch listener for a RecyclerView that records which row a finger went down on and feeds every
 * event to a gesture detector. On ACTION_DOWN, onTouch stores that row's adapter position in
 * mDownPosition before the detector sees the event. When the detector later confirms a single tap,
 * the inner listener reads that position and acts only if the row's item has ad type 2015. In that
 * case it adds the dismiss-keyguard window flag, removes the row, and 100 ms later opens
 * SettingActivity with tab_index 2 and reports a click event.
 */
package com.dalrira.powermaster.recyclerview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.activities.SettingActivity;
import com.dalrira.powermaster.clean.StatsReporter;

public class RecyclerViewTouchListener implements View.OnTouchListener {

    private RecyclerView mRecyclerView;

    /**
     * Adapter position of the row under the latest ACTION_DOWN, or -1 when no row was hit; written
     * in onTouch and read on a confirmed tap.
     */
    private int mDownPosition;
    private Activity mContext = null;
    /**
     * Child view hit by the latest down event; it is reset to null on every down, so a miss never
     * reuses an older child.
     */
    private View mDownView = null;
    private GestureDetectorCompat mDetector = null;
    public RecyclerViewTouchListener(RecyclerView recyclerView, Activity activity) {
        mRecyclerView = recyclerView;
        mContext = activity;

        mDetector = new GestureDetectorCompat(mContext, new MyGestureListener(mContext));
    }

    @Override
    public boolean onTouch(View view, MotionEvent observedEvent) {

        // Only the down event is inspected here; the detector still receives every event,
        // including this one, right afterwards.
        switch (observedEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownPosition = DownEvent(observedEvent);
                break;
            default:
                break;
        }

        // The detector's result becomes this listener's result, so the event counts as consumed
        // whenever the detector handled it.
        return mDetector.onTouchEvent(observedEvent);
    }

    /**
     * Converts the event's screen coordinates into RecyclerView coordinates by subtracting the
     * view's on-screen origin, then hit-tests each child's rectangle, which is in parent
     * coordinates. For example, raw (300, 900) with the list at (0, 200) gives (300, 700). Returns
     * -1 when no child contains the point; getChildAdapterPosition also yields -1 (NO_POSITION)
     * when the hit row has no adapter position.
     */
    private int DownEvent(MotionEvent observedEvent) {
        Rect rect = new Rect();
        int dispatchPosition = -1;
        mDownView = null;

        int childCount = mRecyclerView.getChildCount();
        int[] listViewCoords = new int[2];
        mRecyclerView.getLocationOnScreen(listViewCoords);
        int x = (int) observedEvent.getRawX() - listViewCoords[0];
        int y = (int) observedEvent.getRawY() - listViewCoords[1];
        // Children are checked in index order, and the first one whose rectangle contains the
        // point wins.
        for (int i = 0; i < childCount; i++) {
            View child = mRecyclerView.getChildAt(i);

            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                mDownView = child;
                break;
            }
        }

        if (mDownView != null) {
            dispatchPosition = mRecyclerView.getChildAdapterPosition(mDownView);
        }

        return dispatchPosition;
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        private Activity mActivity ;
        /**
         * The handler is created along with this listener, so the delayed runnable runs on that
         * thread's looper.
         */
        Handler mHandler;
        private MyGestureListener(Activity activity){
            this.mActivity = activity;
            mHandler = new Handler();
        }
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e){
            RecyclerAdapter adapter = (RecyclerAdapter) mRecyclerView.getAdapter();
            if(mDownPosition != -1) {
                try {
                    // A stale position can make getItemAt throw. That exception is caught and logged
                    // below, and rows of other view types are ignored.
                    if(adapter.getItemAt(mDownPosition).getAdType() == 2015) {
                        // FLAG_DISMISS_KEYGUARD lets a non-secure keyguard be dismissed while this
                        // window is shown.
                        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                        adapter.removeItemAt(mDownPosition);

                        // The row is removed at once, but the settings screen opens only after the
                        // 100 ms delay.
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.setClass(mActivity.getApplicationContext(), SettingActivity.class);
                                intent.putExtra("tab_index", 2);
                                mActivity.startActivity(intent);

                                // The click is reported from the same delayed runnable, after the
                                // activity start has been requested.
                                StatsReporter.reportEvent(mActivity, "KeyguardCoolingClick");
                            }
                        }, 100);

                    }
                } catch (Exception ex) {
                    Log.e(Constants.TAG, ex.getMessage());
                }
            }
            return true;
        }
    }
}
