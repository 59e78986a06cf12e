/*
 * Base screen that sets the subclass layout, draws content under a transparent status bar, and
 * fills in a shared title bar. onCreate calls setContentView first, because customStatusBar and
 * setupTitleBar look up root_view and title_bar, which the subclass layout must contain.
 * Subclasses choose light or dark styling through shouldLightStatusBar and can reapply it with
 * refresh.
 */
package com.dalrira.powermaster.activities;

import android.app.AlertDialog;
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
    public abstract int getLayoutId();
    public abstract int getTitleId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());

        customStatusBar();
        setupTitleBar();
    }

    private void customStatusBar() {
        // Below API 21 the window keeps its default status bar and root_view gets no top padding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        // Content is laid out behind the status bar, which becomes transparent, so the top padding
        // below keeps it from being covered.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        // Dark status bar icons need API 23, so older versions keep light icons even on a light
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldLightStatusBar()) {
            View view = window.getDecorView();
            view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        int resourceId = Resources.getSystem().getIdentifier("status_bar_height",
                "dimen","android");
        // A resource id of 0 means the system has no such dimension, and no padding is added.
        if (resourceId != 0) {
            int statusBarHeight = getResources().getDimensionPixelSize(resourceId);

            View rootView = findViewById(R.id.root_view);
            rootView.setPadding(0, statusBarHeight, 0, 0);
        }
    }

    private void setupTitleBar() {
        boolean lightStatusBar = shouldLightStatusBar();

        View titleBar = findViewById(R.id.title_bar);

        // A light bar uses a translucent background with dark text and a black back arrow;
        // otherwise the top panel drawable with white text.
        findViewById(R.id.root_view).setBackgroundResource(lightStatusBar ?
                R.color.translunt : R.drawable.bg_top_panel);

        TextView tittleTv = (TextView) titleBar.findViewById(R.id.title);
        tittleTv.setText(getTitleId());
        // ARGB colour: black at about 80% opacity, or fully opaque white.
        tittleTv.setTextColor(lightStatusBar ? 0xCC000000 : 0xFFFFFFFF);

        ImageView backIv = (ImageView) titleBar.findViewById(R.id.indicator);
        backIv.setImageResource(lightStatusBar ? R.drawable.auto_mirrored_back_black :
                R.drawable.auto_mirrored_back);
        backIv.setVisibility(View.VISIBLE);
        backIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Runs the same styling steps again, e.g. after a subclass changes what shouldLightStatusBar
     * returns.
     */
    protected void refresh() {
        customStatusBar();
        setupTitleBar();
        refreshStatusBar();
    }

    protected boolean shouldLightStatusBar() {
        return true;
    }

    private void refreshStatusBar() {
        // Only on API 21 and 22, and only while the activity is alive, an empty dialog is shown
        // and dismissed at once; the lifecycle checks keep show() off a finished window.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M &&
                Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && !isFinishing() && !isDestroyed()) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.show();
            dialog.dismiss();
        }
    }
}
