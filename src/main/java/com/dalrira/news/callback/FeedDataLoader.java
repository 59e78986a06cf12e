/*
 * Loads one channel's feed by splitting each FeedRequest into per-source NewsItem requests run
 * through FeedFactory, then merging the answers into one list for the caller. requestFeeds posts
 * work to TaskExecutor, which creates a RequestTask, registers it in pendingTasks and starts it.
 * Each source's callback marks the source as answered and calls combine. combine posts a merge
 * task once every source has answered, or once the channel's request limit timer fires. The merge
 * task concatenates the pageSize 1 items, splices pageSize 2 items in at their offsets and reports
 * to the caller; finish then returns unused items to the factory. Config changes reconfigure the
 * factory and fail tasks whose sources are gone.
 */
package com.dalrira.news.callback;

import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.common2.HostLifeListener;
import com.dalrira.news.config.ChannelConfig;
import com.dalrira.news.config.ConfigList;
import com.dalrira.news.feed.FeedFactory;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.model.FeedRequest;
import com.dalrira.news.model.NewsItem;
import com.dalrira.news.utils.CollectionUtils;
import com.dalrira.news.utils.EventTracker;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

public class FeedDataLoader implements HostLifeListener {
    /**
     * Runs every per-source request, is reconfigured by onConfigChanged, and takes back feeds that
     * a finished or dead task did not use.
     */
    private FeedFactory feedManager;
    private NewsRequest request;
    /**
     * Tasks that have started and not yet finished, guarded by the list's own monitor. Tasks are
     * added in requestFeeds and removed only in RequestTask.finish.
     */
    private final List<RequestTask> pendingTasks = new ArrayList<>();
    private Logger logger = Logger.obtain("FeedDataLoader");

    /**
     * The factory is created here; in the shown code it receives configs only through
     * onConfigChanged.
     */
    public FeedDataLoader(NewsRequest request) {
        this.request = request;
        this.feedManager = new FeedFactory();
    }

    /**
     * After a config change, fails with code 3 every pending task whose channel names a source the
     * factory no longer has. The overdue tasks are cleared after pendingTasks is released, because
     * clearOverdue locks the task and then removes it from pendingTasks.
     */
    private void checkOverdueTasks() {
        List<RequestTask> overdue = new ArrayList<>();
        synchronized (pendingTasks) {
            List<RequestTask> tasks = new ArrayList<>();
            tasks.addAll(pendingTasks);
            for (RequestTask requestTask : tasks) {
                // Gathers every source the channel names: each news config, plus the ad and op
                // configs when present. One source missing from the factory is enough to mark the
                // task overdue, hence the break.
                List<String> sources = new ArrayList<>();
                List<ChannelConfig.NewsConfig> newsConfigs = requestTask.channel.getNewsConfigs();
                if (newsConfigs != null) {
                    for (ChannelConfig.NewsConfig nc : newsConfigs) {
                        sources.add(nc.getSource());
                    }
                }
                ChannelConfig.AdConfig ac = requestTask.channel.getAdConfig();
                if (ac != null) {
                    sources.add(ac.getSource());
                }
                ChannelConfig.OpConfig op = requestTask.channel.getOpConfig();
                if (op != null) {
                    sources.add(op.getSource());
                }
                for (String source : sources) {
                    if (!feedManager.hasSource(source)) {
                        overdue.add(requestTask);
                        break;
                    }
                }
            }
        }
        for (RequestTask requestTask : overdue) {
            requestTask.clearOverdue();
        }
    }

    /**
     * The factory is configured first, so the hasSource checks in checkOverdueTasks see the new
     * config.
     */
    public void onConfigChanged(final ConfigList configs) {
        feedManager.configure(configs);
        checkOverdueTasks();
    }

    /**
     * Returns at once; the task is built and started on the executor thread. The callback is later
     * called by the merge task, or by clearOverdue with code 3. channel must not be null, since
     * its name is logged here.
     */
    public void requestFeeds(final FeedRequest event, final ChannelConfig channel, final LoadCallback<FeedRequest> callback) {
        logger.infoWithTag("FeedDataLoader: requestFeeds start. channel: %s, event: %s", channel.getChannelName(), event);

        TaskExecutor.post(new TaskExecutor.NoCallbackTask() {
            @Override public Object call() throws Exception {
                RequestTask task = new RequestTask(event, channel, callback);
                synchronized (pendingTasks) {
                    pendingTasks.add(task);
                }
                task.startRequest();
                return null;
            }
        });
    }

