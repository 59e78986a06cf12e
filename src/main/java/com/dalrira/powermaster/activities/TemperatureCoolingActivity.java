/*
 * Runs a cooling screen in two possible ways. When Utils.isOverValidTime(this, 2) holds, a
 * background task calls MemoryCleaner.cleanMemory for every package MemoryCleaner lists and then
 * starts the SnowView animation. When that animation reports its end, the result panel slides up,
 * news and recommended-app requests start, and a 60-second countdown runs before the done state.
 * Otherwise the result panel is shown at once in its done state. mOptimizing stops onNewIntent
 * from restarting the sequence while a run is in flight, and recommended apps arrive through the
 * AdvRcmDataObserver callbacks.
 */
package com.dalrira.powermaster.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dalrira.news.view.NewsListView;
import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.advsource.AdvBusinessDelegate;
import com.dalrira.powermaster.advsource.BackupData;
import com.dalrira.powermaster.annimation.SnowView;
import com.dalrira.powermaster.app.PowerMasterApplication;
import com.dalrira.powermaster.beans.ConfigSettings;
import com.dalrira.powermaster.beans.LocalSettings;
import com.dalrira.powermaster.beans.RequestInfo;
import com.dalrira.powermaster.dataobserver.AdvRcmDataObserver;
import com.dalrira.powermaster.dataobserver.RegisterCenter;
import com.dalrira.powermaster.recyclerview.RecyclerAdapter;
import com.dalrira.powermaster.utils.MemoryCleaner;
import com.dalrira.powermaster.utils.NewsLoader;
import com.dalrira.powermaster.utils.StatsUtil;
import com.dalrira.powermaster.utils.Utils;
import com.dalrira.powermaster.widgets.NotificationMgr;

import java.util.List;

