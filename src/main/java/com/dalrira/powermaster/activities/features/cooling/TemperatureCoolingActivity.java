/*
 * Runs a cooling screen in two phases chosen by PowerMasterUtils.isOptimizeDue(this, 2). When
 * cooling is due, the animation view shows and cleanable app packages are killed on a background
 * thread; only after that does the snow animation start. Its end callback stores the time, slides
 * in the result container and starts a 60-second countdown that ends in the finished result. When
 * cooling is not due, the finished result and news load at once. isCooling stays true from the
 * start of a run until the slide-in ends, which keeps onNewIntent from starting a second run over
 * it.
 */
package com.dalrira.powermaster.activities.features.cooling;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import com.dalrira.news.view.NewsListView;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.activities.features.BaseActivity;
import com.dalrira.powermaster.annimation.SnowView;
import com.dalrira.powermaster.clean.NewsHelper;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.clean.ProcessCleaner;
import com.dalrira.powermaster.clean.StatsReporter;
import com.dalrira.powermaster.data.prefs.UserSettings;
import com.dalrira.powermaster.widgets.CustomNewsContainer;

import java.util.List;

public class TemperatureCoolingActivity extends BaseActivity implements
        SnowView.OnAnimationEndListener {
    private View animateView;
    private SnowView snowView;

    private CustomNewsContainer resultContainer;
    private TextView titleText;
    private TextView summaryText;
    private NewsListView newsList;

    /**
     * Kept only so onDestroy can cancel the countdown.
     */
    private ValueAnimator countdownAnimator;
    private boolean isCooling;
    /**
     * Built once in initResultContainer and reused on every countdown tick.
     */
    private TextAppearanceSpan titleSpan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Swiping back stays off during the animation; both result paths turn it on through
        // updateSwipeEnabled(true).
        setSwipeEnabled(false);
        initViews();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_temperature_cooling;
    }

    @Override
    public int getTitleResId() {
        return R.string.cooling_text;
    }

    @Override
    protected boolean isLightStatusBar() {
        // The dark status bar style is used while cooling is due; refreshUi() reads this again
        // after the stored time changes.
        return !PowerMasterUtils.isOptimizeDue(this, 2);
    }

    @Override
    protected void goBack() {
        resultContainer.goBack();
    }

    @Override
    public void onNewIntent(Intent intent) {
        boolean isCoolingDue = PowerMasterUtils.isOptimizeDue(this, 2);
        // A new intent restarts the run only when cooling is due and no run is in progress. It
        // first resets what showCooledResult changed (title shown, drawable removed, summary text)
        // and then kills processes again.
        if (isCoolingDue && !isCooling) {
            isCooling = true;
            refreshUi();
            resultContainer.setVisibility(View.GONE);
            animateView.setVisibility(View.VISIBLE);
            snowView.registerAnimationEndListener(this);
            titleText.setVisibility(View.VISIBLE);
            summaryText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            summaryText.setText(getString(R.string.cooling_summary));
            killBackgroundProcesses();
        }
    }

    private void initViews() {
        boolean isCoolingDue =
                PowerMasterUtils.isOptimizeDue(this, 2);

        // Both phases read one due value, so the animation view and the result container get
        // opposite visibility.
        setupAnimateView(isCoolingDue);
        initResultContainer(isCoolingDue);
    }

    private void setupAnimateView(boolean isCoolingDue) {
        animateView = findViewById(R.id.temperature_cooling_animate);
        animateView.setVisibility(isCoolingDue ? View.VISIBLE : View.GONE);
        snowView = (SnowView) findViewById(R.id.snowView);
        if (isCoolingDue) {
            snowView.registerAnimationEndListener(this);
            isCooling = true;
            killBackgroundProcesses();
        }
    }

    @Override
    public void onAnimationEnd() {
        // The time is stored before refreshUi() so the status bar style is recomputed with it. The
        // listener is then unregistered, so a later snow run only calls back after onNewIntent
        // registers it again.
        UserSettings.getInstance(this).setLastTemperatureOptimizeTime(
                SystemClock.elapsedRealtime());
        refreshUi();
        resultContainer.setVisibility(View.VISIBLE);
        animateView.setVisibility(View.GONE);
        snowView.registerAnimationEndListener(null);
        newsList.setVisibility(View.VISIBLE);

        showCooledResultLoad();
        slideInResult();
        StatsReporter.reportNamedEvent(this, "TemperatureCoolingResultShow");
    }

    private void slideInResult() {
        updateSwipeEnabled(true);

        // Slides the result up from the full real screen height to its resting place in 300 ms;
        // the end listener pins translation to 0, clears isCooling and starts the countdown.
        ObjectAnimator translateAnim = ObjectAnimator.ofFloat(resultContainer, "translationY",
                PowerMasterUtils.getRealMetrics2(this).heightPixels, 0);
        translateAnim.setDuration(300L);
        translateAnim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                resultContainer.setTranslationY(0);
                isCooling = false;
                startCountdown();
                super.onAnimationEnd(animation);
            }
            
        });
        translateAnim.start();
    }

    private void initResultContainer(boolean withAnimation) {

        resultContainer = (CustomNewsContainer) findViewById(R.id.temperature_cooling_result);
        resultContainer.setReference(this);
        resultContainer.setVisibility(withAnimation ? View.GONE : View.VISIBLE);
        titleText = (TextView) resultContainer.findViewById(R.id.cooling_title);
        PowerMasterUtils.setMediumTypeface(titleText, getApplicationContext());
        summaryText = (TextView) resultContainer.findViewById(R.id.cooling_summary);
        newsList = (NewsListView) resultContainer.findViewById(R.id.newsListView);
        newsList.setVisibility(View.GONE);
        addReactView(newsList);

        titleSpan = new TextAppearanceSpan(this, R.style.TextAppearance_Small);

        // Without the animation, the finished state, the news and the stats event appear right
        // away instead of waiting for onAnimationEnd.
        if (!withAnimation) {
            showCooledResult();
            showCooledResultLoad();
            StatsReporter.reportNamedEvent(this, "TemperatureCoolingResultShow");
        }
    }

    private void showCooledResultLoad() {
        NewsHelper.loadNews(this, newsList, 2);
    }

    private void showCooledResult() {
        updateSwipeEnabled(true);
        titleText.setVisibility(View.GONE);
        summaryText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null, getResources().getDrawable(R.drawable.cooling_done), null, null);
        summaryText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(
                R.dimen.compound_drawable_padding));
        summaryText.setText(getString(R.string.cooling_done));
        newsList.setVisibility(View.VISIBLE);
    }

    @SuppressLint("StaticFieldLeak")
    private void killBackgroundProcesses() {
        // Runs on THREAD_POOL_EXECUTOR so it does not queue behind other AsyncTasks on the default
        // serial executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return killCleanableApps(params);
            }

            protected void onPostExecute(Void param) {
                startSnowAnimation(param);
            }

            protected Void killCleanableApps(Void... params) {
                List<ProcessCleaner.CleanableApp> cleanableApps =
                        ProcessCleaner.getCleanableApps(getApplicationContext());
                // A null or empty list returns early, but onPostExecute still runs, so the snow
                // animation starts either way.
                if (cleanableApps == null || cleanableApps.size() == 0) {
                    return null;
                }
                int cleanableAppsSize = cleanableApps.size();
                ActivityManager am =
                        (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                for (int i = 0; i < cleanableAppsSize; i++) {
                    String pkgName = cleanableApps.get(i).packageName;
                    ProcessCleaner.killPackage(am, pkgName);
                }
                return null;
            }

            protected void startSnowAnimation(Void param) {
                // onPostExecute runs on the main thread, possibly after the activity has closed,
                // and in that case the animation is skipped.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                snowView.startSnowAnimation();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    private void startCountdown() {
        // Counts 60 down to 0 over 60000 ms with linear timing, since a null interpolator means
        // linear; e.g. 30000 ms in gives 30.
        ValueAnimator coolingDown = ValueAnimator.ofInt(60, 0);
        ValueAnimator.setDurationScale(1.0f);
        coolingDown.setInterpolator(null);
        coolingDown.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                String seconds = Integer.toString((Integer) animation.getAnimatedValue());
                // The seconds string is formatted into the title and trimmed so the span offsets
                // in buildHighlightedTitle line up with its text.
                String title = getString(R.string.cooling_title, seconds).trim();
                titleText.setText(buildHighlightedTitle(title, seconds));
            }
        });
        coolingDown.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // When the countdown ends, the title is hidden and the done summary with its
                // drawable is shown.
                showCooledResult();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        coolingDown.setDuration(60000L);
        coolingDown.start();
        countdownAnimator = coolingDown;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (countdownAnimator != null) {
            // ValueAnimator.cancel() also calls onAnimationEnd on listeners, so showCooledResult
            // runs here as well.
            countdownAnimator.cancel();
        }
        super.onDestroy();
    }

    private SpannableString buildHighlightedTitle(String title, String startStr) {
        boolean isTibetan = "bo".equals(this.getResources().getConfiguration().locale.getLanguage());
        SpannableString sp = new SpannableString(title);
        // For Tibetan ("bo") the span covers the text before the number; otherwise it covers
        // everything after the first startStr.length() characters, which assumes the number leads
        // the title. E.g. seconds "45" in a 12-character title styles characters 2 to 12.
        if(isTibetan) {
            sp.setSpan(titleSpan, 0, title.indexOf(startStr), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            sp.setSpan(titleSpan, startStr.length(), title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sp;
    }
}
