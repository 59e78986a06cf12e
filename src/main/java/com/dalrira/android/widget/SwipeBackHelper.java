/*
 * Keeps a static stack of SwipeBackBuilder objects in activity creation order, found by activity
 * identity, and routes each activity's lifecycle calls to its builder. createWithState (or
 * onCreate) must run first for an activity; otherwise onPostCreate, onPostResume, getHelper and
 * setSwipeEdge throw RuntimeException. getPreviousHelper returns the entry just below a builder,
 * which SwipeBackController moves during a swipe. saveState stores the page's index so a recreated
 * activity can be put back at the same place. onDestroy tells the page's listeners, then removes
 * the page.
 */
package com.dalrira.android.widget;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.Stack;

/**
 * qiku 侧滑类
 * <p>
 * Keeps a stack of {@link SwipeBackBuilder}, one per activity, each owning a
 * {@link QkSwipeBackLayout}.
 */

public class SwipeBackHelper {
    /**
     * 存在堆栈重建时的下标
     */
    public static final String KEY_PAGE_STACK_INDEX = "qiku.widget.page_stack_index";

    /**
     * Index 0 is the oldest page. Each activity appears at most once, since createWithState looks
     * it up before adding.
     */
    private static final Stack<SwipeBackBuilder> activityStack = new Stack<>();

    private static SwipeBackBuilder findHelper(Activity activity) {
        // Compares by reference and returns the first match from the bottom of the stack.
        for (SwipeBackBuilder find : activityStack) {
            if (find.activity == activity)
                return find;
        }
        return null;
    }

    public static SwipeBackBuilder getHelper(Activity activity) {
        SwipeBackBuilder builder = findHelper(activity);
        if (builder == null)
            throw new RuntimeException("Must call QkSwipeBackHelper.onCreate(activity) first");
        return builder;
    }

    /**
     * activity入口，入压栈
     */
    public static void onCreate(Activity activity) {
        createWithState(activity, null);
    }

    /**
     * activity入口，入压栈
     */
    public static void createWithState(Activity activity, Bundle savedState) {
        int stackIndex = (savedState != null) ? savedState.getInt(
                KEY_PAGE_STACK_INDEX, -1) : -1;
        SwipeBackBuilder builder = findHelper(activity);
        if (builder == null) {
            // A saved index is used only when it lies inside the current stack. Example: index 1
            // with three entries inserts at 1 and shifts the rest up. Index 3 with three entries,
            // or no saved state, pushes on top.
            if ((stackIndex != -1) && (stackIndex < activityStack.size())) {
                builder = new SwipeBackBuilder(activity);
                activityStack.add(stackIndex, builder);
            } else {
                builder = new SwipeBackBuilder(activity);
                activityStack.push(builder);
            }
        }
        // A builder that already exists is reused, and attach runs again, giving it a new layout
        // and controller.
        builder.attach();
    }

    public static void saveState(Activity actvity, Bundle out) {
        if (out != null) {
            out.putInt(KEY_PAGE_STACK_INDEX, getPageIndex(actvity));
        }
    }

    /**
     * 获取页面在堆栈中的下标
     *
     * @return -1 表示异常状态
     */
    public static int getPageIndex(Activity activity) {
        try {
            SwipeBackBuilder builder = getHelper(activity);
            if (builder != null) {
                return activityStack.indexOf(builder);
            }
        } catch (Exception e) {
        }
        // Also -1 when the activity is not registered, since getHelper's exception is caught.
        return -1;
    }

    public static void onPostCreate(Activity activity) {
        SwipeBackBuilder builder = findHelper(activity);
        if (builder == null)
            throw new RuntimeException("Must call QkSwipeBackHelper.onCreate(activity) first");
        builder.onPostCreate();
    }

    /**
     * activity 出口，出压栈
     */
    public static void onDestroy(Activity activity) {
        SwipeBackBuilder builder = findHelper(activity);
        if (builder == null) {
            Log.d("QkSwipeBackHelper", " onDestroy return");
            return;
        }
        // if swipeListener not null, notify scrollToClose
        if(builder.getLayout() != null) {
            List<QkSwipeBackListener> mSwipeListener = builder.getLayout().getSwipeListeners();
            if ((mSwipeListener != null) && (!mSwipeListener.isEmpty())) {
               for (QkSwipeBackListener listener : mSwipeListener) {
                   listener.onScrollToClose();
               }
            }
        }

        // Removal comes after the listeners run because SwipeBackController.onScrollToClose finds
        // the page below through this builder's stack index, which would be -1 once removed.
        activityStack.remove(builder);
        builder.activity = null;
    }

    public static void onPostResume(Activity activity) {
        SwipeBackBuilder builder = findHelper(activity);
        if (builder == null)
            throw new RuntimeException("Must call QkSwipeBackHelper.onCreate(activity) first");
        builder.onResumeBuilder();
    }

    /**
     * 设置边缘手势滑动的响应距离
     *
     * @deprecated 已过时
     */
    @Deprecated
    public static void setSwipeEdge(Activity act, int edge) {
        SwipeBackBuilder builder = findHelper(act);
        if (builder == null)
            throw new RuntimeException("Must call QkSwipeBackHelper.onCreate(activity) first");
        builder.layout.setSwipeEdge(edge);
    }

    static void postDelayed(Activity activity, Runnable runnable, long delay) {
        SwipeBackBuilder builder = findHelper(activity);
        // Does nothing when the activity is not registered.
        if (builder != null) {
            builder.postDelayed(runnable, delay);
        }
    }

    static SwipeBackBuilder getPreviousHelper(SwipeBackBuilder builder) {
        int index = activityStack.indexOf(builder);
        // null for the bottom page (index 0) and for a builder not in the stack (index -1).
        return index > 0 ? activityStack.get(index - 1) : null;
    }

    public static void setGlobalEnabled(boolean enable) {
        SwipeBackSettings.setEnabled(enable);
        return;
    }

    /**
     * Told when the window has been made translucent (RtlUtils.convertToTranslucent).
     */
    public interface TranslucentListener {
        void onTranslucent();
    }
}