public class TemperatureCoolingActivity extends BaseActivity implements SnowView.OnAnimationEndListener,
        AdvRcmDataObserver{

    private View mTemperatureCoolingAnimate;
    private View mTemperatureCoolingResult;
    private SnowView mSnowView;
    private NewsListView mNewsListView;
    private TextView mCoolingTitle;
    private TextView mHotNewsTitle;

    private View mRecommendedAppDivider;
    private TextView mRecommendedAppTitle;
    private RecyclerView mRecyclerView;
    private RecyclerAdapter mAdapter;

    /**
     * Read once in onCreate. When it is false, advDelegate stays null and no observer is
     * registered, so every use of either is guarded by this flag.
     */
    private boolean mShowApp;
    private AdvBusinessDelegate advDelegate;
    
    private TextView mCoolingSummary;

    /**
     * True from the start of a clean until the result panel's slide-in ends in smoothIn, and
     * onNewIntent starts a new run only while it is false. It is already false during the
     * countdown that follows.
     */
    private boolean mOptimizing;
    /**
     * Set after the first NewsLoader.loadNews call, so a later onAnimationEnd from a restarted run
     * does not load the news list again.
     */
    private boolean mLoaded;

    /**
     * Created in initResultView and reused by getSpannableString on every countdown tick.
     */
    private TextAppearanceSpan mTextAppearanceSpan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSwipeBackEnableOnCreate(false);
        mShowApp = ConfigSettings.getInstance(this).getRecommendAppSwitch(getResources().getBoolean(R.bool.recommend_app_default_switch));
        if (mShowApp) {
            advDelegate = new AdvBusinessDelegate((PowerMasterApplication) getApplication(), 2);
            advDelegate.initDelegate();
            // Registered only when recommended apps are shown; onDestroy removes it under the same
            // condition.
            RegisterCenter.addAdvRcmDataObserver(this);
        }
        // Views are set up before the intent is handled, and initViews may already have started
        // the clean task.
        initViews();
        handleIntent(getIntent());
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_temperature_cooling;
    }

    @Override
    public int getTitleId() {
        return R.string.cooling_text;
    }

    @Override
    protected boolean shouldLightStatusBar() {
        // The status bar is light only when no cooling animation is due, which is the same check
        // that picks the animated path in initViews.
        return !Utils.isOverValidTime(this, 2);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Notification extras are handled for every new intent, even when no new clean starts.
        handleIntent(intent);

        if (Utils.isOverValidTime(this, 2) && !mOptimizing) {
            mOptimizing = true;
            refresh();
            // These steps put the screen back in the animation state. The listener is registered
            // again because onAnimationEnd cleared it.
            mTemperatureCoolingResult.setVisibility(View.GONE);
            mTemperatureCoolingAnimate.setVisibility(View.VISIBLE);
            mSnowView.registerAnimationEndListener(this);

            // Undoes optimizeDone by showing the countdown title again and replacing the done
            // drawable and text with the in-progress summary.
            mCoolingTitle.setVisibility(View.VISIBLE);
            mCoolingSummary.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            mCoolingSummary.setText(getString(R.string.cooling_summary));

            runTask();
        }
    }

    private void handleIntent(Intent intent) {
        // Intents without the extra return here, so only intents carrying clear_notification
        // produce a stats event.
        if (intent == null || !intent.hasExtra("clear_notification")) {
            return;
        }
        boolean clearNotification = intent.getBooleanExtra("clear_notification", false);
        if (Constants.DBG) {
            Log.i(Constants.TAG, "Clear notification " + clearNotification);
        }
        // When true, it cancels the custom notification, stores the click time and logs the button
        // click. When false, it logs a resident-notification event instead.
        if (clearNotification) {
            NotificationMgr.cancelCustomNotification(this);
            LocalSettings.getInstance(this)
                    .setLastClickNotificationTime(System.currentTimeMillis());
            StatsUtil.statsClickEvent(this, "OverheatNotificationButtonClick");
        } else {
            StatsUtil.statsResidentNotificationEvent(TemperatureCoolingActivity.this, 1);
        }
    }

    private void initViews() {
        // One decision feeds both panels, so exactly one of the animation panel and the result
        // panel starts visible.
        boolean needAnimation = Utils.isOverValidTime(this, 2);

        initAnimationView(needAnimation);
        initResultView(needAnimation);
    }

    private void initAnimationView(boolean needAnimation) {
        mTemperatureCoolingAnimate = findViewById(R.id.temperature_cooling_animate);
        mTemperatureCoolingAnimate.setVisibility(needAnimation ? View.VISIBLE : View.GONE);

        mSnowView = (SnowView)findViewById(R.id.snowView);
        // mOptimizing is set before runTask, so an onNewIntent that arrives during the clean does
        // not start a second one.
        if (needAnimation) {
            mSnowView.registerAnimationEndListener(this);
            mOptimizing = true;
            runTask();
        }
    }

    @Override
    public void onAnimationEnd() {
        // elapsedRealtime counts from boot, so the stored time can only be compared with other
        // elapsedRealtime values.
        LocalSettings.getInstance(this).setLastTemperatureOptimizeTime(SystemClock.elapsedRealtime());

        refresh();
        mTemperatureCoolingResult.setVisibility(View.VISIBLE);
        mTemperatureCoolingAnimate.setVisibility(View.GONE);
        // Unregisters so that a later SnowView end does not rerun this sequence; onNewIntent
        // registers again for a new run.
        mSnowView.registerAnimationEndListener(null);
        mHotNewsTitle.setVisibility(View.VISIBLE);
        mNewsListView.setVisibility(View.VISIBLE);

        // Both requests start only once the result panel is visible, and onAdDataLoaded reveals
        // the app list only in that state.
        loadNews();
        requestAdvInfo();

        smoothIn();
        StatsUtil.statsShowEvent(this, "TemperatureCoolingResultShow");
    }

    private void smoothIn() {
        setSwipeBackEnable(true);
        // Slides the result panel from one screen height below its place up to 0 over 300 ms. For
        // example, on a 1920-pixel-high display it starts at translationY 1920.
        ObjectAnimator translationY = ObjectAnimator.ofFloat(mTemperatureCoolingResult,
                "translationY", getResources().getDisplayMetrics().heightPixels, 0);
        translationY.setDuration(300L);
        translationY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Forces the final position, then ends the run and starts the 60-second countdown,
                // whose end calls optimizeDone.
                mTemperatureCoolingResult.setTranslationY(0);
                mOptimizing = false;
                startCountDownAnimator();
                super.onAnimationEnd(animation);
            }
        });
        translationY.start();
    }

    private void initResultView(boolean needAnimation) {
        mTemperatureCoolingResult = findViewById(R.id.temperature_cooling_result);
        // Gets the opposite visibility to the animation panel set in initAnimationView.
        mTemperatureCoolingResult.setVisibility(needAnimation ? View.GONE : View.VISIBLE);

        mCoolingTitle = (TextView)mTemperatureCoolingResult.findViewById(R.id.cooling_title);
        Utils.setFontDINProMedium(mCoolingTitle, getApplicationContext());
        mCoolingSummary = (TextView)mTemperatureCoolingResult.findViewById(R.id.cooling_summary);

        initRecyclerView();

        mNewsListView = (NewsListView)mTemperatureCoolingResult.findViewById(R.id.newsListView);
        // Hidden until optimizeDone or onAnimationEnd makes it visible.
        mNewsListView.setVisibility(View.GONE);
        addReactView(mNewsListView);

        mHotNewsTitle = (TextView)mTemperatureCoolingResult.findViewById(R.id.hot_news_title);
        mHotNewsTitle.setVisibility(needAnimation ? View.GONE : View.VISIBLE);
        mRecommendedAppTitle = (TextView)mTemperatureCoolingResult.findViewById(R.id.recommended_app_title);
        mRecommendedAppDivider = mTemperatureCoolingResult.findViewById(R.id.recommended_app_divider);

        // Must exist before startCountDownAnimator runs, because every tick passes it to
        // getSpannableString.
        mTextAppearanceSpan = new TextAppearanceSpan(this, R.style.TextAppearance_Small);

        // With no animation, the done state is shown at once and the news load, ad request and
        // show event start here; on the animated path onAnimationEnd does these instead.
        if (!needAnimation) {
            optimizeDone();

            loadNews();
            requestAdvInfo();
            StatsUtil.statsShowEvent(this, "TemperatureCoolingResultShow");
        }
    }

    private void initRecyclerView() {
        mRecyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        
        mAdapter = new RecyclerAdapter(this, mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(layoutManager);

        // Stays hidden until onAdDataLoaded delivers data while the result panel is visible.
        mRecyclerView.setVisibility(View.GONE);
    }

    private void requestAdvInfo() {
        // advDelegate exists only when mShowApp is true, so this check also keeps a null delegate
        // from being used.
        if (mShowApp) {
            RequestInfo requestInfo = new RequestInfo("1023", 4);
            advDelegate.doAdvRequest(requestInfo);
        }
    }

    private void loadNews() {
        if (!mLoaded) {
            NewsLoader.loadNews(this, mNewsListView, 2);
            mLoaded = true;
        }
    }

    private void optimizeDone() {
        // Final state of a run: the countdown title is hidden and the summary shows the done
        // drawable and text. onNewIntent reverses these steps for a new run.
        setSwipeBackEnable(true);

        mCoolingTitle.setVisibility(View.GONE);
        mCoolingSummary.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.cooling_done), null, null);
        mCoolingSummary.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.compound_drawable_padding));
        mCoolingSummary.setText(getString(R.string.cooling_done));

        mNewsListView.setVisibility(View.VISIBLE);
    }

    private void runTask() {
        // Runs on AsyncTask.THREAD_POOL_EXECUTOR, so it does not wait behind other AsyncTasks on
        // the default serial executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs off the main thread. A null or empty list skips cleaning, but onPostExecute
                // still runs, so the snow animation starts anyway.
                List<MemoryCleaner.AppInfo> appList = MemoryCleaner.getAppList(getApplicationContext());
                if (appList == null || appList.size() == 0) {
                    return null;
                }
                int N = appList.size();
                // One ActivityManager is fetched and shared by every cleanMemory call in the loop.
                ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
                for (int i = 0; i < N; i++) {
                    MemoryCleaner.cleanMemory(activityManager, appList.get(i).packageName);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The task may finish after the activity has started closing, and in that case the
                // snow view is left alone.
                if (!isFinishing() && !isDestroyed()) {
                    mSnowView.startSnowAnimation();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startCountDownAnimator() {
        // Counts from 60 down to 0 over 60000 ms. With the null (linear) interpolator, the value
        // drops by about one per second; for example, 15000 ms in gives 60 - 60 * 0.25 = 45.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(60, 0);
        // Static call that sets the process-wide animator duration scale to 1, so the 60000 ms
        // duration is not multiplied by another scale.
        ValueAnimator.setDurationScale(1.0F);
        valueAnimator.setInterpolator(null);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value is an Integer because the animator was built with ofInt.
                String text = Integer.toString((Integer)animation.getAnimatedValue());
                // Formats the title with the current number and styles everything after its first
                // text.length() characters (see getSpannableString).
                mCoolingTitle.setText(getSpannableString(getString(R.string.cooling_title, text).trim(),
                        text));
            }
        });

        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Switches to the done state when the countdown finishes.
                optimizeDone();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        valueAnimator.setDuration(60000L);
        valueAnimator.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (mShowApp) {
            // Removed only when onCreate registered it.
            RegisterCenter.removeAdvRcmDataObserver();
        }

        super.onDestroy();
    }

    private SpannableString getSpannableString(String s, String prefix) {
        SpannableString spannableString = new SpannableString(s);
        // Applies the shared span from prefix.length() to the end of s, exclusive at both ends.
        // For s = "45 s" and prefix "45", indices 2 to 4 get the small style and the leading
        // number keeps the view's own style.
        spannableString.setSpan(mTextAppearanceSpan, prefix.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    public void onAdDataLoaded(BackupData backupData) {
        // Ad data that arrives after the activity has started closing is dropped.
        if (!isFinishing() && !isDestroyed()) {
            // Data goes into the adapter even while the list is hidden, so the list is already
            // filled when it is revealed.
            mAdapter.addData(backupData);
            if (Constants.DBG) {
                Log.d(Constants.TAG, "add recommended app");
            }
            
            // Reveals the list only when data arrives while the result panel is visible and the
            // list is still hidden. Later data only goes into the adapter, so the show event fires
            // once per reveal.
            if (mTemperatureCoolingResult.getVisibility() == View.VISIBLE && mShowApp
                    && mRecyclerView.getVisibility() != View.VISIBLE) {
                mRecommendedAppDivider.setVisibility(View.VISIBLE);
                mRecommendedAppTitle.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
                Log.d(Constants.TAG, "show recommended list");
                StatsUtil.statsRecommendAppShowEvent(this, "showPage", 0);
            }
        }
    }

    @Override
    public void onAdFailLoaded(BackupData backupData) {

    }
}
