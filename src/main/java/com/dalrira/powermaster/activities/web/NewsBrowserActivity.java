/*
 * Hosts a NewsBrowserFragment in a full-screen window, taking the url, title and click id from the
 * launching intent. handleIntent runs on create and again in onNewIntent; it updates the
 * show-when-locked window flag and the fields, and onNewIntent then reloads the fragment with the
 * new url. When showMode is -1, reading time since startTime is passed to touTiaoNews.reportClick,
 * either in onStop or before switching to a different url. A receiver registered in onCreate and
 * unregistered in onDestroy closes the page on a homekey system-dialog close, or on unlock of a
 * secured keyguard unless showMode is 1.
 */
package com.dalrira.powermaster.activities.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.android.widget.QkSwipeBackBaseFragmentActivity;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.activities.features.web.NewsBrowserFragment;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.toutiaonews.TouTiaoNews;

public class NewsBrowserActivity extends QkSwipeBackBaseFragmentActivity
        implements NewsBrowserFragment.OnTitleChangeListener {
    private TextView titleView;
    private NewsBrowserFragment fragment;
    private String url;
    private String title;
    private String ttNewsClickId;
    /**
     * Stays -1 when the intent has no GiftBoxWebView extra. A value of 1 clears show-when-locked
     * and keeps the page open after unlock, and 0 only changes the pre-Lollipop system UI flags.
     */
    private int showMode = -1;
    private TouTiaoNews touTiaoNews;
    /**
     * Elapsed-realtime base for the reported duration, reset in onStart and when a new url
     * replaces the current one.
     */
    private long startTime;
    private BroadcastReceiver screenReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeEnabled(false);
        Intent intent = getIntent();
        // handleIntent must run before setStatusBarStyle, because the pre-Lollipop branch there
        // reads showMode. titleView is still null at that point, so initTitleBar applies the title
        // instead.
        if (intent != null) {
            handleIntent(intent);
            setStatusBarStyle();
            setContentView(R.layout.activity_news_browser);
            initTitleBar();
            registerScreenReceiver();
            touTiaoNews = new TouTiaoNews();
            fragment = NewsBrowserFragment.showIn(this, R.id.newsContainer,
                    NewsBrowserFragment.createArguments(url, title));
            fragment.setOnTitleChangeListener(this);
        } else {
            // With no intent, nothing is set up and no receiver is registered, so onDestroy skips
            // unregistering.
            finish();
        }
    }

    private void initTitleBar() {
        View view = findViewById(R.id.title_bar);
        titleView = (TextView) view.findViewById(R.id.title);
        titleView.setTextColor(Color.parseColor("#CC000000"));
        ImageView indicator = (ImageView) view.findViewById(R.id.indicator);
        indicator.setImageResource(R.drawable.auto_mirrored_back_normal);
        indicator.setVisibility(View.VISIBLE);
        indicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
        fragment.loadUrl(url);
    }

    private void handleIntent(Intent intent) {
        String newUrl = intent.getStringExtra("url");
        showMode = intent.getIntExtra("GiftBoxWebView", -1);
        Window win = getWindow();
        if (showMode == 1) {
            win.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        // Reports against the old url before the fields change. ttNewsClickId is overwritten only
        // afterwards, so the previous article's id is used: for example, url a read from 10,000 to
        // 40,000 ms is reported as 30,000 ms under a's id when b arrives.
        if (showMode == -1 && url != null && !url.equals(newUrl)) {
            reportReadDuration();
            startTime = SystemClock.elapsedRealtime();
        }
        url = newUrl;
        title = intent.getStringExtra("title");
        ttNewsClickId = intent.getStringExtra("TTNewsClick");
        // Only applies on onNewIntent, because titleView exists by then.
        if (titleView != null && !TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }

    private void setStatusBarStyle() {
        Window w = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            final int LIGHT_STATUS_BAR_FLAG = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR only exists from API 23, so it is added only on M
            // and above. Lollipop and Lollipop MR1 get the same layout flags without it.
            int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | LIGHT_STATUS_BAR_FLAG
                    : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            w.setStatusBarColor(Color.TRANSPARENT);
            w.getDecorView().setSystemUiVisibility(flags);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Before Lollipop, navigation is hidden only when showMode is 0.
            int flags = showMode == 0 ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            w.getDecorView().setSystemUiVisibility(flags);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the fragment's web history first, and only leaves the activity when
        // it cannot go back.
        if (!fragment.goBackIfPossible()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        PowerMasterApplication app = (PowerMasterApplication) getApplication();
        if (showMode == 1) {
            app.setPageEnabled(true);
        } else {
            app.setPageEnabled(false);
        }
        // Restarting the clock on each start means onStop reports only the visible span: started
        // at 5,000 ms and stopped at 20,000 ms gives 15,000 ms.
        startTime = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Modes other than -1 never report reading time.
        if (showMode == -1) {
            reportReadDuration();
        }
    }

    private void reportReadDuration() {
        // Without a click id from the intent, nothing is reported.
        if (ttNewsClickId != null && touTiaoNews != null) {
            touTiaoNews.reportClick(ttNewsClickId, SystemClock.elapsedRealtime() - startTime);
        }
    }

    @Override
    protected void onDestroy() {
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so that both animation resources are 0, which suppresses the
        // exit transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onTitleChange(String title) {
        // Empty titles from the fragment are ignored, so the previous title stays visible.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }

    private void registerScreenReceiver() {
        if (screenReceiver == null) {
            screenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String action = intent.getAction();
                        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                            String reason = intent.getStringExtra("reason");
                            if (Constants.DBG) {
                                Log.i(Constants.TAG,
                                        "Action is " + intent.getAction() + ",reason is " + reason);
                            }
                            // Only the homekey reason closes the page; other reasons for closing
                            // system dialogs leave it open.
                            if ("homekey".equals(reason)) {
                                finish();
                            }
                        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                            // Closes after unlocking a secured keyguard, so the page shown over
                            // the lock screen does not remain on top, except in mode 1.
                            if (PowerMasterUtils.isKeyguardSecured(NewsBrowserActivity.this)
                                    && showMode != 1) {
                                finish();
                            }
                        }
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, filter);
    }
}
