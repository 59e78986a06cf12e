/*
 * Binds one activity to a QkSwipeBackLayout and a SwipeBackController, and forwards configuration
 * and lifecycle calls to them. attach creates both objects, so it must run before any other
 * method; onPostCreate then attaches the layout to the activity. Most setters return this so they
 * can be chained. setEnabledBuilder and setSwipeEdgeBuilder go to the controller, and the rest go
 * to the layout.
 */
package com.dalrira.android.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

public class SwipeBackBuilder {
    /**
     * Read by SwipeBackController and SwipeBackHelper. SwipeBackHelper sets it to null when the
     * activity is destroyed, and after that findHelper no longer matches this builder.
     */
    Activity activity;

    QkSwipeBackLayout layout;

    SwipeBackController controller;

    public SwipeBackBuilder(Activity activity) {
        this.activity = activity;
    }

    public void attach() {
        activity.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        activity.getWindow().getDecorView().setBackground(null);
        layout = new QkSwipeBackLayout(activity);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Created after the layout is set. Its constructor reads activity to size the previous
        // page's shift from the screen width.
        controller = new SwipeBackController(this);
    }

    public void onPostCreate() {
        layout.attachToActivity(activity);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        layout.postDelayed(runnable, delayMillis);
    }

    /**
     * true adds the controller to the layout's swipe listeners and false removes it. The
     * controller receives scroll callbacks only while it is added.
     */
    public SwipeBackBuilder setEnabledBuilder(boolean enable) {
        controller.setListenerEnabled(enable);
        return this;
    }

    /**
     * Sets the controller's shift in pixels for the previous page, not the layout's edge;
     * SwipeBackHelper.setSwipeEdge is what sets the edge.
     */
    public SwipeBackBuilder setSwipeEdgeBuilder(int edgeSize) {
        controller.setSwipeDistance(edgeSize);
        return this;
    }

    public SwipeBackBuilder setFullScreenSwipe(boolean isFullScreen) {
        layout.setFullScreenSwipe(isFullScreen);
        return this;
    }

    public SwipeBackBuilder setSwipeBackground(int color) {
        layout.setSwipeBackground(color);
        return this;
    }

    public SwipeBackBuilder setSwipeSensitivity(float sensitivity) {
        layout.setSwipeSensitivity(sensitivity);
        return this;
    }

    public SwipeBackBuilder setSwipeOffsetBuilder(float offset) {
        layout.setSwipeOffset(activity, offset);
        return this;
    }

    public SwipeBackBuilder setScrimColor(int color) {
        layout.setScrimColor(color);
        return this;
    }

    public SwipeBackBuilder setSwipeThreshold(float threshold) {
        layout.setSwipeThreshold(threshold);
        return this;
    }

    public SwipeBackBuilder addSwipeListener(QkSwipeBackListener listener) {
        layout.addSwipeListener(listener);
        return this;
    }

    public SwipeBackBuilder removeSwipeListener(QkSwipeBackListener listener) {
        layout.removeSwipeListener(listener);
        return this;
    }

    public SwipeBackBuilder addIgnoredView(View v) {
        layout.addIgnoredView(v);
        return this;
    }

    public SwipeBackBuilder removeIgnoredView(View v) {
        layout.removeIgnoredView(v);
        return this;
    }

    public SwipeBackBuilder attachSwipe() {
        layout.attachSwipe();
        return this;
    }

    public QkSwipeBackLayout getLayout() {
        return layout;
    }

    public void finishActivity() {
        layout.finishActivity();
    }

    public void setSwipeProgress(float progress, boolean fromUser) {
        layout.setSwipeProgress(progress, fromUser);
    }

    public void setSwipeFactor(float factor) {
        layout.setSwipeFactor(factor);
    }

    /**
     * Unlike setSwipeEdgeBuilder, this distance goes to the layout.
     */
    public void setSwipeDistance(float distance) {
        layout.setSwipeDistance(distance);
    }

    public void addSwipeOutListener(QkSwipeOutListener listener) {
        layout.addSwipeOutListener(listener);
    }

    public void onResumeBuilder() {
        layout.onResume();
    }

    public void onPauseBuilder() {
        layout.onPause();
    }
}
