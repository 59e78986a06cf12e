/*
 * Shows a web page full screen by hosting a NewsBrowserFragment under a title bar with a back
 * button. Callers launch it through the static start overloads, which pack the url, title, ad and
 * auto-close values into intent extras. onCreate reads those extras, makes the window draw behind
 * a transparent status bar, embeds the fragment and registers itself for page-title updates. A new
 * intent delivered to a running instance reloads the page in the same fragment instead of creating
 * a new one. Back presses walk the web history first, and auto-close mode finishes the screen once
 * it stops.
 */
package com.dalrira.news.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalrira.news.R;
import com.dalrira.news.annotation.KeepSource;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.helper.DrawableHelper;

public class NewsBrowserActivity extends FragmentActivity implements NewsBrowserFragment.OnTitleChangeListener{

    private NewsBrowserFragment fragment;
    private String id;
    private String url;
    private String title;
    private TextView titleView;
    /**
     * When true, onStop finishes the activity, so leaving the screen (for example by opening
     * another app) discards it instead of keeping it on the back stack.
     */
    private boolean autoClose = false;
    private boolean swipeBack = false;
    private boolean contentAd = false;

    @KeepSource
    public static void start(Context context, String id, @NonNull String url, String title, boolean autoClose, boolean contentAd) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(NewsBrowserFragment.KEY_CONTENT_AD, contentAd);
        bundle.putString(NewsBrowserFragment.KEY_URL, url);
        bundle.putString(NewsBrowserFragment.KEY_TITLE, title);
        // These two keys are plain literals and must match the ones read back in onCreate and
        // onNewIntent; the other three keys come from NewsBrowserFragment so the fragment and the
        // activity agree on them.
        bundle.putBoolean("auto_close", autoClose);
        bundle.putString("id", id);

        Intent intent = new Intent(context, NewsBrowserActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }


    @KeepSource
    public static void start(Context context, String id, @NonNull String url, String title, boolean contentAd) {
        // Same as the six-argument form with autoClose fixed to false.
        start(context, id, url, title, false, contentAd);
    }

    @KeepSource
    public static void start(Context context, Bundle source, Bundle options) {
        // Optional extra intent flags travel inside the source bundle under "flags"; 0 (also the
        // value when the key is absent) means none are added.
        int flag = source.getInt("flags", 0);
        Intent intent = new Intent(context, NewsBrowserActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is always set, so this overload can be called with a non-Activity
        // context such as an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(source);

        if (flag != 0) {
            intent.addFlags(flag);
        }
        DrawableHelper.startActivity(context, intent, options);
    }

    @KeepSource
    public static void start(Context context, @NonNull String url, String title) {
        // Launches with no id and content ads off.
        start(context, null, url, title, false);
    }

    @SuppressLint("ApplySharedPref")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupWindow();
        setContentView(R.layout.qk_news_sdk_activity_news_browser);

        // Below KitKat setupWindow does not make the status bar translucent, so the placeholder
        // that reserves its height is removed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.stubStatusBar).setVisibility(View.GONE);
        }

        contentAd = getIntent().getBooleanExtra(NewsBrowserFragment.KEY_CONTENT_AD, false);
        id = getIntent().getStringExtra("id");
        url = getIntent().getStringExtra(NewsBrowserFragment.KEY_URL);
        title = getIntent().getStringExtra(NewsBrowserFragment.KEY_TITLE);
        autoClose = getIntent().getBooleanExtra("auto_close", false);
        swipeBack = getIntent().getBooleanExtra("swipe_back", false);

        Bundle args = NewsBrowserFragment.createArguments(url, title, contentAd);
        // The transaction inside embed is committed asynchronously, so the fragment's view does
        // not exist yet here; registering the title listener right away is still fine because
        // titles only arrive after the page starts loading.
        fragment = NewsBrowserFragment.embed(this, R.id.newsContainer, args);
        fragment.setOnTitleChangeListener(this);

        titleView = ((TextView) findViewById(R.id.txtTitle));

        // An empty or missing title keeps the layout's default text until the page reports its own
        // title through onTitleChange.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsBrowserActivity.this.finish();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logDebug("onNewIntent");
        // Only the extras change; the existing fragment and WebView are reused and simply pointed
        // at the new url.
        contentAd = intent.getBooleanExtra(NewsBrowserFragment.KEY_CONTENT_AD, false);
        id = intent.getStringExtra("id");
        url = intent.getStringExtra(NewsBrowserFragment.KEY_URL);
        title = intent.getStringExtra(NewsBrowserFragment.KEY_TITLE);
        autoClose = intent.getBooleanExtra("auto_close", false);

        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        fragment.loadUrl(url, contentAd);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setupWindow() {
        try {
            // On Lollipop and later the app draws the status bar background itself with a
            // transparent colour, and the layout flags let content extend under it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            // On Marshmallow and later this replaces the flags set above with fullscreen layout
            // plus dark status bar icons, which keeps them readable over light page content.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }

            getWindow().setFormat(PixelFormat.TRANSPARENT);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // 只在webview后退无效的情况下才退出页面
        if (!fragment.tryGoBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        logDebug("onStop");
        super.onStop();
        if(autoClose){
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        logDebug("onDestroy");
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

    private static void logDebug(String msg, Object... args) {
        Logger.debug("NewsBrowserActivity", msg, args);
    }

    @Override
    public void onTitleChange(String title) {
        logDebug("onTitleChange %s", title);

        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }

    @Override
    public int getRequestedOrientation() {
        // 1 equals ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, so portrait is the fallback whenever
        // the configuration orientation is neither portrait nor landscape.
        int result = 1;

        int parentResult = super.getRequestedOrientation();
        // An unspecified request is resolved to the orientation the device is in now, e.g. a
        // landscape configuration yields SCREEN_ORIENTATION_LANDSCAPE; any explicit request is
        // returned unchanged.
        if (parentResult == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            int deviceOrientation = getResources().getConfiguration().orientation;

            switch (deviceOrientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        } else {
            result = parentResult;
        }

        return result;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;

        try {
            // An exception thrown while a key event is dispatched is printed and the event is
            // reported as not handled (false) instead of crashing the activity.
            result = super.dispatchKeyEvent(event);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

}
