/*
 * Hosts a channel-tabbed news feed: a tab strip above a ViewPager whose pages are NewsPageView
 * instances, with a loading area shown until channel configuration arrives. loadNews creates a
 * NewsProvider, handing it this view (a ConfigManager.TableConfigListener), and initializes it on
 * a background task. When onTableConfigChanged fires, ConfigChangeTask swaps the loading area for
 * the content on the UI thread, and fillPager builds a ChannelPagerAdapter that caches pages by
 * position. Public operations return early once released is set, and most do nothing until
 * fillPager has set initialized. Detaching schedules release after a minute, which reattaching
 * cancels. Page switches schedule a delayed clean of non-current pages, and touch and scroll
 * events feed an optional scroll-to-top listener.
 */
package com.dalrira.news.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.RequiresPermission;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.R;
import com.dalrira.news.annotation.KeepSource;
import com.dalrira.news.common.ResultCallback;
import android.animation.AnimatorListenerAdapter;
import com.dalrira.news.common2.HostLifeListener;
import com.dalrira.news.config.ChannelConfig;
import com.dalrira.news.config.ConfigManager;
import com.dalrira.news.config.TableConfig;
import com.dalrira.news.config.style.ChannelInfo;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.provider.NewsProvider;
import com.dalrira.news.utils.ActivityLifeCycleUtils;
import com.dalrira.news.utils.CollectionUtils;
import com.dalrira.news.utils.EventTracker;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.Preconditions;
import com.dalrira.news.utils.TaskExecutor;
import com.dalrira.news.utils.ThreadUtils2;
import com.dalrira.news.view.widget.NoScrollViewPager;
import com.dalrira.news.view.widget.smarttab.SmartTabLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * 新闻列表视图
 * </p>
 */

public class NewsListView extends FrameLayout implements ConfigManager.TableConfigListener {

    /**
     * Values accepted by setAdvStrategy; only ADV_STRATEGY_FORBIDDEN changes page behaviour, by
     * making pages ignore ads, while any other value leaves ads allowed.
     */
    @KeepSource
    public static final int ADV_STRATEGY_UNLIMITED = 0;
    @KeepSource
    public static final int ADV_STRATEGY_FORBIDDEN = 1;

    /**
     * Used to inflate the layout, create pages, construct the provider and detach the lifecycle
     * listener on release.
     */
    private Context context;
    private View loadingArea; // 加载提示区域
    private View contentArea; // 内容区域

    private NoScrollViewPager viewPager; // 滑动viewpager
    private SmartTabLayout tabLayout;    // Tab

    private ChannelPagerAdapter pagerAdapter;   // 自定义的PagerAdapter，用来填充栏目
    private NewsRequest request; // 业务请求参数
    private NewsProvider provider;
    /**
     * Handle to the most recently scheduled CleanTask; scheduleClean, cancelCleanTask and
     * CleanTask.run touch it while holding this view's monitor.
     */
    private CleanTask cleanTask = null;  // 缓存清理任务
    /**
     * Created lazily on the first detach and then reused, so onAttachedToWindow removes exactly
     * the Runnable that was posted.
     */
    private Runnable releaseTask;   // 销毁任务
    private Runnable loadTimeoutTask;   // 加载超时任务
    /**
     * Posted with post() rather than invoked inline, so the listener runs after the current touch
     * or scroll callback has returned.
     */
    private Runnable scrollToTopTask = new Runnable() {
        @Override
        public void run() {
            if (scrollToTopListener != null) {
                scrollToTopListener.onScrollToTop();
            }
        }
    };

    /**
     * Set by release; public methods check it first and return without effect once it is true.
     */
    private boolean released = false;                   // 标识销毁与否
    /**
     * Becomes true inside fillPager after the adapter and the page-change listener are installed,
     * so calls that need the current page wait for it.
     */
    private boolean initialized = false;                // 标识初始化与否
    /**
     * Last requested tab visibility; fillPager reads it when it decides whether to show the tab
     * strip.
     */
    private boolean tabVisible = true;
    private boolean releaseOnDetach = true;             // 是否在detach时销毁View
    /**
     * Set by loadNews; while it is true, further loadNews calls return without doing anything.
     */
    private boolean loading = false;                    // 标识是否正在加载
    private boolean autoLoad = false;                   // 是否自动请求数据
    private boolean allowTabScroll = true;              // 是否允许tab左右滑动

    /**
     * Passed to each newly built page in instantiateItem; setMode also pushes changes to cached
     * pages.
     */
    private int mode = 1;                               //样式模式
    private int advStrategy = ADV_STRATEGY_UNLIMITED;  // 广告策略

    /**
     * The page that currently holds scrollListener; onPageSelected removes the listener from it
     * before moving it to the new page.
     */
    private NewsPageView selectedPageView; // 当前被选择的item页面

    private ValueAnimator hideAnimator;
    private ValueAnimator showAnimator;

    private ViewPager.OnPageChangeListener pageChangeListener;

    private ScrollListener scrollListener;
    private OnScrollToTopListener scrollToTopListener;
    /**
     * Per-channel swipe-refresh flags keyed by an int channel; while null, every channel reads as
     * enabled.
     */
    private SparseBooleanArray swipeRefreshStates;

