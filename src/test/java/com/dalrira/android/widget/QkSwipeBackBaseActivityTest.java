package com.dalrira.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class QkSwipeBackBaseActivityTest {

    /** A plain screen on the swipe-back base, as the app's screens are. */
    public static class Page extends QkSwipeBackBaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new FrameLayout(this));
        }
    }

    private static ActivityController<Page> open() {
        ActivityController<Page> controller = Robolectric.buildActivity(Page.class).setup();
        // past the enter-transition delay after which full-screen swipe is on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller;
    }

    private static QkSwipeBackLayout layout(Page page) {
        return SwipeBackHelper.getHelper(page).getLayout();
    }

    private static void touch(Page page, int action, float x) {
        View decor = page.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, decor.getHeight() / 2f, 0);
        decor.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags from near the left edge to the given part of the width, and holds. */
    private static void dragTo(Page page, float part) {
        float width = page.getWindow().getDecorView().getWidth();
        touch(page, MotionEvent.ACTION_DOWN, 5);
        for (int i = 1; i <= 4; i++) {
            touch(page, MotionEvent.ACTION_MOVE, 5 + width * part * i / 4);
        }
    }

    private static void release(Page page) {
        touch(page, MotionEvent.ACTION_UP, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void shortDragMovesThePageAndSpringsBack() {
        ActivityController<Page> controller = open();
        Page page = controller.get();
        View content = layout(page).getChildAt(0);

        dragTo(page, 0.15f);
        assertTrue(content.getTranslationX() > 0);
        release(page);

        assertFalse(page.isFinishing());
        assertEquals(0f, content.getTranslationX(), 0f);
        controller.destroy();
    }

    @Test
    public void dragPastThresholdFinishesAndPageBelowSlidesBack() {
        ActivityController<Page> belowController = open();
        ActivityController<Page> topController = open();
        Page below = belowController.get();
        Page top = topController.get();

        dragTo(top, 0.6f);
        // the page below sits shifted left and comes back as the top page goes
        assertTrue(layout(below).getX() < 0);
        release(top);

        assertTrue(top.isFinishing());
        assertFalse(below.isFinishing());
        assertEquals(0f, layout(below).getX(), 0f);
        topController.destroy();
        belowController.destroy();
    }
}
