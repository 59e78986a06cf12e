/*
 * Shows a short text message in a floating system overlay window placed at the bottom centre of
 * the screen. The first show call builds one TextView and adds it to the WindowManager. Later show
 * calls only change its text and lay the window out again. hide removes the window and drops the
 * view, so the next show builds and adds it again.
 */
package com.dalrira.powermaster.download;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalrira.powermaster.R;

class ToastWindow {
    /**
     * Application context taken from the constructor argument; it is used for building the view
     * and loading its resources.
     */
    private Context mContext;
    private WindowManager mWmr;
    private WindowManager.LayoutParams mWindowParams;
    private TextView mContentTV;

    ToastWindow(Context ctx) {
        mContext = ctx.getApplicationContext();
        mWmr = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    void show(String content) {
        // A null view means no window is attached, so this branch builds and adds the window
        // exactly once until hide clears it.
        if (mContentTV == null) {
            mContentTV = new TextView(mContext);
            mContentTV.setTextColor(Color.WHITE);
            int paddingH = mContext.getResources().getDimensionPixelSize(R.dimen.toast_horizontal_padding);
            int paddingV = mContext.getResources().getDimensionPixelSize(R.dimen.toast_vertical_padding);
            mContentTV.setPadding(paddingH, paddingV, paddingH, paddingV);
            mContentTV.setBackground(mContext.getResources().getDrawable(R.drawable.bg_toast));
            mContentTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            mContentTV.setText(content);

            // The y offset is three times the horizontal padding, which lifts the toast above the
            // bottom edge because gravity is BOTTOM. FLAG_NOT_FOCUSABLE keeps key input and focus
            // with the windows underneath.
            mWindowParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    0,
                    paddingH * 3,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.RGBA_8888);
            mWindowParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            mWmr.addView(mContentTV, mWindowParams);
        } else {
            // Reuses the stored params; updateViewLayout lets the WRAP_CONTENT window resize to
            // fit the new text.
            mContentTV.setText(content);
            mWmr.updateViewLayout(mContentTV, mWindowParams);
        }
    }

    void hide() {
        if (null != mContentTV) {
            // The view is removed synchronously and the field is cleared, so the next show takes
            // the add path instead of adding a view that is still attached.
            mWmr.removeViewImmediate(mContentTV);
            mContentTV = null;
        }
    }
}