    /**
     * Pointer whose vertical movement dispatchTouchEvent measures against touchDownY.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID; //跟踪当前触摸操作的 id
    private float touchDownY;         //touch down y position
    private int touchSlop;            //touch slop
    /**
     * Limits each gesture to at most one scroll-to-top post; cleared on ACTION_DOWN, ACTION_UP and
     * ACTION_CANCEL.
     */
    private boolean scrollTopTriggered = false;       // scroll-top event flag

    private String channel;
    private ChannelInfo uiTheme = null;

    private ExposureTracker statsTracker = new ExposureTracker(); // 曝光统计

    /**
     * Marks int parameters that should carry one of the ADV_STRATEGY constants; CLASS retention
     * keeps it in bytecode only.
     */
    @Retention(RetentionPolicy.CLASS)
    @KeepSource
    @interface AdvStrategy {
    }


    public NewsListView(Context context) {
        this(context, null);
    }

    public NewsListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout into this FrameLayout before initViews, because initViews looks up the
     * inflated children by id.
     */
    public NewsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        log("instant context=%s", context);

        LayoutInflater.from(this.context).inflate(R.layout.qk_news_sdk_fragment_news_view, this);
        initViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        log("onAttachedToWindow");

        // 延时销毁的场景，在从window中detach掉后在延时销毁，这里取消。
        if (releaseTask != null) {
            // Reattached within the delay window, so the pending delayed release is cancelled and
            // the loaded pages stay alive.
            ThreadUtils2.removeCallbacks(releaseTask);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        log("onDetachedFromWindow");

        // Release waits 60000 ms (one minute) after detaching, so a view that is briefly detached
        // and reattached keeps its state.
        if (releaseOnDetach) {
            if (releaseTask == null) {
                releaseTask = new Runnable() {
                    @Override
                    public void run() {
                        release();
                    }
                };
            }

            ThreadUtils2.postDelayed(releaseTask, 60000);
        }
    }

    /**
     * touchSlop becomes the threshold dispatchTouchEvent uses before it treats a downward drag as
     * a pull at the top.
     */
    private void initViews() {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The default background applies only when the layout or attributes supplied none.
        if (getBackground() == null) {
            setBackgroundResource(R.color.qk_news_sdk_common_bg_color);
        }

        contentArea = findViewById(R.id.areaContent);
        loadingArea = findViewById(R.id.areaLoading);
        viewPager = (NoScrollViewPager) findViewById(R.id.viewPager);
        viewPager.setAllowScroll(allowTabScroll);
        tabLayout = (SmartTabLayout) findViewById(R.id.tabLayout);

        // 配置加载完成前先显示加载区域
        contentArea.setVisibility(View.GONE);
        // The content area stays GONE until ConfigChangeTask runs for the first configuration.
        loadingArea.setVisibility(View.VISIBLE);
    }

    /**
     * 加载新闻
     *
     * @param request 请求参数
     */
    @RequiresPermission("android.permission.INTERNET")
    @KeepSource
    public void loadNews(NewsRequest request) {
        log("loadNews");

        // A second call while loading, or any call after release, is ignored.
        if (loading || released) {
            return;
        }

        statsTracker.setChannelId(request.getNewsSourceId());
        // The request's auto-refresh flag replaces any value set earlier through setAutoLoad;
        // pages read autoLoad when they are instantiated.
        this.autoLoad = request.isAutoRefresh();
        this.loading = true;

        Preconditions.requireAllNonNull(request);
        released = false;
        this.request = request;

        // Creates the provider and schedules its background initialization; the pager itself is
        // filled later, when configuration arrives.
        initDataLoader();
    }

    /**
     * 滚动到页面顶部
     */
    @KeepSource
    public void scrollToTop() {
        if (released) {
            return;
        }

        log("scrollToTop");

        if (!initialized || released) {
            return;
        }

        // Acts only on the page at the ViewPager's current position; null when that page has not
        // been instantiated yet.
        NewsPageView pageView = getCurrentPageView();

        if (pageView != null) {
            pageView.scrollToTop();
        }
    }

    /**
     * 滚动到页面顶部并且下拉刷新刷新
     */
    @KeepSource
    public void scrollToTopAndRefresh() {
        if (released) {
            return;
        }

        log("scrollToTopAndRefresh");

        if (!initialized || released) {
            return;
        }

        NewsPageView pageView = getCurrentPageView();

        if (pageView != null) {
            pageView.scrollToTopAndRefresh();
        }
    }

    /**
     * 判断如果当前页面非顶部，则直接滚动到页面顶部;否则直接触发下拉刷新
     */
    @KeepSource
    public void scrollToTopOrRefresh() {
        if (released) {
            return;
        }

        log("scrollToTopOrRefresh");

        if (!initialized || released) {
            return;
        }

        NewsPageView pageView = getCurrentPageView();

        if (pageView != null) {
            // Example: with the list scrolled down, the first call scrolls up and a second call at
            // the top triggers refresh.
            if (pageView.isScrollToTop()) {
                pageView.refresh();
            } else {
                pageView.scrollToTop();
            }
        }
    }

