/*
 * A FrameLayout page that shows one channel's feed list in a RecyclerView inside a pull-to-refresh
 * layout, with a load-more footer, a loading overlay and an error view inflated on demand. setup
 * must run first: it stores the config, request and provider, builds the views and adapter, and
 * can start a refresh at once. Every load goes through doLoad, which asks the NewsProvider for
 * feeds and posts the result to the main thread as a LoadSuccessTask or LoadFailureTask; these
 * merge or report items, reset the header or footer through onLoadingFinish and answer any queued
 * callbacks. As a MemoryCleaner.Cleanable, clean saves the scroll position and hides the adapter,
 * and restoreScrollPosition brings both back.
 */
package com.dalrira.news.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.R;
import com.dalrira.news.annotation.KeepSource;
import com.dalrira.news.callback.LoadCallback;
import com.dalrira.news.common.ResultCallback;
import com.dalrira.news.config.ChannelConfig;
import com.dalrira.news.config.style.ChannelInfo;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.model.FeedRequest;
import com.dalrira.news.provider.NewsProvider;
import com.dalrira.news.utils.CollectionUtils;
import com.dalrira.news.utils.EventTracker;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.NetworkUtils;
import com.dalrira.news.utils.ResourceUtils;
import com.dalrira.news.utils.ThreadUtils2;
import com.dalrira.news.utils.TimeUtils;
import com.dalrira.news.utils.helper.DrawableHelper;
import com.dalrira.news.view.helper.RefreshFooter;
import com.dalrira.news.view.helper.RefreshHeader;
import com.dalrira.news.view.holder.FeedsAdapter;
import com.dalrira.news.view.widget.DividerDecoration;
import com.dalrira.news.view.widget.HeaderFooterAdapter;
import com.dalrira.news.view.widget.NewsErrorView;
import com.dalrira.news.view.widget.NewsRecyclerView;
import com.dalrira.news.view.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NewsPageView extends FrameLayout implements MemoryCleaner.Cleanable {
    /**
     * Set once by release, after which the methods that check it return without effect.
     */
    private boolean released = false;
    private ChannelConfig config;

    private NewsRecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;
    private ViewStub errorViewStub;
    private NewsErrorView errorView;
    private View loadingView;
    private FeedsAdapter adapter;
    private RefreshFooter placeholderHelper;
    private RefreshHeader refreshHeaderHelper;
    private LinearLayoutManager layoutManager;
    private NewsRequest request;
    private NewsProvider newsProvider;
    private Context context;

    /**
     * Drawn by the refresh header in onResult and by the footer after a load-more.
     */
    private int errorCode;   // news count of the last load, or a negative code on failure

    /**
     * True from the moment doLoad starts a request until onLoadingFinish; while it is set,
     * loadIfIdle and doLoad start no new request.
     */
    private boolean mLoading = false;
    /**
     * Consumed by the first doLoad that reaches the provider, which marks its FeedRequest as the
     * first request.
     */
    private boolean firstLoad = true;
    private boolean ignoreAdv = false;
    /**
     * Type of the request in flight (1 refresh, 2 load more), read by updateRefreshState when the
     * mode changes.
     */
    private int loadType;
    private int pageCount = 0;

    private List<FeedData> feedList = new ArrayList<>();
    /**
     * Callbacks from loadPage wait here until a failure task, or a success task whose response has
     * result flag 1, answers each one and empties the list. The list is created in initData, so it
     * exists only after setup.
     */
    private List<ResultCallback<List<FeedData>>> pendingCallbacks;

    private boolean selected = false;
    private long lastSelectTime;
    private boolean autoRefresh;
    /**
     * Makes refreshIfExpired force a single load the first time it runs when autoRefresh is off.
     */
    private boolean tryRefreshed = false;

    public final String tagPrefix = "NewsPageView:";

    private int mode = 1;
    /**
     * Key 0 enables the swipe layout and key 1 enables load-more on scroll; a missing key counts
     * as enabled.
     */
    private SparseBooleanArray swipeEnabledArray;

    // 缓存当前页面布局的相关信息
    private int savedPosition = 0;
    /**
     * Written by clean and applied by restoreScrollPosition; both stay 0 until clean runs.
     */
    private int savedOffset = 0;

    /**
     * On each refresh that brings items it is removed and inserted again before the new batch is
     * prepended, so it sits between the newest items and the older ones.
     */
    private FeedData toolRefreshData; // 工具数据，用来记录上次刷新到的位置
    /**
     * Lets applyChannelStyle apply a style only once.
     */
    private volatile boolean firstBind = true;

    public NewsPageView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.qk_news_sdk_fragment_page_view, this);
        this.context = context;
    }

    @Override
    public String toString() {
        return "NewsPageView{" + config + "}";
    }

    /**
     * Order matters: initViews creates the adapter that initData binds to feedList, and a load
     * needs both. With autoRefresh, a refresh starts at once with clearCache true.
     */
    public void setup(boolean selected, ChannelConfig config, NewsRequest request, NewsProvider newsProvider,
                        boolean autoRefresh, int mode, boolean ignoreAdv) {
        this.selected = selected;
        this.config = config;
        this.request = request;
        this.newsProvider = newsProvider;
        this.autoRefresh = autoRefresh;
        this.mode = mode;
        this.ignoreAdv = ignoreAdv;
        initViews();
        initData();
        if (this.autoRefresh) {
            loadIfIdle(1, true);
        }
    }

    public void setConfig(ChannelConfig config){
        this.config = config;
    }

    public String getChannelName() {
        return config != null ? config.getChannelName() : null;
    }


    ChannelConfig getConfig() {
        return config;
    }

    /**
     * make this channel refresh if its time is up
     *
     * @param timeStamp milliseconds based on 1970
     */
    public void refreshIfExpired(long timeStamp) {
        if (!released) {
            log("tryRefreshIfTimeIsUp");
            //force load the news once if struck the strategy
            if (!this.tryRefreshed && !autoRefresh) {
                loadIfIdle(1, true);
                this.tryRefreshed = true;
            } else {
                // The configured interval times 1000 is compared with
                // TimeUtils.elapsedSince(timeStamp). A timeStamp of 0, as lastSelectTime is before
                // the first selection, never triggers. Because of Math.abs, a timeStamp in the
                // future also counts once it is far enough away.
                int intervalSeconds = this.config.getRefreshInterval() * 1000;
                if (timeStamp > 0 &&
                        Math.abs(TimeUtils.elapsedSince(timeStamp)) >= intervalSeconds) {
                    Logger.warn(getLogTag(), "auto refresh now");
                    scrollToTopAndRefresh(true, true);
                }
            }
        }
    }

    /**
     * refresh if expired
     */
    public void onPageSelected(boolean isTabAnalytics) {
        log("onPageSelected");
        // When the call is not for tab analytics, selected is cleared, so the tab-enter report
        // below passes false from now on.
        if (!isTabAnalytics) {
            this.selected = false;
        }

        //restore the former scroll position
        restoreScrollPosition();

        // Measures from the previous selection, before lastSelectTime is overwritten on the next
        // line.
        refreshIfExpired(this.lastSelectTime);

        this.lastSelectTime = System.currentTimeMillis();
        if (config == null) {
            // request is used here without a null check, so setup must have run.
            EventTracker.getInstance().reportTabEnter(request.getNewsSourceId(), null, "", selected && isTabAnalytics);
        } else {
            EventTracker.getInstance().reportTabEnter(request.getNewsSourceId(), config.getNewsSourceIds(), config.getChannelName(), selected && isTabAnalytics);
        }
    }

    /**
     * The first visible child's adapter position and top offset are saved only when the adapter
     * has no footer. When setHidden reports a change, the adapter is set again and all child views
     * are removed, so the recycler holds no laid-out item views while hidden.
     */
    @Override public void clean() {
        if (!released && adapter != null) {
            if(!adapter.hasFooter()){
                View firstChild = layoutManager.getChildAt(0);
                if(firstChild != null){
                    savedOffset = firstChild.getTop();
                    savedPosition = layoutManager.getPosition(firstChild);
                }else{
                    savedPosition = 0;
                    savedOffset = 0;
                }
            }
            if (adapter.setHidden(true)) {
                recyclerView.setAdapter(adapter);
                recyclerView.removeAllViews();
            }
        }
    }

    public void restoreScrollPosition() {
        // Needs setup, since adapter is used without a check. Without an earlier clean, the saved
        // values are 0 and 0, so the list starts at the top.
        if (adapter.setHidden(false)) {
            layoutManager.scrollToPositionWithOffset(savedPosition, savedOffset);
        }
    }

    @KeepSource
    public void release() {
        if (!released) {
            released = true;
            log("release");
            // Only the footer and header animations are stopped; views, data and queued callbacks
            // are kept.
            placeholderHelper.stopLoading();
            refreshHeaderHelper.stopRefreshing();
        }
    }

    /**
     * scroll to top smoothly and refresh the page
     */
    @KeepSource
    public void scrollToTopAndRefresh() {
        scrollToTopAndRefresh(true);
    }

    @KeepSource
    public void scrollToTopAndRefresh(boolean smooth) {
        scrollToTopAndRefresh(smooth, false);
    }

    @KeepSource
    public void scrollToTopAndRefresh(boolean smooth, boolean ignoreInterval) {
        if (!released) {
            scrollToTop(smooth);
            loadIfIdle(1, ignoreInterval);
        }
    }

    @KeepSource
    public void scrollToTop() {
        scrollToTop(true);
    }

    @KeepSource
    public void scrollToTop(boolean smooth) {
        if (!released) {
            // 平滑地回到顶部 如果当前位置离顶部太远，需要先直接回到一屏附近，然后再平滑到顶部
            if (smooth) {
                // 要回到顶部的那一屏可见条目的范围是[0, index]
                int targetIndex = 10;
                // 这里检查一下config是否准备好了，不然这里可能空指针
                if (config != null) {
                    targetIndex = config.getPageSize();
                }
                // 直接检测一屏是否能显示完这些条目，不能就直接回到这边
                if (adapter.getItemCount() >= targetIndex && layoutManager.findFirstVisibleItemPosition() > targetIndex) {
                    recyclerView.scrollToPosition(targetIndex);
                }
                // Example: page size 10 and first visible item 40: the list jumps to item 10
                // first, then animates only that short distance to 0.
                recyclerView.smoothScrollToPosition(0);
            } else {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    @KeepSource
    public void refresh() {
        if (!released) {
            // Goes through load, so it does nothing while another load is running.
            load(1);
        }
    }

    @KeepSource
    public boolean isScrollToTop() {
        return !released && layoutManager.findFirstCompletelyVisibleItemPosition() == 0;
    }

    /**
     * Whether can scroll upwards from starting condition. <br>
     */
    public boolean canScrollUp() {
        return !released && recyclerView != null && recyclerView.canScrollVertically(-1);
    }

    public void setSwipeRefreshEnable(SparseBooleanArray swipeRefreshEnableArray) {
        this.swipeEnabledArray = swipeRefreshEnableArray;
        if (!released && this.swipeEnabledArray != null && swipeLayout != null) {
            // Only key 0 is read here, defaulting to enabled; key 1 is read by the scroll
            // listener.
            swipeLayout.setEnabled(this.swipeEnabledArray.get(0, true));
        }
    }

    public void setMode(int mode) {
        if (!released && mode != this.mode) {
            this.mode = mode;
            // If the mode changes during a refresh, the header display switches right away instead
            // of after the load.
            if (mLoading) {
                // 如果是正在刷新数据，那么要立即修改刷新进度条和加载更多两种模式的显示
                updateRefreshState(mode);
            }
        }
    }

    public void setIgnoreAdv(boolean ignoreAdv) {
        this.ignoreAdv = ignoreAdv;
    }

    private void initData() {
        // pendingCallbacks is created only here, so loadPage must not be called before setup.
        pendingCallbacks = new ArrayList<>();
        //set the list data to the recycler view in the beginning
        adapter.setItems(feedList);
    }

    @SuppressLint("InflateParams")
    private void initViews() {
        recyclerView = (NewsRecyclerView) findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(new DividerDecoration(
                DrawableHelper.getDrawable(context, R.drawable.qk_news_sdk_shape_item_divider)));
        // Created with null items; initData hands it feedList.
        adapter = new FeedsAdapter(null, context);
        placeholderHelper = new RefreshFooter(getContext());
        adapter.setFooterCreator(new HeaderFooterAdapter.ViewCreator() {
            @Override
            public View createView(ViewGroup parent) {
                return placeholderHelper.createView(parent);
            }
        });
        adapter.hideLoadMore();
        // The adapter's refresh request also goes through load, so it is ignored while another
        // load runs.
        adapter.setListener(new FeedsAdapter.OnRefreshListener() {
            @Override
            public void onRefresh() {
                recyclerView.scrollToPosition(0);
                swipeLayout.setRefreshing(true);
                load(1);
            }
        });
        recyclerView.setAdapter(adapter);


        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            boolean isSlidingToLast = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                log("RecyclerView  onScrollStateChanged newState=%d isSlidingToLast=%s", newState, isSlidingToLast);

                // Load-more on scroll is allowed when there is no array or when key 1 is missing
                // or true.
                if(swipeEnabledArray == null || swipeEnabledArray.get(1, true)){
                    // 从上次上拉到现在停止上拉之间是否有过上拉动作
                    if (isSlidingToLast && (newState == NewsRecyclerView.SCROLL_STATE_IDLE || newState == NewsRecyclerView.SCROLL_STATE_DRAGGING)) {
                        // 当前最后可见元素的position
                        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                        int totalItemCount = adapter.getDataCount();
                        log("RecyclerView  lastVisibleItem=%d totalItemCount=%d", lastVisibleItem, totalItemCount);
                        // Fires when the last visible item is within three of the data count.
                        // Example: data count 20 and last visible index 17 give 18 >= 18, so
                        // load(2) runs.
                        if (lastVisibleItem + 1 >= totalItemCount - 2) {
                            load(2);
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Remembers whether the latest scroll moved downward; onScrollStateChanged checks
                // it when the scroll state changes.
                isSlidingToLast = dy > 0;
            }
        });
        // A second load-more path, from the recycler's pull-up gesture; load's mLoading check
        // stops it overlapping a running load.
        recyclerView.setOnBottomPullUpListener(new NewsRecyclerView.OnBottomPullUpListener() {
            @Override
            public void onPullUp() {
                load(2);
            }
        });

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        // Has an effect only when setSwipeRefreshEnable ran before setup; otherwise the array is
        // still null here.
        if (swipeEnabledArray != null) {
            if (!swipeEnabledArray.get(0, true)) {
                swipeLayout.setEnabled(false);
            }
        }
        refreshHeaderHelper = new RefreshHeader(getContext());
        swipeLayout.setHeaderView(refreshHeaderHelper.getView());
        swipeLayout.setHeaderBackgroundColor(ResourceUtils.getColor(context, R.color.qk_news_sdk_swipe_refresh_layout_color));
        swipeLayout.setOnPullDownRefreshListener(new SwipeRefreshLayout.OnPullDownRefreshListener() {
            boolean logOn = false;

            @Override
            public void onRefresh() {
                if (logOn) Logger.debug("RefreshListener", "onRefresh");
                load(1);
            }

            @Override
            public void onProgress(int progress) {
                if (logOn) Logger.debug("RefreshListener", "onProgress %d", progress);
                refreshHeaderHelper.rotateIcon(progress);
            }

            @Override
            public void onResult() {
                if (logOn) Logger.debug("RefreshListener", "onResult");
                // errorCode holds the outcome of the last finished load: the new item count, or -1
                // or -2.
                refreshHeaderHelper.showResult(errorCode);
            }

            @Override
            public void onFinish() {
                if (logOn) Logger.debug("RefreshListener", "onFinish");
                refreshHeaderHelper.showPullState();
            }
        });
        // The stub is inflated only when showErrorView first needs it.
        errorViewStub = (ViewStub) findViewById(R.id.newsErrorViewStub);
        loadingView = findViewById(R.id.areaLoading);
    }

    private boolean hasProvider() {
        return !released && newsProvider != null;
    }

    private void load(int type) {
        loadIfIdle(type, false);
    }

    /**
     * store is always true on this path, so the header or footer animation is shown; load always
     * passes clearCache false.
     */
    private void loadIfIdle(int type, boolean clearCache) {
        if (!released) {
            if (mLoading) {
                log("mLoading so return");
            } else {
                doLoad(type, clearCache, true, null);
            }
        }
    }

    /**
     * Skips loadIfIdle's mLoading check; doLoad still queues the callback, so a call made during a
     * running load is answered by that load's result.
     */
    public void loadPage(int type, boolean cacheAllowed, ResultCallback<List<FeedData>> callback){
        doLoad(type, false, cacheAllowed, callback);
    }

    /**
     * 加载数据
     *
     * @param type      加载方式（1 刷新，2 加载更多）
     * @param needClear 是否需要先清空缓存再刷新
     * @param store 是否保存
     * @param callback 加载结果回调
     */
    private void doLoad(final int type, boolean needClear, final boolean store, final ResultCallback<List<FeedData>> callback) {
        if (!released) {
            log("loadData");

            // Without a provider, the loading state is reset at once and the callback is never
            // queued.
            if(!hasProvider()){
                onLoadingFinish(type, store);
                return;
            }

            // Queued before the mLoading check, so a callback added during a running load is
            // answered by that load.
            if (callback != null) {
                pendingCallbacks.add(callback);
            }
            if (mLoading) {
                log("mLoading so return");
            } else {
                mLoading = true;
                this.loadType = type;

                // 这里执行一下开始刷新的动画
                onStartLoading(type, store);

                FeedRequest feedRequest = new FeedRequest(type);
                feedRequest.setRefreshed(needClear)
                        .setCleared(ignoreAdv);
                // Cleared right after marking, so only the first request that reaches the provider
                // carries the flag.
                if (firstLoad) {
                    feedRequest.setFirstRequest(true);
                    firstLoad = false;
                }
                newsProvider.requestFeeds(feedRequest, config, new LoadCallback<FeedRequest>() {
                    @Override
                    public void onResponse(FeedRequest response) {
                        log("loadData onResponse");
                        if (response != null) {
                            // Both results are posted to the main thread, where the tasks touch
                            // views, feedList and pendingCallbacks.
                            ThreadUtils2.runOnMainThread(new LoadSuccessTask(store, response));
                        }
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        log("loadData onFailure");
                        ThreadUtils2.runOnMainThread(new LoadFailureTask(type, store, code, error));
                    }
                });
                // Counts started requests; retry resets it to 0.
                pageCount++;
            }
        }
    }

    /**
     * Maps the provider's code for errorCode: -2 is kept and any other value becomes -1, while
     * callbacks get the raw code. append carries doLoad's store flag.
     */
    private class LoadFailureTask implements Runnable {
        private int retType;
        private boolean append;
        private int errCode;
        private String errMsg;

        private LoadFailureTask(int retType, boolean append, int errCode, String errMsg) {
            this.retType = retType;
            this.append = append;
            this.errCode = errCode;
            this.errMsg = errMsg;
        }

        @Override
        public void run() {
            // Example: 500, 0 or -5 all give -1; only -2 gives -2.
            if (errCode > 0) {
                errorCode = -1;
            } else if(errCode == 0){
                errorCode = -1;
            } else if(errCode == -2){
                errorCode = -2;
            } else {
                errorCode = -1;
            }

            // onLoadingFinish runs first, so mLoading is cleared. The error view appears only when
            // no items are stored, so a failed load-more keeps the list.
            onLoadingFinish(retType, append);
            showErrorIfEmpty(errCode, errMsg);
            // Each queued callback gets the raw code and message and is removed through the
            // iterator, leaving the queue empty.
            Iterator<ResultCallback<List<FeedData>>> it = pendingCallbacks.iterator();
            while (it.hasNext()) {
                ResultCallback<List<FeedData>> cb = it.next();
                cb.onError(errCode, errMsg);
                it.remove();
            }
        }
    }

    /**
     * append carries doLoad's store flag through to onLoadingFinish.
     */
    private class LoadSuccessTask implements Runnable {
        private boolean append;
        private @NonNull FeedRequest response;

        private LoadSuccessTask(boolean append, @NonNull FeedRequest response) {
            this.append = append;
            this.response = response;
        }

        @Override
        public void run() {
            // This local list shadows the field; NewsPageView.this.feedList is the stored list.
            final List<FeedData> feedList = response.getFeedList();
            // clear old items when forced, or when a refreshed request brought new items
            if (response.hasResultFlag(2)
                    || (response.isRefreshed() && CollectionUtils.isNotEmpty(feedList))) {
                Logger.warn("FeedDataLoader", "will force clear old !!!");
                NewsPageView.this.feedList.clear();
                NewsPageView.this.adapter.notifyDataSetChanged();
            }
            // Only with result flag 1 are items merged, the loading state reset and callbacks
            // answered; without it, this task ends after the optional clear and does not call
            // onLoadingFinish.
            if (response.hasResultFlag(1)) {
                final List<FeedData> newItems = response.getFeedList();
                final int oldSize = NewsPageView.this.feedList.size();
                log("refresh start. oldSize: " + oldSize + ", feedList size: " + (newItems == null ? "NULL" : newItems.size()));
                // Operation 1 prepends the batch (refresh) and operation 2 appends it (load more).
                if (response.getOperation() == 1) {
                    // The marker is moved only for a non-empty batch, and it is not inserted again
                    // when no old items remain.
                    if(feedList != null && !feedList.isEmpty()){
                        if (NewsPageView.this.toolRefreshData == null) {
                            NewsPageView.this.toolRefreshData = FeedData.createToolRefreshData();
                        } else {
                            NewsPageView.this.feedList.remove(NewsPageView.this.toolRefreshData);
                        }
                        if(CollectionUtils.isNotEmpty(NewsPageView.this.feedList)) {
                            NewsPageView.this.feedList.add(0, NewsPageView.this.toolRefreshData);
                        }
                    }

                    // The batch lands before the marker. Example: old [A, B] and new [X, Y] give
                    // [X, Y, marker, A, B].
                    if (feedList != null && NewsPageView.this.feedList.addAll(0, feedList)) {
                        insertFeeds(feedList);
                    }
                    final int newSize = NewsPageView.this.feedList.size();
                    //trim the list from the tail when beyond 1.5 times the store size
                    if (newSize > NewsPageView.this.config.getStoreSize() * 1.5) {
                        CollectionUtils.removeTail(NewsPageView.this.feedList, newSize - NewsPageView.this.config.getStoreSize());
                    }
                    log("feed store list size=%d", (CollectionUtils.size(NewsPageView.this.feedList)));
                    NewsPageView.this.adapter.notifyDataSetChanged();
                } else if (response.getOperation() == 2) {
                    if (feedList != null && NewsPageView.this.feedList.addAll(feedList)) {
                        insertFeeds(feedList);
                    }

                    final int newSize = NewsPageView.this.feedList.size();
                    //trim the list from the head when beyond 1.5 times the store size
                    if (newSize > NewsPageView.this.config.getStoreSize() * 1.5) {
                        // Same 1.5 threshold, but the oldest items at the head are trimmed because
                        // new ones were appended. The insertion is notified at the pre-trim
                        // oldSize before the removal is notified.
                        final int removeCount = newSize - NewsPageView.this.config.getStoreSize();
                        CollectionUtils.removeHead(NewsPageView.this.feedList, removeCount);
                        NewsPageView.this.adapter.notifyItemRangeInserted(oldSize, feedList == null ? 0 : feedList.size());
                        NewsPageView.this.adapter.notifyItemRangeRemoved(0, removeCount);
                    } else {
                        NewsPageView.this.adapter.notifyItemRangeInserted(oldSize, feedList == null ? 0 : feedList.size());
                    }
                } else {
                    Logger.warn("NewsPageView. wrong operation");
                }
                // The size of the batch just received, not the stored total, is what the header
                // and footer then show.
                errorCode = NewsProvider.getNewsSize(newItems);
                // The response's operation, not the requested type, decides whether the header or
                // the footer is reset.
                NewsPageView.this.onLoadingFinish(response.getOperation(), append);
                NewsPageView.this.hideLoading(newItems);
                //show error view if the lis is empty
                if (CollectionUtils.isEmpty(NewsPageView.this.feedList)) {
                    NewsPageView.this.showErrorView();
                } else if (NewsPageView.this.errorView != null) {
                    NewsPageView.this.errorView.hideError();
                }

                Iterator<ResultCallback<List<FeedData>>> it = pendingCallbacks.iterator();
                while (it.hasNext()) {
                    ResultCallback<List<FeedData>> cb = it.next();
                    cb.onSuccess(newItems);
                    it.remove();
                }
            }
        }

        /**
         * insert is called with the context once for each item of a non-empty batch.
         */
        private void insertFeeds(List<FeedData> feedList) {
            if (feedList != null && !feedList.isEmpty()) {
                for (FeedData feedData : feedList) {
                    feedData.insert(context);
                }
            }
        }
    }

    private void hideLoading(List<FeedData> newItems) {
        if (!released) {
            loadingView.setVisibility(GONE);
        }
    }

    private void showErrorIfEmpty(int code, String message) {
        if (CollectionUtils.isEmpty(feedList)) {
            showErrorView();
        }
    }

    /**
     * 当开始与服务器连接前调用（用于修改UI）
     *
     * @param type   类型
     * @param append 是否显示加载状态
     */
    public void onStartLoading(int type, boolean append) {
        log("onStartLoading ");
        if (type == 2 && append) {
            setSwipeEnabled(false);
            adapter.showLoadMore();
            placeholderHelper.startLoading();
        }
        if (type == 1 && append) {
            swipeLayout.setRefreshing(true);

            refreshHeaderHelper.showRefreshingState();
            refreshHeaderHelper.startRefreshing();
        }
    }

    /**
     * 加载结束后调用
     *
     * @param type   类型
     * @param append 加载时传入的标志（此处未使用）
     */
    public void onLoadingFinish(int type, boolean append) {
        log("onLoadingFinish ");
        // Whatever the type or flag, the loading overlay is hidden and mLoading cleared, so the
        // next load can start.
        loadingView.setVisibility(GONE);
        if (type == 2) {
            setSwipeEnabled(true);
            placeholderHelper.stopLoading();
            // Only the footer shows errorCode here; the refresh header shows it through the
            // pull-down listener's onResult.
            placeholderHelper.showResult(errorCode);
        }
        if (type == 1) {
            refreshHeaderHelper.stopRefreshing();
            swipeLayout.setRefreshing(false);
        }
        mLoading = false;
    }

    /**
     * show the net error view
     */
    private void showErrorView() {
        // Inflated on first use, and the retry listener is set only then.
        if (errorView == null) {
            errorView = (NewsErrorView) errorViewStub.inflate();
            errorView.setOnRetryListener(new NewsErrorView.OnRetryListener() {
                @Override
                public void onRetry() {
                    log("on retry Click");
                    retry();
                }
            });
        }
        // Network availability decides between the bad-network and bad-request displays.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            errorView.showBadNet();
        } else {
            errorView.showBadRequest();
        }
    }

    /**
     * Update refresh state with current mode.
     */
    private void updateRefreshState(int mode) {
        // Applies only during a refresh (loadType 1): mode 2 stops the header and disables
        // pull-to-refresh, and mode 1 shows the header spinner again.
        if (!released && loadType == 1) {
            if (mode == 2) {
                refreshHeaderHelper.stopRefreshing();
                swipeLayout.setPullToRefreshEnabled(false);
            }
            if (mode == 1) {
                swipeLayout.setRefreshing(true);
                refreshHeaderHelper.showRefreshingState();
                refreshHeaderHelper.startRefreshing();
            }
        }
    }

    public void retry() {
        log("onRetry");
        // Hides the error, shows the loading overlay and refreshes through load, which does
        // nothing if a load is already running.
        pageCount = 0;
        if (errorView != null) {
            errorView.hideError();
        }
        loadingView.setVisibility(VISIBLE);
        load(1);
    }

    private String getLogTag() {
        return tagPrefix + (config == null ? "NAN" : config.getChannelName());
    }

    private void log(String text, Object... args) {
        Logger.debug(getLogTag(), text, args);
    }

    void setScrollListener(boolean add, RecyclerView.OnScrollListener listener) {
        // Ignored before setup, when there is no recycler yet, or for a null listener.
        if (recyclerView == null || listener == null) {
            return;
        }
        if (add) {
            recyclerView.addOnScrollListener(listener);
        } else {
            recyclerView.removeOnScrollListener(listener);
        }
    }

    private void setSwipeEnabled(boolean enable) {
        // When key 0 is false, the layout stays disabled and load-more does not re-enable it.
        if (swipeEnabledArray == null || swipeEnabledArray.get(0, true)) {
            swipeLayout.setEnabled(enable);
        }
    }

    /**
     * 应用频道的动态样式
     *
     * @param channel 频道信息对象
     */
    public void applyChannelInfo(ChannelInfo channel) {
        if (channel != null) {
            // 设置动态广告配置
            this.adapter.setAdConfig(channel);
            // The adapter is used without a check, so this needs setup; the ad config is updated
            // on every call.
            applyChannelStyle(channel.getChannelStyle());
        }
    }

    private void applyChannelStyle(ChannelInfo.ChannelStyle style) {
        // Only the first non-null style is applied; later calls with a style leave the header,
        // footer and indicator as they are.
        if (firstBind && style != null) {
            firstBind = false;
            refreshHeaderHelper.applyStyle(style);
            placeholderHelper.applyStyle(style);

            // 设置刷新的颜色
            swipeLayout.setIndicatorColor(style.getIndicatorColor());
        }
    }
}