    /**
     * Runs on the calling thread, unlike start and stop, which post the factory call to
     * TaskExecutor.
     */
    @Override public void destroy() {
        feedManager.destroy();
    }

    @Override public void enter() {
        log("enter");
    }

    @Override public void leave() {
        log("leave");
    }

    /**
     * Logs "dismiss" and stops the factory on the executor; start mirrors this with "show".
     */
    @Override public void stop() {
        log("dismiss");
        TaskExecutor.post(new TaskExecutor.NoCallbackTask() {
            @Override public Object call() throws Exception {
                feedManager.stop();
                return null;
            }
        });
    }

    @Override public void start() {
        log("show");
        TaskExecutor.post(new TaskExecutor.NoCallbackTask() {
            @Override public Object call() throws Exception {
                feedManager.start();
                return null;
            }
        });
    }

    private static void log(String fmt, Object... args) {
        Logger.debug("FeedDataLoader", fmt, args);
    }

    /**
     * State for one requestFeeds call. Its own monitor guards dead, sources and feedsByChannel
     * during combine, finish and the merge task; finish takes pendingTasks inside it, so
     * pendingTasks is always taken second.
     */
    private class RequestTask {
        /**
         * Set once by finish and never cleared; after that, combine hands incoming items back to
         * the factory, and finish and clearOverdue do nothing.
         */
        private boolean dead = false;
        private FeedRequest event;
        private ChannelConfig channel;
        private LoadCallback<FeedRequest> callback;
        /**
         * Per-source requests built in startRequest: ad and op items first, then news items. Each
         * is built with its list position as the first constructor argument.
         */
        private List<NewsItem> sources;
        /**
         * Items received so far, keyed by the getRequestId of the source that produced them.
         */
        private SparseArray<List<FeedData>> feedsByChannel;
        /**
         * Marks each source, whether ad or news, as answered by success or failure; combine waits
         * until every source is marked.
         */
        private SparseBooleanArray adResponded;
        /**
         * Posted once with the channel's request limit; when it fires, combine merges whatever has
         * arrived.
         */
        private TaskExecutor.Task timeoutTask;
        /**
         * Built once and reposted; the cancel before each post keeps at most one run queued when
         * combine is called again.
         */
        private TaskExecutor.Task combineTask;

        private RequestTask(FeedRequest event, ChannelConfig channel, LoadCallback<FeedRequest> callback) {
            this.event = event;
            this.channel = channel;
            this.callback = callback;
        }

        /**
         * The field is nulled, so a second call does nothing.
         */
        private void cancelTimeout() {
            if (timeoutTask != null) {
                TaskExecutor.cancelFromHandler(timeoutTask);
                timeoutTask = null;
            }
        }

        /**
         * finish runs first, so the task is dead and deregistered before the caller hears code 3;
         * a later merge run then returns early.
         */
        private synchronized void clearOverdue() {
            if (dead) {
                return;
            }
            finish();
            callback.onFailure(3, "clear overdue request.");
        }

        /**
         * Java monitors are reentrant, so the call from synchronized clearOverdue is fine. Lists
         * still in feedsByChannel were never used by the merge task, so they are reattached to
         * their source item and handed back to the factory.
         */
        private synchronized void finish() {
            if (dead) {
                return;
            }
            dead = true;
            synchronized (pendingTasks) {
                pendingTasks.remove(this);
            }
            cancelTimeout();

            // Both are created only in startRequest when action flag 1 is set, so for other
            // requests there is nothing to return.
            if (sources != null && feedsByChannel != null) {
                for (NewsItem item : sources) {
                    int requestId = item.getRequestId();
                    List<FeedData> list = feedsByChannel.get(requestId);
                    if (list != null) {
                        item.setFeedList(list);
                        feedManager.returnFeeds(item);
                        logger.debugWithTag("dead. return feeds. source: %s, count: %d", item.getSource(), list.size());
                    }
                }
            }

            logger.debugWithTag("dead finish");
        }