    /**
     * 加载指定pageIndex的数据
     *
     * @param pageIndex
     * @param silent
     * @param callback
     */
    @KeepSource
    public void loadData(final int pageIndex, boolean silent, ResultCallback<List<FeedData>> callback) {
        if (released) {
            return;
        }

        log("loadData");

        // Before configuration has arrived the callback receives error code 0 with "not
        // initiated"; if no current page exists afterwards, the callback is not called.
        if (!initialized) {
            if (callback != null) {
                callback.onError(0, "not initiated");
            }

            return;
        }

        NewsPageView pageView = getCurrentPageView();
        if (pageView != null) {
            pageView.loadPage(pageIndex, silent, callback);
        }
    }

    /**
     * 显示或隐藏tab
     *
     * @param show
     */
    @KeepSource
    public void setTabVisibility(boolean show) {
        if (released) {
            return;
        }

        log("setTabVisibility show=%s", show);

        // Stored before the initialization check so that fillPager honours it when it builds the
        // tab strip later.
        tabVisible = show;

        // With fewer than two channels the tab strip is already hidden by fillPager, so no
        // animation runs.
        if (!initialized || pagerAdapter.getCount() < 2) {
            return;
        }

        // The tab's measured height is the slide distance; for a height of 120 px the top margin
        // animates from 0 to -120 over 450 ms.
        final int len = tabLayout.getMeasuredHeight();

        if (!show) {
            // Each animator is built once; its range is fixed from the height measured at that
            // moment and reused on later calls.
            if (hideAnimator == null) {
                hideAnimator = ValueAnimator.ofInt(0, -len);
                hideAnimator.setDuration(450);
                hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Writing topMargin and requesting layout moves the tab strip, and
                        // whatever is laid out against it, on every frame.
                        int margin = (int) animation.getAnimatedValue();
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tabLayout.getLayoutParams();
                        lp.topMargin = margin;
                        tabLayout.invalidate();
                        tabLayout.requestLayout();
                    }
                });
                hideAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        tabLayout.setVisibility(VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // GONE at the end lets the hidden strip stop taking space once the margin
                        // has reached its end.
                        tabLayout.setVisibility(GONE);
                    }
                });
            } else {
                // Cancelling before start makes a repeated hide restart from a margin of 0 instead
                // of overlapping runs.
                hideAnimator.cancel();
            }

            hideAnimator.start();

            tabVisible = false;
        } else {
            // A running hide animation is cancelled first so both animators do not write topMargin
            // at once.
            if (hideAnimator != null) {
                hideAnimator.cancel();
            }

            if (showAnimator == null) {
                showAnimator = ValueAnimator.ofInt(-len, 0);
                showAnimator.setDuration(450);
                showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int margin = (int) animation.getAnimatedValue();
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tabLayout.getLayoutParams();
                        lp.topMargin = margin;
                        tabLayout.invalidate();
                        tabLayout.requestLayout();
                    }
                });

                showAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        tabLayout.setVisibility(VISIBLE);
                    }
                });
            } else {
                showAnimator.cancel();
            }

            showAnimator.start();
        }
    }

    /**
     * 设置tab是否可以滑动
     *
     * @param flag
     */
    @KeepSource
    public void setAllowTabScroll(boolean flag) {
        if (released) {
            return;
        }

        allowTabScroll = flag;
        // The flag is stored even when no pager exists, and initViews applies the current value to
        // the pager it finds.
        if (viewPager != null) {
            viewPager.setAllowScroll(allowTabScroll);
        }
    }

    /**
     * 清除缓存
     */
    @KeepSource
    public void clearMemCache() {
        if (released) {
            return;
        }

        provider.clearMemoryCache();
    }

    /**
     * 销毁（主动调用、使用者和内部调用）
     */
    @KeepSource
    public void release() {
        // Idempotent: only the first call does the teardown.
        if (released) {
            return;
        }

        released = true;
        log("release");

        // An exception from any step is printed and swallowed, and the steps after it are skipped.
        try {
            ActivityLifeCycleUtils.detachListener(context);

            if (provider != null) {
                provider.destroy();
            }

            if (hideAnimator != null) {
                hideAnimator.cancel();
            }

            if (showAnimator != null) {
                showAnimator.cancel();
            }

            cancelCleanTask();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解除绑定的时候自动释放资源
     *
     * @param releaseOnDetach
     */
    @KeepSource
    public void setReleaseOnDetach(boolean releaseOnDetach) {
        this.releaseOnDetach = releaseOnDetach;
    }

    /**
     * 设置是否自动加载
     *
     * @param autoLoad 是否自动请求数据
     * @return NewsListView
     */
    @KeepSource
    public NewsListView setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
        return this;
    }

    /**
     * 判断当前tabbar是否允许滑动
     *<p>
     *     如果tabbar不可见或者不允许左右滑动，就返回false，直接让父布局处理
     *</p>
     * @return 当前tabbar是否允许滑动
     */
    @KeepSource
    public boolean isTabScroll() {
        return tabLayout.getVisibility() == View.VISIBLE && allowTabScroll;
    }

    /**
     * 设置显示模式
     *
     * @param mode
     */
    @KeepSource
    public void setMode(int mode) {
        if (released) {
            return;
        }

        // The mode reaches every cached page at once; pages built later get it through setup.
        this.mode = mode;
        if (initialized) {
            SparseArray<NewsPageView> pageViews = pagerAdapter.pageViews;
            for (int i = 0; i < pageViews.size(); i++) {
                NewsPageView pageView = pageViews.valueAt(i);
                if (pageView != null) {
                    pageView.setMode(mode);
                }
            }
        }
    }

    /**
     * 设置广告控制策略
     *
     * @param newStrategy
     */
    @KeepSource
    public void setAdvStrategy(@AdvStrategy int newStrategy) {
        log("setAdvStrategy start. newStrategy: %d", newStrategy);

        // Works before initialization: the field is stored, cached pages are updated here, and
        // pages built later read advStrategy in instantiateItem.
        advStrategy = newStrategy;

        if (pagerAdapter != null) {
            try {
                SparseArray<NewsPageView> pageViews = pagerAdapter.pageViews;
                int size = pageViews.size();

                for (int i = 0; i < size; i++) {
                    NewsPageView pageView = pageViews.valueAt(i);
                    if (pageView != null) {
                        pageView.setIgnoreAdv(advStrategy == ADV_STRATEGY_FORBIDDEN);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Selects the first channel whose name equals the argument, skipping null entries; returns
     * false for an empty name, for no match or when setCurrentItem throws.
     */
    private boolean selectChannel(String channel) {
        if (TextUtils.isEmpty(channel)) {
            return false;
        }

        List<ChannelConfig> channels = pagerAdapter != null ? pagerAdapter.channels : null;

        int pos = -1;

        if (CollectionUtils.isNotEmpty(channels)) {
            int size = channels.size();

            for (int i = 0; i < size; i++) {
                ChannelConfig config = channels.get(i);
                if (config == null) {
                    continue;
                }

                if (TextUtils.equals(channel, config.getChannelName())) {
                    pos = i;
                    break;
                }
            }
        }

        if (pos < 0) {
            return false;
        }

        try {
            viewPager.setCurrentItem(pos);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 设置选中的tab
     *
     * @param channel 频道名称
     */
    @KeepSource
    public void setChannel(String channel) {
        // Kept so fillPager can reselect this channel after every adapter rebuild; before an
        // adapter exists the immediate selection just returns false.
        this.channel = channel;
        selectChannel(channel);
    }

    /**
     * 获取默认的当前选中的Channel是否支持下拉刷新
     *
     * @return 下拉刷新状态
     */
    @KeepSource
    public boolean getSwipeRefreshEnable() {
        return getSwipeRefreshEnable(0);
    }

    /**
     * 指定的Channel是否支持下拉刷新
     *
     * <p>
     *     未设置过的Channel默认返回true
     * </p>
     * @param channel Channel
     * @return 下拉刷新状态
     */
    @KeepSource
    public boolean getSwipeRefreshEnable(int channel) {
        // Unset channels default to true; for example, after setSwipeRefreshEnable(3, false),
        // channel 3 reads false while channel 0 still reads true.
        return swipeRefreshStates == null || swipeRefreshStates.get(channel, true);
    }

    /**
     * 设置默认列表页是否支持下拉刷新
     *
     * @param enable 是否支持下拉刷新
     */
    @KeepSource
    public void setSwipeRefreshEnable(boolean enable) {
        setSwipeRefreshEnable(0, enable);
    }

    /**
     * 设置指定的Channel是否支持下拉刷新
     *
     * @param channel Channel
     * @param enable whether enable swipe-refresh or not
     */
    @KeepSource
    public void setSwipeRefreshEnable(int channel, boolean enable) {
        if (swipeRefreshStates == null) {
            swipeRefreshStates = new SparseBooleanArray(2);
        }

        swipeRefreshStates.put(channel, enable);

        // Only the current page gets the updated array now; other pages receive it when
        // onPageSelected runs for them.
        NewsPageView pageView = getCurrentPageView();
        if (pageView != null) {
            pageView.setSwipeRefreshEnable(swipeRefreshStates);
        }
    }

    /**
     * Returns null when there is no adapter, after release, or when the page at the current
     * position has not been cached yet.
     */
    private NewsPageView getCurrentPageView() {
        NewsPageView currentPageView = null;
        if (pagerAdapter != null && !released) {
            int currentItem = viewPager.getCurrentItem();
            currentPageView = pagerAdapter.getPageView(currentItem);
        }

        return currentPageView;
    }

    /**
     * 获取provider
     *
     * @return NewsProvider
     */
    public NewsProvider getNewsProvider() {
        return provider;
    }

    /**
     * Reschedules the delayed clean around the visible page and restores its saved scroll
     * position; used when the host resumes or is entered.
     */
    private void onPageChanged() {
        NewsPageView pageView = getCurrentPageView();

        if (pageView != null) {
            scheduleClean(pageView);                // 安排清理任务
            pageView.restoreScrollPosition();       // 恢复坐标
        }
    }

    /**
     * Reports expiry for the current tab index through the exposure tracker.
     */
    private void recordCurrentPage() {
        if (statsTracker != null) {
            int currentItem = viewPager.getCurrentItem();
            statsTracker.reportExpired(currentItem, tabLayout);
        }
    }

    /**
     * The provider is built on the calling thread; init and the lifecycle listener registration
     * run together in one TaskExecutor task, so the listener is attached only after init returns.
     */
    private void initDataLoader() {
        log("initDataLoader");
        provider = new NewsProvider(request, context, this);
        provider.setHostLifeListener(new HostLifeCallback());

        TaskExecutor.post(new TaskExecutor.Task(false) {
            @Override
            public Object call() throws Exception {
                return initProvider();
            }

            public Void initProvider() throws Exception {
                provider.init();

                provider.setLifeCycleListener(new NewsProvider.LifeCycleListener() {
                    // Time of the last onStop2, 0 until the first stop; onStart2 passes it to the
                    // current page to decide whether content has expired.
                    long stopTime;
                    @Override
                    public void onStart2() {
                        log("onStart");

                        if (released) {
                            return;
                        }

                        log("scrollToTopAndRefresh");

                        if (!initialized || released) {
                            return;
                        }

                        NewsPageView pageView = getCurrentPageView();

                        if (pageView != null) {
                            pageView.refreshIfExpired(stopTime);
                        }
                    }

                    @Override
                    public void onResume2() {
                        // Resuming repeats the page-switch work and records the current page for
                        // exposure stats.
                        onPageChanged();
                        recordCurrentPage();
                    }

                    @Override
                    public void onStop2() {
                        log("onStop");
                        stopTime = System.currentTimeMillis();   // 记录下来吧。
                    }
                });

                return null;
            }
        });

        if (loadTimeoutTask == null) {
            loadTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    // 超时后暂不处理
                }
            };
        }

        // A 35-second timeout is posted on the main handler; ConfigChangeTask removes it when
        // configuration arrives.
        ThreadUtils2.getMainHandler().postDelayed(loadTimeoutTask, 35000);
    }

    // listener of table config changing event
    @Override
    public void onTableConfigChanged(TableConfig config, TableConfig.Difference diff) {
        // May arrive off the UI thread, so the view work is handed to ConfigChangeTask on the UI
        // thread.
        Logger.info("NewsListView. onTableConfigChanged() start!");
        if (released) {
            return;
        }

        ThreadUtils2.runOnUiThread(new ConfigChangeTask(config, diff));
    }

    /**
     * Carries one configuration update to the UI thread; the loading area is replaced by content
     * before the pager is filled.
     */
    private class ConfigChangeTask implements Runnable {
        TableConfig config;
        TableConfig.Difference diff;

        private ConfigChangeTask(TableConfig config, TableConfig.Difference diff) {
            this.config = config;
            this.diff = diff;
        }

        @Override
        public void run() {
            if (loadTimeoutTask != null) {
                ThreadUtils2.getMainHandler().removeCallbacks(loadTimeoutTask);
            }

            log("onConfigInitComplete");

            contentArea.setVisibility(VISIBLE);
            loadingArea.setVisibility(GONE);

            applyTableConfig(config, diff);
        }
    }

    /**
     * A null configuration leaves the current pager and pages untouched.
     */
    @SuppressLint("InflateParams")
    private void applyTableConfig(TableConfig tableConfig, TableConfig.Difference diff) {
        if (tableConfig == null) {
            return;
        }

        fillPager(tableConfig.getShowConfigList(), diff);
    }

    /**
     * 上报进入当前频道
     */
    private boolean reportCurrentChannel() {
        // Returns true whenever a current page exists, even if its config is null and nothing is
        // reported; without a page it reports "unknown" for both the channel name and the source
        // list.
        NewsPageView pageView = getCurrentPageView();
        if (pageView != null) {
            ChannelConfig config = pageView.getConfig();
            if (config != null) {
                String channelName = config.getChannelName();

                // report
                EventTracker.getInstance().reportNewsEnter(request.getNewsSourceId(), channelName, config.getNewsSourceIds());
            }

            return true;
        }

        // default name
        List<String> newsSourceIds = new ArrayList<>();
        newsSourceIds.add("unknown");
        EventTracker.getInstance().reportNewsEnter(request.getNewsSourceId(), "unknown", newsSourceIds);

        return false;
    }

    /**
     * Host enter and leave events are moved to the UI thread; enter reschedules cleaning, records
     * the page and reports channel entry, while leave reports leaving the current channel.
     */
    private class HostLifeCallback implements HostLifeListener {
        @Override
        public void start() {

        }

        @Override
        public void enter() {
            ThreadUtils2.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPageChanged();

                    recordCurrentPage();

                    reportCurrentChannel();
                }
            });
        }

        @Override
        public void leave() {
            ThreadUtils2.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NewsPageView pageView = getCurrentPageView();
                    if (pageView != null) {
                        ChannelConfig config = pageView.getConfig();
                        if (config != null) {
                            String channelName = config.getChannelName();
                            EventTracker.getInstance().reportNewsLeave(request.getNewsSourceId(), channelName, config.getNewsSourceIds());
                        }
                    }
                }
            });
        }

        @Override
        public void stop() {

        }

        @Override
        public void destroy() {

        }
    }

    /**
     * Runs two minutes after the last page switch and cleans every cached page except the one
     * currently shown.
     */
    private class CleanTask implements Runnable {
        @Override
        public void run() {
            log("clean task start.");

            // Clears the shared handle only if it still points to this task, so a newer task
            // scheduled meanwhile keeps its handle.
            synchronized (NewsListView.this) {
                if (cleanTask == this) {
                    cleanTask = null;
                }
            }

            if (pagerAdapter != null && !released) {
                pagerAdapter.cleanExcept(getCurrentPageView());
            }
        }
    }

    /**
     * Removes the pending callback but leaves the field set; the next scheduleClean or the task
     * itself replaces it.
     */
    private synchronized void cancelCleanTask() {
        if (cleanTask != null) {
            ThreadUtils2.removeCallbacks(cleanTask);
        }
    }

    /**
     * Each call cancels the previous task, so only the last switch counts: switches at 0 s and 60
     * s give a single clean at 180 s.
     */
    private synchronized void scheduleClean(NewsPageView ignoredPageView) {
        cancelCleanTask();
        MemoryCleaner.register(ignoredPageView);

        cleanTask = new CleanTask();
        ThreadUtils2.postDelayed(cleanTask, 2 * 60 * 1000);
    }

    /**
     * Only channels with cues enabled are registered, each with its name, cue interval and list
     * index.
     */
    private void recordChannels(List<ChannelConfig> configList) {
        statsTracker.clear();
        int size = configList.size();
        for (int i = 0; i < size; i++) {
            ChannelConfig config = configList.get(i);
            if (config.isCueEnabled()) {
                statsTracker.put(config.getChannelName(), config.getCueIntervalMillis(), i);
            }
        }
    }

    /**
     * An empty or null list leaves the existing adapter and tabs as they are.
     */
    private void fillPager(List<ChannelConfig> configList, TableConfig.Difference diff) {
        if (configList == null || configList.isEmpty()) {
            return;
        }

        log("fillPagerAdapter configList size: " + configList.size());

        recordChannels(configList);
        // The new adapter shares the previous adapter's channel list and page cache, so pages kept
        // by updateChannels survive, while a fresh adapter makes the ViewPager query everything
        // again.
        pagerAdapter = new ChannelPagerAdapter(pagerAdapter);
        pagerAdapter.updateChannels(configList, diff);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
        tabLayout.setDistributeEvenly(false);

        // A single channel hides the tab strip even when tabs are meant to be visible.
        if (tabVisible) {
            if (configList.size() == 1) {
                tabLayout.setVisibility(GONE);
            } else {
                tabLayout.setVisibility(VISIBLE);
            }
        } else {
            tabLayout.setVisibility(GONE);
        }

        tabLayout.setOnTabClickListener(new SmartTabLayout.OnTabClickListener() {
            @Override
            public void onTabClicked(int position) {
                // Tapping the tab that is already selected scrolls its page up, or refreshes it
                // when it is already at the top.
                if (!released && position == viewPager.getCurrentItem()) {
                    scrollToTopOrRefresh();
                }
            }
        });

        // The listener from a previous fill is removed so repeated configuration updates do not
        // stack callbacks.
        if (pageChangeListener != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }

        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (released) {
                    return;
                }

                log("onPageSelected");

                if (!initialized || released) {
                    return;
                }

                NewsPageView pageView = getCurrentPageView();


                // The page being left loses the scroll listener, and its channel's leave time is
                // recorded for exposure timing.
                if (selectedPageView != null) {
                    selectedPageView.setScrollListener(false, scrollListener);
                    statsTracker.setDelay(selectedPageView.getChannelName(), System.currentTimeMillis());
                }

                selectedPageView = pageView;

                if (pageView != null) {
                    pageView.setScrollListener(true, scrollListener);
                    pageView.setSwipeRefreshEnable(swipeRefreshStates);
                    pageView.onPageSelected(false);
                    // The new page gets the listener, current swipe-refresh flags and selection,
                    // and its exposure is reported.
                    statsTracker.reportExposure(pageView.getChannelName(), tabLayout);
                }

                scheduleClean(pageView);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Set before the initial selection, so onPageSelected triggered by selectChannel is not
        // filtered out.
        initialized = true;

        if (configList.size() >= 1) {
            // When no stored channel matches, or it matches the item already shown, the first-page
            // setup is posted, because onPageSelected does not fire for the initial item. By the
            // time it runs, the ViewPager can have instantiated that page.
            int previousItem = viewPager.getCurrentItem();
            if (!selectChannel(channel) || viewPager.getCurrentItem() == previousItem) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        NewsPageView pageView = getCurrentPageView();

                        selectedPageView = pageView;

                        if (pageView != null) {
                            pageView.setScrollListener(true, scrollListener);
                            pageView.setSwipeRefreshEnable(swipeRefreshStates);
                            pageView.onPageSelected(true);
                        }

                        scheduleClean(pageView);
                    }
                });
            }
        }

        // Reports expiry for whichever index is current after the selection step.
        statsTracker.reportExpired(viewPager.getCurrentItem(), tabLayout);
    }

    /**
     * ChannelPagerAdapter
     */
    private class ChannelPagerAdapter extends PagerAdapter {

        /**
         * Both structures are indexed by pager position and, through the copy constructor, shared
         * with the adapter they replace.
         */
        private List<ChannelConfig> channels = new ArrayList<>();
        private SparseArray<NewsPageView> pageViews = new SparseArray<>();

        ChannelPagerAdapter(ChannelPagerAdapter adapter) {
            if (adapter != null) {
                this.channels = adapter.channels;
                this.pageViews = adapter.pageViews;
            }
        }

        /**
         * Remaps kept pages to new positions by channel name; e.g. cached A, B and C at positions
         * 0, 1 and 2, new channels [C, A] and invalid [A] give C at position 0, while A and B are
         * released.
         */
        private void rebuildPages(List<String> invalidChannels) {
            List<NewsPageView> pages2Reserve = new ArrayList<>();

            int size = pageViews.size();
            for (int i = 0; i < size; i++) {
                NewsPageView pageView = pageViews.valueAt(i);
                if (pageView != null) {
                    pages2Reserve.add(pageView);
                }
            }

            pageViews.clear();

            List<NewsPageView> valuePageViews = new ArrayList<>();

            int channelsSize = channels.size();
            for (int i = 0; i < channelsSize; i++) {
                ChannelConfig config = channels.get(i);
                String channelName = config.getChannelName();

                for (NewsPageView pageView : pages2Reserve) {
                    if (TextUtils.equals(pageView.getChannelName(), channelName)) {

                        boolean invalid = false;

                        if (CollectionUtils.isNotEmpty(invalidChannels)) {
                            for (String s : invalidChannels) {
                                if (TextUtils.equals(s, pageView.getChannelName())) {
                                    invalid = true;
                                }
                            }
                        }

                        // 无效的Channel，不放入PageViews
                        if (!invalid) {
                            pageView.setConfig(config);
                            pageViews.put(i, pageView);
                            valuePageViews.add(pageView);
                        }
                    }
                }
            }

            // Pages that were reattached are taken out, so only dropped or invalid pages are
            // released below.
            pages2Reserve.removeAll(valuePageViews);

            for (NewsPageView pageView : pages2Reserve) {
                pageView.release();
            }
        }

        /**
         * The shared channel list is refilled in place, which the previous adapter also sees.
         */
        void updateChannels(List<ChannelConfig> newsCats, TableConfig.Difference diff) {
            channels.clear();
            channels.addAll(newsCats);

            // 这里要区分全刷新还是增量刷新
            if (diff == null || diff.getDiff() == 100) {
                releaseAllPages();
            } else {
                // With no cached pages there is nothing to remap.
                if (pageViews.size() > 0) {
                    rebuildPages(diff.getInvalidChannelList());
                }
            }

            log("updateNewsCats NewsPagerAdapter: " + channels.size());
        }

        NewsPageView getPageView(int position) {
            return pageViews.get(position);
        }

        private void releaseAllPages() {
            for (int i = 0; i < pageViews.size(); ++i) {
                NewsPageView pageView = pageViews.valueAt(i);
                if (pageView != null) {
                    pageView.release();
                }
            }

            pageViews.clear();
        }

        /**
         * Other pages stay cached and only have clean() called; the current page is compared by
         * identity.
         */
        private void cleanExcept(NewsPageView currentPageView) {
            log("cleanWithout() start.");

            for (int i = 0; i < pageViews.size(); i++) {
                NewsPageView pageView = pageViews.valueAt(i);

                if (pageView != null && pageView != currentPageView) {
                    log("clean item: %d", i);
                    pageView.clean();
                }
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = channels.get(position).getDisplayName();

            // A null display name shows as an empty tab title.
            return title == null ? "" : title;
        }

        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity is the correct test.
            return view == object;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {

            log("instantiateItem() start. position: " + position);

            // A cached page at this position is reused with the current config rather than
            // rebuilt.
            NewsPageView pageView = pageViews.get(position);
            ChannelConfig config = channels.get(position);

            if (pageView == null) {
                pageView = new NewsPageView(context);
                // The first setup argument is true only for position 0; mode, auto-load and ad
                // strategy come from this view's current fields.
                pageView.setup(
                        position == 0,
                        config,
                        request,
                        provider,
                        autoLoad,
                        NewsListView.this.mode,
                        advStrategy == ADV_STRATEGY_FORBIDDEN);
                pageViews.put(position, pageView);
            } else {
                pageView.setConfig(config);
            }

            if (uiTheme != null) {
                final NewsPageView finalPageView = pageView;
                // The theme is applied after a 10 ms delay on the page, reading uiTheme when the
                // runnable executes.
                pageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finalPageView.applyChannelInfo(uiTheme);
                    }
                }, 10);
            }

            // -1 for width and height is MATCH_PARENT, so each page fills the pager.
            container.addView(pageView, -1, -1);

            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            log("destroyItem() start. position: " + position);

            // The view is only removed from the container; it stays in pageViews and is reused
            // when the position is instantiated again.
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged, as used by reloadUITheme, destroy and
            // re-instantiate every item, which reapplies the theme.
            return POSITION_NONE;
        }
    }

    @KeepSource
    public interface OnScrollToTopListener {
        void onScrollToTop();
    }

    /**
     * Fires the scroll-to-top listener once when a page's list shows its first item completely,
     * unless the current gesture has already fired it.
     */
    private class ScrollListener extends RecyclerView.OnScrollListener {
        private boolean topReached = false;            //is top-most item position reached
        /**
         * Sized for staggered grids; it is reset to -1 before each query and only the first span's
         * entry is read.
         */
        private int[] firstPositions = new int[10]; //for staggered grid layout

        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            super.onScrolled(rv, dx, dy);

            if (!scrollTopTriggered) {
                Arrays.fill(firstPositions, -1);

                topReached = false;
                RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    topReached = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition() == 0;
                } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                    StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) layoutManager;
                    manager.findFirstCompletelyVisibleItemPositions(firstPositions);
                    // Only the first span is checked, so the top counts as reached when item 0 is
                    // fully visible in that span.
                    topReached = firstPositions[0] == 0;
                }

                if (topReached) {
                    log("onScrolled to top");
                    if (scrollToTopListener != null) {
                        // The flag is set only when a listener exists, so without a listener later
                        // scrolls keep checking.
                        scrollTopTriggered = true;

                        post(scrollToTopTask);
                    }
                }
            }
        }
    }

    /**
     * 设置scroll-top事件的监听器
     *
     * @param listener scroll-top event listener
     * @return NewsListView自身
     */
    @KeepSource
    public NewsListView setOnScrollToTopListener(OnScrollToTopListener listener) {
        scrollToTopListener = listener;
        // The scroll listener exists only once a listener is set; before that, pages are handed a
        // null listener.
        if (listener != null && scrollListener == null) {
            scrollListener = new ScrollListener();
        }

        return this;
    }

    /**
     * 获取scroll-top事件的监听器
     *
     * @return scroll-top event listener
     */
    @KeepSource
    public OnScrollToTopListener getOnScrollToTopListener() {
        return scrollToTopListener;
    }

    @KeepSource
    public boolean isScrollToTop() {
        // is the currently-displayed page at top ?
        NewsPageView pageView = getCurrentPageView();
        // With no current page the view counts as being at the top.
        return pageView == null || pageView.isScrollToTop();
    }

    @KeepSource
    public boolean canScrollUp() {
        NewsPageView pageView = getCurrentPageView();
        return pageView != null && pageView.canScrollUp();
    }

    /**
     * Only observes touches for the scroll-to-top event and always passes the event on to super,
     * so it never consumes input.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = MotionEventCompat.getActionMasked(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                scrollTopTriggered = false;

                // Tracks the first finger; pointerIndex is checked because findPointerIndex
                // returns -1 for an unknown id.
                activePointerId = ev.getPointerId(0);
                int pointerIndex = ev.findPointerIndex(activePointerId);
                if (pointerIndex >= 0) {
                    touchDownY = ev.getY(pointerIndex);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (activePointerId != MotionEvent.INVALID_POINTER_ID) {
                    int pointerIndex = ev.findPointerIndex(activePointerId);
                    if (pointerIndex >= 0) {
                        float y = ev.getY(pointerIndex);
                        float dy = y - touchDownY;
                        // Example: with touchSlop 24 and a down at y=100, a move to y=130 gives
                        // dy=30, a downward drag past the slop, and the listener is posted once if
                        // the page is at its top.
                        if (!scrollTopTriggered && dy > touchSlop) {
                            scrollTopTriggered = true;

                            // scroll up and reached the top-most, trigger event
                            NewsPageView pageView = getCurrentPageView();
                            if (pageView == null || pageView.isScrollToTop()) {
                                if (scrollToTopListener != null) {
                                    post(scrollToTopTask);
                                }
                            }
                        }
                    }
                }

                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                scrollTopTriggered = false;
                break;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    private static void log(String format, Object... args) {
        Logger.debug("NewsListView", format, args);
    }

    // reload the latest ui theme of a channel
    @KeepSource
    public void reloadUITheme(ChannelInfo channelInfo) {
        // The theme is stored even when null, so pages instantiated later apply only a non-null
        // theme.
        uiTheme = channelInfo;
        if (uiTheme != null) {
            ChannelInfo.ThemeColors colors = uiTheme.getThemeColors();
            applyThemeColors(colors);
        }

        if (pagerAdapter != null) {
            // Rebuilds every page through POSITION_NONE, so each page picks up the new theme in
            // instantiateItem.
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private void applyThemeColors(ChannelInfo.ThemeColors colors) {
        if (colors != null && tabLayout != null) {
            int selTabColor = colors.getAccentColor();
            // An accent of -1 leaves the indicator colour unchanged, but the theme colours are
            // still passed to the tab strip.
            if (selTabColor != -1) {
                tabLayout.setSelectedIndicatorColors(selTabColor);
            }
            tabLayout.setThemeColors(colors);
        }
    }
}
