/*
 * Base screen for feature activities. Subclasses supply a layout and a title resource, and
 * onCreate inflates the layout, styles the status bar and builds the title bar in that order,
 * because both later steps look up views in the layout. The layout must contain root_view and
 * title_bar, and title_bar must have title and indicator children. When the shown title differs
 * from the subclass title, back handling treats it as a nested state and sends it to goBack()
 * instead of leaving the activity. refreshUi() reapplies all styling after isLightStatusBar() may
 * have changed.
 */
package com.dalrira.powermaster.activities.features;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.android.widget.QkSwipeBackBaseActivity;
import com.dalrira.powermaster.R;

public abstract class BaseActivity extends QkSwipeBackBaseActivity {

    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutResId());
        applyStatusBarStyle();
        setupTitleBar();
    }

    public abstract int getLayoutResId();

    public abstract int getTitleResId();

    private void applyStatusBarStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();
            // Clear theme defined flags
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // Set visibility flags of statusBar
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // Add the specified flags to the window's layout parameters
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Set color of StatusBar
            window.setStatusBarColor(Color.TRANSPARENT);
            // Runs after the first setSystemUiVisibility call and ORs onto its flags, so the
            // fullscreen layout flags are kept when dark status bar icons are requested on
            // Marshmallow and newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isLightStatusBar()) {
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(
                        decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }

            int resourceId = Resources.getSystem().getIdentifier(
                    "status_bar_height", "dimen", "android");
            // A zero id means the dimen was not found, so no padding is applied. The fullscreen
            // layout flag set above lets content draw under the bar.
            if (resourceId != 0) {
                int statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                // Adjust the top position to hold status bar.
                View rootView = findViewById(R.id.root_view);
                rootView.setPadding(0, statusBarHeight, 0, 0);
            }
        }
    }

    private void setupTitleBar() {
        boolean isLight = isLightStatusBar();
        View titleBar = findViewById(R.id.title_bar);
        // Light mode uses a translucent root background with dark title text and a dark back
        // arrow; otherwise it uses the top panel drawable with white text and the light arrow.
        findViewById(R.id.root_view).setBackgroundResource(isLight
                ? R.color.translunt : R.drawable.bg_top_panel);
        titleView = (TextView) titleBar.findViewById(R.id.title);
        titleView.setText(getTitleResId());
        titleView.setTextColor(isLight ? Color.parseColor("#CC000000") : Color.WHITE);
        ImageView indicator = (ImageView) titleBar.findViewById(R.id.indicator);
        indicator.setImageResource(
                isLight ? R.drawable.auto_mirrored_back_normal : R.drawable.auto_mirrored_back);
        indicator.setVisibility(View.VISIBLE);
        indicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follows the same rule as onBackPressed: a title other than the subclass title
                // means a nested view and calls goBack(); otherwise the activity finishes.
                if (!getString(getTitleResId()).equals(titleView.getText())) {
                    goBack();
                } else {
                    finish();
                }
            }
        });
    }

    protected void refreshUi() {
        applyStatusBarStyle();
        setupTitleBar();
        primeDialogWindow();
    }

    /**
     * Defaults to true; subclasses override it to get the dark style.
     */
    protected boolean isLightStatusBar() {
        return true;
    }

    /**
     * Setting a title other than getTitleResId() makes later back presses route to goBack().
     */
    public void setTitleText(int resourceId) {
        titleView.setText(resourceId);
    }

    /**
     * Empty by default, so a subclass that changes the title without overriding this makes back
     * presses do nothing.
     */
    protected void goBack() {
    }

    @Override
    public void onBackPressed() {
        if (!getString(getTitleResId()).equals(titleView.getText())) {
            goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void primeDialogWindow() {
        // Limited to API 21 and 22 and skipped while finishing or destroyed; an empty AlertDialog
        // is shown and dismissed straight away.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !isFinishing()
                && !isDestroyed()) {
            Dialog dialog;
            dialog = new AlertDialog.Builder(this).create();
            dialog.show();
            dialog.dismiss();
        }
    }
}