        /**
         * Returns false only for a dead task; then the incoming item's feeds go straight back to
         * the factory. Otherwise it returns true, whether it waits for more sources or posts the
         * merge task.
         */
        private synchronized boolean combine(boolean success, @Nullable NewsItem event) {
            logger.debugWithTag("requestCombine dead: %b, notOvertime: %b, channel: %s, event: %s", dead, success, channel.getChannelName(), event);

            boolean result = false;
            if (dead) {
                if (event != null) {
                    feedManager.returnFeeds(event);
                }
            } else {
                if (!success) {
                    // A timeout does not wait for the remaining sources. Marking the request
                    // pinned lets the merge task report code 50 (30 + 20) if nothing arrived,
                    // while any partial result is still delivered.
                    this.event.setPinned(true);
                } else {
                    if (event != null) {
                        List<FeedData> feeds = event.getFeedList();
                        logger.debugWithTag("requestCombine channel: %s, source: %s, size: %d", channel.getChannelName(), event.getSource(), feeds == null ? "null" : feeds.size());

                        // The feeds now belong to feedsByChannel; clearing the item's list keeps
                        // them from being held twice, and finish reattaches any unused ones before
                        // returning them.
                        event.setFeedList((List<FeedData>) null);
                        List<FeedData> channelFeeds = feedsByChannel.get(event.getRequestId());
                        if (CollectionUtils.isNotEmpty(feeds)) {
                            if (channelFeeds == null) {
                                channelFeeds = new ArrayList<>();
                                feedsByChannel.put(event.getRequestId(), channelFeeds);
                            }

                            channelFeeds.addAll(feeds);
                        }
                    } else {
                        logger.infoWithTag("requestCombine. event is null.");
                    }

                    // A source that failed is also marked answered, so one failure never blocks
                    // the merge.
                    for (NewsItem source : sources) {
                        if (!adResponded.get(source.getRequestId())) {
                            // still waiting for other sources
                            return true;
                        }
                    }
                }

                if (combineTask == null) {
                    combineTask = new TaskExecutor.Task(true, false) {
                        @Override public Object call() throws Exception {
                            if (callback != null) {
                                List<FeedData> feeds = new ArrayList<>();
                                // clearOverdue may have finished the task between the post and
                                // this run, so dead is checked again under the same monitor.
                                synchronized (RequestTask.this) {
                                    if (dead) {
                                        return null;
                                    }
                                    // News lists are concatenated in source order and removed from
                                    // the map, so finish will not return items that were
                                    // delivered.
                                    for (NewsItem item1 : sources) {
                                        if (item1.getPageSize() == 1) {
                                            int id = item1.getRequestId();
                                            List<FeedData> data = feedsByChannel.get(id);
                                            if (data != null && data.size() > 0) {
                                                feeds.addAll(data);
                                                feedsByChannel.remove(id);
                                            }
                                        }
                                    }

                                    if (feeds.size() > 0) {
                                        List<NewsItem> ads = null;
                                        // Sorts the pageSize 2 sources by ascending offset with an
                                        // insertion sort. Since pos moves past equal offsets, ties
                                        // keep list order, so the ad source stays ahead of the op
                                        // source.
                                        for (NewsItem item1 : sources) {
                                            if (item1.getPageSize() == 2) {
                                                if (ads == null) {
                                                    ads = new ArrayList<>();
                                                }

                                                int pos = 0;
                                                int size = ads.size();
                                                while (pos < size && item1.getOffset() >= ads.get(pos).getOffset()) {
                                                    pos++;
                                                }

                                                ads.add(pos, item1);
                                            }
                                        }

                                        if (CollectionUtils.isNotEmpty(ads)) {
                                            for (NewsItem ad : ads) {
                                                int id = ad.getRequestId();
                                                List<FeedData> data = feedsByChannel.get(id);
                                                if (CollectionUtils.isNotEmpty(data)) {
                                                    List<FeedData> ads1 = new ArrayList<>();
                                                    int count = data.size();
                                                    // At most getWidth() non-null items are taken from
                                                    // each source; any extra items stay in data.
                                                    int limit = ad.getWidth();
                                                    for (int i = 0; i < count && i < limit; i++) {
                                                        FeedData item1 = data.get(i);
                                                        if (item1 != null) {
                                                            ads1.add(item1);
                                                        }
                                                    }
                                                    data.removeAll(ads1);

                                                    // Offsets count from 1 and apply to the list built
                                                    // so far, ads included. Example: news n1..n5, ad A
                                                    // at offset 2, then ad B at offset 4: A goes to
                                                    // index 1, giving n1 A n2 n3 n4 n5, and B goes to
                                                    // index 3, giving n1 A n2 B n3 n4 n5. Offset 0 puts
                                                    // items at the front; an offset past the end appends
                                                    // them.
                                                    int offset = ad.getOffset() - 1;
                                                    if (offset < 0) {
                                                        feeds.addAll(0, ads1);
                                                    } else if (offset >= feeds.size()) {
                                                        feeds.addAll(ads1);
                                                    } else {
                                                        feeds.addAll(offset, ads1);
                                                    }

                                                    // Each placed item is reported with code 0, each
                                                    // leftover with code 4, and a source that returned
                                                    // nothing with code 1.
                                                    for (FeedData item1 : ads1) {
                                                        if (item1 != null) {
                                                            EventTracker.getInstance().reportAdFill(request.getNewsSourceId(), ad.getSource(), item1.getSource2(), 0);
                                                        }
                                                    }

                                                    // Leftovers stay in the map, so finish hands them
                                                    // back to the factory.
                                                    if (CollectionUtils.isEmpty(data)) {
                                                        feedsByChannel.remove(id);
                                                    } else {
                                                        for (FeedData item1 : data) {
                                                            if (item1 != null) {
                                                                EventTracker.getInstance().reportAdFill(request.getNewsSourceId(), ad.getSource(), item1.getSource2(), 4);
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    EventTracker.getInstance().reportAdFill(request.getNewsSourceId(), ad.getSource(), null, 1);
                                                }
                                            }
                                        }
                                    } else {
                                        // Without news items no ads are shown; each received ad
                                        // item is reported with code 2, and each ad source with
                                        // none with code 3.
                                        for (NewsItem item1 : sources) {
                                            int id = item1.getRequestId();
                                            if (item1.getPageSize() == 2) {
                                                List<FeedData> data = feedsByChannel.get(id);
                                                if (CollectionUtils.isNotEmpty(data)) {
                                                    for (FeedData item2 : data) {
                                                        if (item2 != null) {
                                                            EventTracker.getInstance().reportAdFill(request.getNewsSourceId(), item2.getSource(), item2.getSource2(), 2);
                                                        }
                                                    }
                                                } else {
                                                    EventTracker.getInstance().reportAdFill(request.getNewsSourceId(), item1.getSource(), null, 3);
                                                }
                                            }
                                        }
                                    }
                                }

                                logger.debugWithTag("combine finished. channel: %s, feeds size: %d", channel.getChannelName(), feeds.size());
                                // The merged list, even if empty, is stored on the original
                                // request before the caller is told.
                                RequestTask.this.event.setFeedList(feeds);

                                RequestTask.this.event.addResultFlag(1);
                                boolean empty = CollectionUtils.isEmpty(feeds);
                                // Empty after a timeout gives code 50. Empty after a news source
                                // failed (requestFeedList calls event.finish()) gives the first
                                // failed source's code and message, or 20 "unknown" if none is
                                // found.
                                if (empty && RequestTask.this.event.isPinned()) {
                                    callback.onFailure(30 + 20, "request over time.");
                                } else if (empty && RequestTask.this.event.isFinished()) {
                                    boolean error = false;
                                    synchronized (RequestTask.this) {
                                        for (NewsItem item1 : sources) {
                                            if (item1 != null && item1.isRead()) {
                                                callback.onFailure(item1.getPriority(), item1.getTag());
                                                error = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (!error) {
                                        logger.debugWithTag("combine finished. getError msg failed.");
                                        callback.onFailure(20, "unknown");
                                    }
                                } else {
                                    // Non-empty results, including partial ones after a timeout,
                                    // and empty results with neither flag set are delivered as a
                                    // response.
                                    callback.onResponse(RequestTask.this.event);
                                }
                            }
                            return null;
                        }

                        // finish deregisters the task and returns unused feeds; responses that
                        // arrive later hit the dead branch of combine.
                        @Override public void onSuccess(Object o) {
                            finish();
                        }
                    };
                }

                cancelTimeout();
                TaskExecutor.cancelFromHandler(combineTask);
                TaskExecutor.post(combineTask);
                result = true;
            }

            return result;
        }

        /**
         * Ad failures only mark the source answered and never set read, so they cannot become the
         * reported error.
         */
        private void requestAd(final NewsItem item) {
            feedManager.requestFeeds(item, new LoadCallback<NewsItem>() {
                @Override public void onResponse(NewsItem response) {
                    logger.debugWithTag("request Ad onResponse.");
                    adResponded.put(response.getRequestId(), true);

                    // combine returns false only for a dead task, so the timeout is reported only
                    // for an ad response that came too late.
                    if (!combine(true, response)) {
                        EventTracker.getInstance().reportAdRequestTimeout(request.getNewsSourceId(), response.getSource(), CollectionUtils.size(response.getFeedList()));
                    }
                }

                @Override public void onFailure(int code, String msg) {
                    logger.debugWithTag("request Ad onFailure. code: %d, msg: %s", code, msg);
                    adResponded.put(item.getRequestId(), true);
                    combine(true, null);
                }
            });
        }

        private void requestFeedList(final NewsItem item) {
            feedManager.requestFeeds(item, new LoadCallback<NewsItem>() {
                @Override public void onResponse(NewsItem response) {
                    logger.debugWithTag("request feeds onResponse.");
                    adResponded.put(response.getRequestId(), true);
                    combine(true, response);
                }

                // The code is stored in priority and the message in tag, and the item is marked
                // read, so the merge task can report this failure when the result is empty.
                @Override public void onFailure(int code, String msg) {
                    logger.debugWithTag("request feeds onFailure. code: %d, msg: %s", code, msg);
                    event.finish();
                    item.setRead(true);
                    item.setPriority(code);
                    item.setTag(msg);
                    adResponded.put(item.getRequestId(), true);
                    combine(true, null);
                }
            });
        }

        /**
         * pageSize 2 marks the ad and op items built in startRequest; any other value takes the
         * news path.
         */
        private void requestSource(final NewsItem item) {
            logger.debugWithTag("request start. source: %s, type: %d, mids: %s, request count: %d, prepare count: %d",
                    item.getSource(), item.getPageSize(), item.getPages(), item.getWidth(), item.getHeight());

            if (item.getPageSize() == 2) {
                requestAd(item);
            } else {
                requestFeedList(item);
            }
        }

        /**
         * Runs only when action flag 1 is set; otherwise nothing is requested, no timeout is
         * posted and the task stays in pendingTasks.
         */
        private void startRequest() {
            if (event.hasActionFlag(1)) {
                Logger.debug("requestTask start. ignoreAdv: %b", event.isCleared());
                feedsByChannel = new SparseArray<>();
                adResponded = new SparseBooleanArray();

                sources = new ArrayList<>();

                ChannelConfig.AdConfig ac = channel.getAdConfig();
                // Ad and op sources are skipped when the request is cleared; their offset comes
                // from the config's pos.
                if (ac != null && !event.isCleared()) {
                    sources.add(new NewsItem(sources.size(), 2, ac.getSource(), ac.getType(), ac.getMid(),
                            1, event.getOperation() == 2 ? 1 : 0,
                            event.getOperation(), event.isLoadCache(), event.isRefreshed()).setOffset(ac.getPos()));
                }

                ChannelConfig.OpConfig op = channel.getOpConfig();
                if (op != null && !event.isCleared()) {
                    sources.add(new NewsItem(sources.size(), 2, op.getSource(), op.getType(), op.getMid(),
                            1, event.getOperation() == 2 ? 1 : 0,
                            event.getOperation(), event.isLoadCache(), event.isRefreshed()).setOffset(op.getPos()));
                }

                List<ChannelConfig.NewsConfig> newsConfigs = channel.getNewsConfigs();
                if (newsConfigs != null) {
                    for (ChannelConfig.NewsConfig n : newsConfigs) {
                        // One request per news config, built in config order, which fixes the
                        // order in which news lists are concatenated.
                        sources.add(new NewsItem(sources.size(), 1, n.getSource(), n.getType(), n.getCount(),
                                n.getCache(), event.getOperation(), event.isLoadCache(), event.isRefreshed()));
                    }
                }

                for (NewsItem item : sources) {
                    requestSource(item);
                }

                // All sources are requested before the timer is posted, so the limit counts from
                // after the last request was issued.
                if (timeoutTask == null) {
                    timeoutTask = new TaskExecutor.NoCallbackTask() {
                        @Override public Object call() throws Exception {
                            combine(false, null);
                            return null;
                        }
                    };
                }

                // The delay is the channel's request limit as passed to postDelayed; when it runs
                // out, combine(false) forces a merge.
                long limit = channel.getRequestLimit();
                TaskExecutor.postDelayed(timeoutTask, limit);
                logger.debugWithTag("requestTask finish. limit: " + limit);
            }
        }
    }
}
