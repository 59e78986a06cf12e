/*
 * Draws a horizontal divider drawable below each visible RecyclerView child and reserves room for
 * it by giving every item a bottom offset equal to the drawable's intrinsic height. The drawable's
 * own padding insets the divider from the list's left and right edges.
 */
package com.dalrira.news.view.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private Rect bounds;

    public DividerDecoration(Drawable divider) {
        this.divider = divider;
        bounds = new Rect();
        // getPadding fills bounds with the drawable's padding; only its left and right values are
        // used, as horizontal insets in onDraw.
        divider.getPadding(bounds);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft() + bounds.left;
        final int right = parent.getWidth() - parent.getPaddingRight() - bounds.right;
        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts just past the child's bottom margin, inside the gap that
            // getItemOffsets reserved, so it never overlaps the next child.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    }
}
