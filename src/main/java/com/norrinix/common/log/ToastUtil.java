/*
 * Shows short text messages either as a standard Toast or, when the overlay option and permission
 * both allow, in an overlay window that this class manages itself. Overlay texts wait in a queue.
 * A handler on the main looper takes one text at a time, shows it in a single reused TextView
 * window, and posts itself again two seconds later. When the queue is empty at one of these ticks
 * the window is removed, and the next enqueue starts a new cycle. One shared instance, created on
 * first use, holds the window, view and queue.
 */
package com.norrinix.common.log;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.norrinix.loader.R;

import java.util.LinkedList;

/**
 * Toast工具类，用于弹出Toast信息。
 */
public class ToastUtil {
    private final static String TAG = "ToastUtil";

    private Context context;
    private WindowManager windowManager;
    private TextView toastView;
    private WindowManager.LayoutParams layoutParams;
    private LinkedList<String> pendingMessages;
    private static ToastUtil instance;

    /**
     * Example: enqueuing "a" then "b" together shows "a" at 0 s and "b" at 2 s, then removes the
     * window at 4 s. Message 0 is the only message used.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            String text = null;
            if (!pendingMessages.isEmpty()) {
                text = dequeueToast();
            }
            Logger.debug(TAG, "handle show toast message. text: " + text);
            if (TextUtils.isEmpty(text)) {
                removeToast();
            } else {
                showMsgToWindow(text);
                sendEmptyMessageDelayed(0, 2 * 1000);
            }
        }
    };

    private ToastUtil(Context context) {
        // Only the application context is kept, so the shared instance holds no reference to the
        // caller's context.
        this.context = context.getApplicationContext();
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        pendingMessages = new LinkedList<>();
    }

    public static ToastUtil getInstance(Context context) {
        // Double-checked creation: the first caller's context builds the instance, and contexts
        // passed later are ignored.
        if (instance == null) {
            synchronized (ToastUtil.class) {
                if (instance == null) {
                    instance = new ToastUtil(context);
                }
            }
        }
        return instance;
    }

    public void show2(final String msg) {
        try {
            // Both checks must pass for the overlay path; otherwise a short system Toast is shown.
            // Exceptions from either path are logged, not thrown.
            if (AppUtils.isOverlayToastEnabled(context) && PermissionUtil.hasOverlayPermission(context)) {
                enqueueToast(msg);
            } else {
                final Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                toast.show();
            }
        } catch (Exception e) {
            Logger.error(TAG, "Show singleton toast exception. " + e.getMessage());
            e.printStackTrace();
        }
    }

    public synchronized void enqueueToast(String text) {
        Logger.debug(TAG, "show Toast: " + text);
        pendingMessages.add(text);
        // A tick is started only when no window is showing and none is pending; while the view
        // exists, the running loop will dequeue this text.
        if (toastView == null && !handler.hasMessages(0)) {
            Logger.debug(TAG, "send show toast message. text: " + text);
            handler.sendEmptyMessage(0);
        }
    }

    private synchronized String dequeueToast() {
        return pendingMessages.removeFirst();
    }

    /**
     * Shows a message toast to a sticky window.
     */
    void showMsgToWindow(String msg) {
        Logger.debug(TAG, "showMsgToWindow. text: " + msg);
        // The view and its layout are built and added on the first message; later messages only
        // replace the text.
        if (toastView == null) {
            toastView = new TextView(context);
            toastView.setTextColor(Color.WHITE);
            int paddingHorizontal = context.getResources().
                    getDimensionPixelSize(R.dimen.toast_horizontal_padding);
            int paddingVertical = context.getResources().
                    getDimensionPixelSize(R.dimen.toast_vertical_padding);
            toastView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
            toastView.setBackground(context.getResources().getDrawable(R.drawable.bg_toast));
            toastView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            toastView.setText(msg);

            // x is 0 and y is three times the horizontal padding, which bottom gravity turns into
            // an offset up from the bottom edge. FLAG_NOT_FOCUSABLE keeps key input with the
            // windows behind.
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    0,
                    paddingHorizontal * 3,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.RGBA_8888);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            windowManager.addView(toastView, layoutParams);
        } else {
            toastView.setText(msg);
            windowManager.updateViewLayout(toastView, layoutParams);
        }
    }

    /**
     * Removes toast from the window, if already existing.
     */
    void removeToast() {
        Logger.debug(TAG, "removeToast");
        if (toastView != null) {
            windowManager.removeViewImmediate(toastView);
            // Clearing the reference makes the next message rebuild the view and lets enqueueToast
            // start a new cycle.
            toastView = null;
        }
    }

}
