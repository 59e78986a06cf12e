/*
 * Reports whether a scrolling container has reached its bottom, with separate logic for
 * RecyclerView, AbsListView, ScrollView and NestedScrollView, and turns MotionEvent action codes
 * into readable names. Any other view type is reported as not at the bottom.
 */
package com.dalrira.news.utils;

import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ScrollView;

import com.dalrira.news.annotation.KeepSource;

@KeepSource
public class ViewUtils {

	public static final boolean isViewSlideToBottom(View view) {
	    boolean scroll = false;

	    if (view instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) view;
            RecyclerView.LayoutManager lm = rv.getLayoutManager();
            // An empty adapter gives -1, which the linear branch rejects, so an empty list is not
            // at the bottom. GridLayoutManager extends LinearLayoutManager and takes that branch.
            // Other layout managers leave the result false.
            int lastPosition = rv.getAdapter().getItemCount() - 1;

            if (lm instanceof LinearLayoutManager && lastPosition >= 0) {
                scroll = ((LinearLayoutManager)lm).findLastCompletelyVisibleItemPosition() == lastPosition;
            } else if (lm instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager slm = (StaggeredGridLayoutManager)lm;
                // Passing null lets the manager allocate an array with one slot per span.
                int[] positions = slm.findLastCompletelyVisibleItemPositions(null);
                int maxPosition = positions[0];
                for (int position : positions) {
                    maxPosition = Math.max(maxPosition, position);
                }
                // The largest entry across all spans must equal the last adapter index.
                scroll = maxPosition == lastPosition;
            }
        } else if (view instanceof AbsListView) {
            AbsListView al = (AbsListView) view;
            int lastPosition = al.getAdapter().getCount() - 1;

            // A list whose first item sits at or below the top padding counts as at the top and
            // reports false, even when every item fits on screen.
            if (al.getFirstVisiblePosition() == 0 && al.getChildAt(0) != null &&
                    al.getChildAt(0).getTop() >= al.getPaddingTop()) {
                scroll = false;
            } else if (al.getLastVisiblePosition() > 0 && lastPosition >= 0) {
                scroll = al.getLastVisiblePosition() == lastPosition;
            }
        } else if (view instanceof ScrollView) {
	        ScrollView sv = (ScrollView) view;
	        // The last child is taken as the scrolled content.
	        View contentView = sv.getChildAt(sv.getChildCount() - 1);
	        if (contentView != null) {
                int bottom = contentView.getBottom();
                // Content bottom minus the viewport's bottom edge in content coordinates; for
                // example, 2000 - (800 + 1200) = 0 means fully scrolled, and only an exact zero
                // counts.
                int delta = bottom - (sv.getHeight() + sv.getScrollY());
                scroll = delta == 0;
            }
        } else if (view instanceof NestedScrollView) {
            // A separate branch is needed because NestedScrollView extends FrameLayout, not
            // ScrollView.
            NestedScrollView sv = (NestedScrollView) view;
            View contentView = sv.getChildAt(sv.getChildCount() - 1);
            if (contentView != null) {
                int bottom = contentView.getBottom();
                int delta = bottom - (sv.getHeight() + sv.getScrollY());
                scroll = delta == 0;
            }
        }

		return scroll;
	}

    public static String actionToString(int action) {
        String text;
        // Only the listed actions get names. A raw getAction() value that carries pointer-index
        // bits, or a pointer action, is not matched.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                text = "ACTION_DOWN";
                break;

            case MotionEvent.ACTION_UP:
                text = "ACTION_UP";
                break;

            case MotionEvent.ACTION_MOVE:
                text = "ACTION_MOVE";
                break;

            case MotionEvent.ACTION_OUTSIDE:
                text = "ACTION_OUTSIDE";
                break;

            case MotionEvent.ACTION_CANCEL:
                text = "ACTION_CANCEL";
                break;

            case MotionEvent.ACTION_HOVER_ENTER:
                text = "ACTION_HOVER_ENTER";
                break;

            case MotionEvent.ACTION_HOVER_MOVE:
                text = "ACTION_HOVER_MOVE";
                break;

            case MotionEvent.ACTION_HOVER_EXIT:
                text = "ACTION_HOVER_EXIT";
                break;

            case MotionEvent.ACTION_SCROLL:
                text = "ACTION_SCROLL";
                break;

            default:
                // Unmatched codes come back as their decimal value, so 5 gives "5".
                text = String.valueOf(action);
                break;
        }

        return text;
    }
}
