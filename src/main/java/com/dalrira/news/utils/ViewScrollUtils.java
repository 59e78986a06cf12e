/*
 * Decides whether a scrolling container has reached its end, and turns MotionEvent action codes
 * into names for logging. isAtBottom branches on the view's type. For RecyclerView and
 * AbsListView, it compares the last visible adapter position with the last item index. For
 * ScrollView and NestedScrollView, it compares the bottom of the last child with the bottom of the
 * visible viewport. Views of any other type, and every case that fails its check, return false.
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
public class ViewScrollUtils {

    /**
     * Returns whether the given scrolling view is scrolled to its bottom.
     *
     * @param view a RecyclerView, AbsListView, ScrollView or NestedScrollView
     */
    public static final boolean isAtBottom(View view) {
        // The adapter must be set, because its item count is read before the layout manager is
        // inspected.
        if (view instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) view;
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            int count = recyclerView.getAdapter().getItemCount();

            // Only a fully visible last item counts. Example: with 20 items, a last completely
            // visible position of 19 returns true, while a partly cut-off item 19 with 18 fully
            // visible returns false. An empty adapter skips this branch.
            if (layoutManager instanceof LinearLayoutManager && count > 0) {
                LinearLayoutManager linearLayoutManager =
                        (LinearLayoutManager) recyclerView.getLayoutManager();
                int position = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                if (position == (count - 1)) {
                    return true;
                }
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                        StaggeredGridLayoutManager staggeredGridLayoutManager =
                        (StaggeredGridLayoutManager) layoutManager;
                    // Each span reports its own last fully visible position; the largest across
                    // spans is compared with the last index. Example: with spans reporting [17,
                    // 19] and 20 items, the result is 19, which returns true.
                    int[] lastPositions = new int[staggeredGridLayoutManager.getSpanCount()];
                    staggeredGridLayoutManager.findLastCompletelyVisibleItemPositions(lastPositions);
                    int position = lastPositions[0];
                    for (int lastPosition : lastPositions) {
                        position = Math.max(position, lastPosition);
                    }
                    if (position == (count - 1)) {
                        return true;
                    }
            }
        } else if (view instanceof AbsListView) {
            AbsListView listView = (AbsListView) view;
            int count = listView.getAdapter().getCount();

            // When the first row sits at or below the top padding, the list is at its top, so this
            // returns false even if every row fits on screen.
            if (listView.getFirstVisiblePosition() == 0 &&
                    listView.getChildCount() > 0 &&
                    listView.getChildAt(0).getTop() >= listView.getPaddingTop()
            ) {
                return false;
            }

            int position = listView.getLastVisiblePosition();
            // Requires position > 0, so a list whose only visible last item is at position 0, such
            // as a one-item list, never counts as at bottom.
            if (position > 0 && count > 0 && position == (count - 1)) {
                return true;
            }
        } else if (view instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) view;
            // The last child is the one whose bottom edge is measured; null when the scroll view
            // has no children.
            View childView = scrollView.getChildAt(scrollView.getChildCount() - 1);
            // Equality of the child's bottom and viewport bottom means fully scrolled. Example:
            // child bottom 2000, height 800, scrollY 1200 gives 2000 - 2000 = 0, so true.
            if(childView != null && (childView.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()) == 0)){
                return true;
            }
        } else if (view instanceof NestedScrollView) {
            NestedScrollView scrollView = (NestedScrollView) view;
            View childView = scrollView.getChildAt(scrollView.getChildCount() - 1);
            if(childView != null && (childView.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()) == 0)){
                return true;
            }
        }

        return false;
    }

    /**
     * Names only the listed single-pointer and hover or scroll actions; the value is not masked
     * first.
     */
    public static String actionToString(int action) {
        String tmp;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                tmp = "ACTION_DOWN";
                break;
            case MotionEvent.ACTION_UP:
                tmp = "ACTION_UP";
                break;
            case MotionEvent.ACTION_CANCEL:
                tmp = "ACTION_CANCEL";
                break;
            case MotionEvent.ACTION_MOVE:
                tmp = "ACTION_MOVE";
                break;
            case MotionEvent.ACTION_OUTSIDE:
                tmp = "ACTION_OUTSIDE";
                break;
            case MotionEvent.ACTION_HOVER_ENTER:
                tmp = "ACTION_HOVER_ENTER";
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                tmp = "ACTION_HOVER_EXIT";
                break;
            case MotionEvent.ACTION_HOVER_MOVE:
                tmp = "ACTION_HOVER_MOVE";
                break;
            case MotionEvent.ACTION_SCROLL:
                tmp = "ACTION_SCROLL";
                break;
            // Any unlisted code comes back as its decimal text; for example, ACTION_POINTER_DOWN
            // (5) returns "5".
            default:
                tmp = String.valueOf(action);
                break;
        }
        return tmp;
    }
}
