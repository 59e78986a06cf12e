/*
 * Loads feed items for paged requests by draining per-type queues of FeedData and refilling them
 * through subclass network calls. request2 registers a RequestRecord under the lock, numbers its
 * page per type and hands it to dispatchRequest. dispatchRequest runs on TaskExecutor, takes
 * queued items up to the request's width, and then either delivers the result or calls
 * loadResource. loadResource asks the subclass through sendRequest; the response passes through
 * handleResult into the queue and the cache strategy and then back to dispatchRequest, so a record
 * cycles between dispatching and loading until performCallback answers it. The lock guards the
 * request table, and onDestroy clears the table and the queues, so later responses for the same
 * ids find nothing.
 */
package com.dalrira.news.feed;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dalrira.news.common2.ValueProvider;
import com.dalrira.news.config.FactoryConfig;
import com.dalrira.news.feed.strategy.DefaultFeedStrategy;
import com.dalrira.news.feed.strategy.FeedCallback;
import com.dalrira.news.feed.strategy.FeedStrategy;
import com.dalrira.news.feed.strategy.FeedStrategy2;
import com.dalrira.news.feed.strategy.NoOpStrategy;
import com.dalrira.news.feed.strategy.ResultCallback;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.model.NewsItem;
import com.dalrira.news.utils.CollectionUtils;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.TaskExecutor;
import com.dalrira.news.utils.net.HttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractFeedLoader<RawType, Model> {
    /**
     * Pending FeedData per request type, with an empty type mapped to getDefaultKey(). getQueue
     * creates queues on first use, and dispatching, loading and returnFeeds all share them.
     */
    private final ConcurrentHashMap<String, Queue<FeedData>> feedQueues = new ConcurrentHashMap<>();
    /**
     * Number of requests made so far per type. The count becomes the record's page, so the first
     * request for a type is page 1, which enables the cache fallback and marks freshly loaded
     * feeds as not from cache.
     */
    private final ConcurrentHashMap<String, Integer> requestCounts = new ConcurrentHashMap<>();
    /**
     * Live records by id, touched only under lock. A record stays here until performCallback
     * finishes it or onDestroy clears the table, and a lookup that misses ends the dispatch, load
     * or failure path.
     */
    private SparseArray<RequestRecord> requests = new SparseArray<>();
    protected Context context;
    protected FactoryConfig config;
    protected String type;
    protected String channel;
    /**
     * Set from config.isNovice() in initialize and attach; nothing in this class reads it.
     */
    protected boolean cacheEnabled = false;
    private ValueProvider<HttpClient> store;
    /**
     * Lifecycle value: 0 before onStart, then 1, 2 and 3 as set by onStart, onStop and onDestroy.
     * returnFeeds stops once it reads 3.
     */
    protected final LoadState state = new LoadState();
    private final Object lock = new Object();
    /**
     * handleResult saves accepted feeds here, and performCallback loads from here when a first
     * page fails. onStop and onDestroy both clear it.
     */
    protected FeedStrategy cache = new NoOpStrategy();
    protected FeedStrategy2 strategy = new DefaultFeedStrategy();

    protected static boolean isAvailable() {
        return true;
    }

    /**
     * Sets type, config, context and cacheEnabled from config and, unlike attach, also reads
     * channel from getNewsMid. It does not call onConfigure.
     */
    @CallSuper
    public void initialize(String type, FactoryConfig config) {
        this.type = type;
        this.config = config;
        this.channel = this.config.getNewsMid();
        this.context = this.config.getContext();
        this.cacheEnabled = config.isNovice();
    }

    /**
     * Sets the same fields as initialize except channel, then calls the onConfigure hook so
     * subclasses can read their own settings.
     */
    public void attach(String type, FactoryConfig config) {
        this.type = type;
        this.config = config;
        this.context = this.config.getContext();
        this.cacheEnabled = config.isNovice();
        this.onConfigure(type, config);
    }

    @CallSuper
    protected void onConfigure(String type, FactoryConfig config) {
    }

    @CallSuper
    public void onStart() {
        Logger.debug("ResourceFactory", "onStart in %s", new Object[]{this});
        this.state.setState(1);
    }

    @CallSuper
    public void onStop() {
        Logger.debug("ResourceFactory", "onStop in %s", new Object[]{this});
        this.cache.clear();
        this.state.setState(2);
    }

    @CallSuper
    public void onDestroy() {
        Logger.debug("ResourceFactory", "onDestroy in %s", new Object[]{this});
        synchronized(this.lock) {
            this.cache.clear();
            this.state.setState(3);
            this.requests.clear();
            this.feedQueues.clear();
        }
    }

    /**
     * Reads an extra from config through an unchecked cast to the caller's type, and any exception
     * during the lookup yields defVal. Because of erasure, a value of the wrong type is not caught
     * here and can fail later at the caller's assignment.
     */
    protected <T> T getConfigValue(String key, T defVal) {
        try {
            return (T) this.config.getExtra2(key, defVal);
        } catch (Exception e) {
            e.printStackTrace();
            return defVal;
        }
    }

    /**
     * Registers a new record, starts dispatching it and returns its id. Example: the third call
     * with type "news" gets page 3, and a call with an empty type is counted under the default
     * key.
     */
    public int request2(NewsItem request, ResultCallback<List<FeedData>> callback) {
        RequestRecord record = RequestRecord.create();
        record.callback = callback;
        record.request = request;
        // Registration and page counting happen together under the lock, so two concurrent calls
        // for one type never get the same page.
        synchronized(this.lock) {
            this.requests.put(record.id, record);
            String key = request.getType();
            if (TextUtils.isEmpty(key)) {
                key = this.getDefaultKey();
            }

            Integer page = this.requestCounts.get(key);
            if (page == null) {
                page = Integer.valueOf(0);
            }

            ++page;
            record.page = page.intValue();
            this.requestCounts.put(key, page);
        }

        // Dispatch runs after the lock is released, and the record is already in the table, so
        // dispatchRequest can find it.
        this.dispatchRequest(record.id);
        return record.id;
    }

    /**
     * Runs one pass of the request cycle on TaskExecutor. It runs again after every load response,
     * load failure or skipped load, until performCallback has fired.
     */
    private void dispatchRequest(final int requestId) {
        final RequestRecord record;
        synchronized(this.lock) {
            record = this.requests.get(requestId);
            if (record == null) {
                return;
            }
        }

        Logger.debug("ResourceFactory", "performRequest id=%d", new Object[]{Integer.valueOf(requestId)});
        TaskExecutor.submit(new TaskExecutor.Task(false) {
            public Void call() throws Exception {
                NewsItem newsItem = record.request;
                List<FeedData> items = record.items;
                Queue<FeedData> queue = AbstractFeedLoader.this.getQueue(newsItem.getType());
                boolean cacheAvailable = false;
                // Fill the request from the queued feeds until the requested size is reached
                if (!record.finished) {
                    // Items rejected by isAccepted are still removed from the queue and dropped.
                    // Once the record is finished nothing more is taken, so queued items stay for
                    // later requests.
                    while (!queue.isEmpty()) {
                        FeedData data = queue.poll();
                        if (AbstractFeedLoader.this.isAccepted(data)) {
                            items.add(data);
                        }

                        // Reaching the width here counts as a success even without a network
                        // response, which lets performCallback report the items.
                        if (items.size() >= newsItem.getWidth()) {
                            ++record.successCount;
                            break;
                        }
                    }
                }

                // busy means more loading is wanted: either the record still lacks width items or
                // the queue holds fewer than height items as reserve. Example: with width 10 and
                // height 5, taking 10 items and leaving 3 queued still triggers a load to refill
                // the reserve.
                boolean busy = items.size() < newsItem.getWidth();
                if (queue.size() < newsItem.getHeight()) {
                    busy = true;
                }

                // Flag 1 marks that the very first pass found queued items.
                if (record.attempts == 0 && CollectionUtils.isNotEmpty(items)) {
                    record.addFlag(1);
                }

                // prepareRequest runs here only when the first pass needs no load; otherwise
                // loadResource calls it before sending.
                if (!busy && record.attempts == 0) {
                    AbstractFeedLoader.this.prepareRequest(record);
                }

                // From the third pass on, the record is answered with what it has and no further
                // load is started.
                if (record.attempts >= 2) {
                    busy = false;
                    cacheAvailable = true;
                }

                if (items.size() >= newsItem.getWidth()) {
                    cacheAvailable = true;
                }

                // A failure from the load, from response handling or from isFinished ends the
                // cycle in the same way.
                if (record.failCount >= 1) {
                    busy = false;
                    cacheAvailable = true;
                }

                // busy and cacheAvailable can both hold, for example when the width is reached but
                // the reserve is short. The queue is then refilled and the callback fires with
                // finish false, so the record stays registered and the later response re-enters
                // dispatch without a second callback.
                if (busy) {
                    AbstractFeedLoader.this.loadResource(requestId);
                }

                if (cacheAvailable) {
                    String source2 = null;

                    try {
                        if (CollectionUtils.isNotEmpty(items)) {
                            FeedData first = items.get(0);
                            if (null != first) {
                                source2 = first.getSource2();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        source2 = null;
                    }

                    // The key is the first item's getSource2(), or null when there are no items or
                    // reading it throws.
                    record.setKey(source2);
                    AbstractFeedLoader.this.performCallback(record, !busy);
                }

                // attempts rises after every pass, including passes that started a load or called
                // back.
                ++record.attempts;
                return null;
            }
        });
    }

    /**
     * Returns the queue for type and never null. putIfAbsent makes concurrent first calls agree on
     * one queue, and the losing caller's new queue is discarded.
     */
    private Queue<FeedData> getQueue(String type) {
        if (TextUtils.isEmpty(type)) {
            type = this.getDefaultKey();
        }

        Queue<FeedData> queue = this.feedQueues.get(type);
        if (null == queue) {
            synchronized(this.lock) {
                LinkedBlockingQueue<FeedData> theQueue = new LinkedBlockingQueue<>();
                queue = this.feedQueues.putIfAbsent(type, theQueue);
                if (null == queue) {
                    queue = theQueue;
                }
            }
        }

        return queue;
    }

    /**
     * Creates the queue if it is missing, then empties it.
     */
    protected void clearQueue(String type) {
        Queue<FeedData> queue = this.getQueue(type);
        if (null != queue) {
            queue.clear();
        }

    }

    /**
     * Key used for requests, queues and the cache whenever a type is empty; subclasses may
     * override it.
     */
    protected String getDefaultKey() {
        return "default";
    }

    /**
     * Asks the subclass for enough items to fill the request and keep a reserve. Example: width
     * 10, height 5 and 3 queued give a limit of 15 and pending 12. With 15 or more queued, nothing
     * is sent and nothing further is started from here.
     */
    private void loadResource(final int requestId) {
        Logger.debug("ResourceFactory", "performRequest id=%s", new Object[]{Integer.valueOf(requestId)});
        final RequestRecord request;
        synchronized(this.lock) {
            request = this.requests.get(requestId);
            if (request == null) {
                return;
            }
        }

        String key = request.request.getType();
        Queue<FeedData> queue = this.getQueue(key);
        int limit = request.request.getHeight() + request.request.getWidth();
        int pending = limit - queue.size();
        int operation = request.request.getIndex();
        request.pending = pending;
        if (pending > 0) {
            // When isFinished reports that the subclass has nothing more, the load counts as a
            // failure and dispatch runs again, which then calls back.
            if (this.isSatisfied(request)) {
                ++request.failCount;
                this.dispatchRequest(requestId);
            } else {
                RequestParam<RawType, Model> param = new RequestParam<>();
                // param.type keeps the raw request type, which may be empty; the response path
                // maps an empty type to the default key when queueing.
                param.type = key;
                param.size = pending;
                // Any index other than 2 is sent as operation 1.
                param.operation = operation == 2?2:1;
                param.reset = request.request.isSticky();
                param.mids = new ArrayList<>();
                if (request.request.getPages() != null) {
                    param.mids.addAll(request.request.getPages());
                }

                final String paramType = param.type;
                // The callback refers to the request id rather than the record, so a response
                // arriving after the record is removed or destroyed is caught by the table lookup.
                param.callback = new FeedCallback<RawType, Model>() {
                    @Override
                    public void onResponse(int code, boolean from, RawType data, List<Model> items) {
                        AbstractFeedLoader.this.onLoadResponse(requestId, code, from, data, items, paramType);
                    }

                    @Override
                    public void onFailure(int code, Throwable throwable) {
                        AbstractFeedLoader.this.onLoadFailure(requestId, code, throwable);
                    }
                };

                try {
                    this.prepareRequest(request);
                    Logger.debug("ResourceFactory", "onLoadResource by:%s param=%s", new Object[]{this, param});
                    this.sendRequest(param);
                } catch (Exception e) {
                    e.printStackTrace();
                    ++request.failCount;
                    request.err = e;
                    request.msg = "Error when perform load resource";
                    this.dispatchRequest(requestId);
                }

            }
        }
    }

    private boolean isSatisfied(RequestRecord request) {
        return this.isFinished(request);
    }

    /**
     * Converts a response into FeedData, keeps the items that are both accepted and displayable,
     * appends them to the type's queue and saves the same list to the cache strategy. A
     * single-object response (list false) is built once from rawType, with a null item at position
     * 0. Nothing is queued or cached when no item survives.
     */
    private void handleResult(String type, boolean list, RawType rawType, List<Model> items, boolean fromCache) {
        List<FeedData> feeds = null;
        if (list) {
            if (null != items && !items.isEmpty()) {
                feeds = new ArrayList<>();

                for(int i = 0; i < items.size(); ++i) {
                    FeedData data = this.buildFeedData(true, rawType, i, items.get(i));
                    if (this.isAccepted(data) && this.isVisible(data)) {
                        feeds.add(data);
                    }
                }
            }
        } else {
            FeedData data = this.buildFeedData(false, rawType, 0, null);
            if (this.isAccepted(data) && this.isVisible(data)) {
                feeds = new ArrayList<>();
                feeds.add(data);
            }
        }

        if (null != feeds && !feeds.isEmpty()) {
            Queue<FeedData> queue = this.getQueue(type);

            for (FeedData item : feeds) {
                queue.offer(item);
            }

            this.cache.save(TextUtils.isEmpty(type)?this.getDefaultKey():type, feeds, fromCache);
        }
    }

    /**
     * Handles a successful load for requestId. count is the reported size and also becomes
     * record.code.
     */
    private void onLoadResponse(final int requestId, final int count, final boolean list, final RawType rawType, final List<Model> items, final String type) {
        final RequestRecord record;
        synchronized(this.lock) {
            record = this.requests.get(requestId);
            if (record == null) {
                // The request is gone; still keep the loaded feeds for later requests
                TaskExecutor.submit(new TaskExecutor.Task(false) {
                    public Void call() throws Exception {
                        AbstractFeedLoader.this.handleResult(type, list, rawType, items, true);
                        return null;
                    }
                });
                return;
            }
        }

        Logger.debug("ResourceFactory", "onLoadResponse by:%s size=%d", new Object[]{this, Integer.valueOf(count)});
        // A positive count is a success, so performCallback will report items even if fewer than
        // width were gathered.
        if (count > 0) {
            ++record.successCount;
        }

        record.code = count;
        TaskExecutor.submit(new TaskExecutor.Task(false) {
            public Void call() throws Exception {
                try {
                    if (count > 0) {
                        record.addFlag(2);
                    }

                    // Feeds loaded for page 1 are saved as not from cache; feeds for later pages
                    // are saved as from cache.
                    AbstractFeedLoader.this.handleResult(record.request.getType(), list, rawType, items, 1 != record.page);
                } catch (Exception e) {
                    e.printStackTrace();
                    ++record.failCount;
                    record.err = e;
                    record.code = 20;
                    record.msg = "Error when perform on load response";
                } finally {
                    AbstractFeedLoader.this.dispatchRequest(requestId);
                }

                return null;
            }
        });
    }

    /**
     * Returns null when shouldCreate declines or either hook throws; isAccepted later drops the
     * null.
     */
    private FeedData buildFeedData(boolean list, RawType rawType, int position, Model item) {
        FeedData feedData = null;

        try {
            if (this.shouldCreate(list, rawType, item)) {
                feedData = this.createFeedData(list, rawType, position, item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return feedData;
    }

    /**
     * The default ignores position and delegates to convertItem; subclasses may override it to use
     * the position.
     */
    protected FeedData createFeedData(boolean list, RawType rawType, int position, Model item) {
        return this.convertItem(list, rawType, item);
    }

    /**
     * Null data and exceptions from accept both count as rejected.
     */
    private boolean isAccepted(FeedData data) {
        boolean accepted = false;

        try {
            if (null != data) {
                accepted = this.accept(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return accepted;
    }

    /**
     * Exceptions from isDisplayable count as not visible. Callers reach this only after
     * isAccepted, so data is not null here.
     */
    private boolean isVisible(FeedData data) {
        boolean visible = false;

        try {
            visible = this.isDisplayable(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return visible;
    }

    /**
     * Records the failure and reruns dispatch, which answers the record because failCount is now
     * at least 1.
     */
    private void onLoadFailure(final int requestId, int errcode, Throwable throwable) {
        final RequestRecord request;
        synchronized(this.lock) {
            request = this.requests.get(requestId);
            if (request == null) {
                return;
            }
        }

        Logger.debug("ResourceFactory", "onLoadFailure by:%s code=%d err=%s", new Object[]{this, Integer.valueOf(errcode), null == throwable?"null":throwable.getMessage()});
        ++request.failCount;
        String msg = null;
        // A code between 1 and 99 keeps the reported error code without a message
        if (errcode <= 0 || errcode >= 100) {
            // A code of 100 or more becomes 10; for example, 404 gives 10 with the throwable's
            // message or "Invalid response". A code of 0 or below becomes 31 for an IOException
            // and 20 otherwise, and a null throwable lands in 20 with "Runtime error".
            if (errcode >= 100) {
                msg = null == throwable?"Invalid response":throwable.getMessage();
                errcode = 10;
            } else if (throwable instanceof IOException) {
                msg = throwable.getMessage();
                errcode = 31;
            } else {
                errcode = 20;
                msg = null == throwable?"Runtime error":throwable.getMessage();
            }
        }

        request.err = throwable;
        request.code = errcode;
        request.msg = msg;
        // The redispatch goes through the executor instead of running on the failure callback's
        // thread.
        TaskExecutor.submit(new TaskExecutor.Task(false) {
            public Void call() throws Exception {
                AbstractFeedLoader.this.dispatchRequest(request.id);
                return null;
            }
        });
    }

    /**
     * Answers the record at most once, guarded by finished. finish false leaves the record
     * registered, so a pending load can still be routed to it.
     */
    private void performCallback(RequestRecord request, boolean finish) {
        Logger.debug("ResourceFactory", "performCallback request=%s", new Object[]{request});
        if (request != null) {
            if (finish) {
                synchronized(this.lock) {
                    this.requests.remove(request.id);
                }
            }

            if (!request.finished) {
                request.finished = true;
                int size;
                // When successCount is above zero, whatever items were gathered are reported,
                // which may be fewer than width or none at all.
                if (request.successCount > 0) {
                    size = request.items == null?0:request.items.size();
                    request.callback.onResponse(size, request.items);
                    this.onResultReady(request, true, size);
                } else {
                    // On the first page, fall back to cached feeds
                    if (1 == request.page) {
                        String string = request.request.getType();
                        if (TextUtils.isEmpty(string)) {
                            string = this.getDefaultKey();
                        }

                        // Asks the cache for up to width feeds of this type. Those passing both
                        // filters are marked as from cache and appended, and flag 4 records this.
                        List<FeedData> items = this.cache.load(string, request.request.getWidth());
                        if (null != items && !items.isEmpty()) {
                            for (FeedData data : items) {
                                if (this.isAccepted(data) && this.isVisible(data)) {
                                    data.setFromCache(true);
                                    request.items.add(data);
                                }
                            }

                            if (!request.items.isEmpty()) {
                                request.addFlag(4);
                                request.callback.onResponse(request.items.size(), request.items);
                                this.onResultReady(request, true, request.items.size());
                                return;
                            }
                        }
                    }

                    // With no success and no usable cache, the failure carries the code and
                    // message set by the last failing step.
                    request.callback.onFailure(request.code, request.msg, request.err);
                    this.onResultReady(request, false, request.code);
                }
            }
        }

    }

    /**
     * Puts feeds back on the type's queue for later requests, and stops as soon as the loader is
     * destroyed, even partway through the list.
     */
    void returnFeeds(String type, List<FeedData> feeds) {
        Logger.debug("ResourceFactory", "Return feeds begin: type=%s size=%d", new Object[]{Boolean.valueOf(true), Integer.valueOf(CollectionUtils.size(feeds))});
        if (null != feeds && this.state.getState() != 3) {
            Queue<FeedData> queue = this.getQueue(type);

            for (FeedData feed : feeds) {
                if (this.state.getState() == 3) {
                    return;
                }

                queue.offer(feed);
            }

            Logger.debug("ResourceFactory", "Return feeds over: type=%s queue size=%d", new Object[]{Boolean.valueOf(true), Integer.valueOf(CollectionUtils.size(queue))});
        }

    }

    /**
     * Supplier of the HttpClient that getStore resolves.
     */
    void setStore(@NonNull ValueProvider<HttpClient> store) {
        this.store = store;
    }

    public void setCache(@NonNull FeedStrategy cache) {
        this.cache = cache;
    }

    public void setStrategy(FeedStrategy2 strategy) {
        this.strategy = strategy;
    }

    /**
     * Resolves the HttpClient from store on each call; setStore must have run first, or store is
     * still null.
     */
    public HttpClient getStore() {
        return this.store.get();
    }

    public String getType() {
        return this.type;
    }

    public String getChannel() {
        return this.channel;
    }

    protected abstract void sendRequest(RequestParam<RawType, Model> param);

    protected abstract boolean shouldCreate(boolean list, RawType rawType, Model item);

    protected abstract FeedData convertItem(boolean list, RawType rawType, Model item);

    protected abstract void prepareRequest(RequestRecord request);

    protected abstract void onResultReady(RequestRecord request, boolean success, int code);

    protected abstract boolean isFinished(RequestRecord request);

    protected abstract boolean accept(FeedData data);

    protected abstract boolean isDisplayable(FeedData data);

    /**
     * Per-request state shared by dispatch, loading and the callbacks. items collects results
     * across passes, and the counters decide when performCallback fires.
     */
    public static class RequestRecord {
        /**
         * Static, so ids are unique across every loader in the process, starting at 0.
         */
        static AtomicInteger idGenerator = new AtomicInteger(0);
        public int id;
        public NewsItem request;
        public List<FeedData> items;
        public int successCount;
        public int failCount;
        public int attempts;
        public int pending;
        public Throwable err;
        public int code;
        public String msg;
        public ResultCallback<List<FeedData>> callback;
        public int page;
        public boolean finished;
        /**
         * Bits set during the cycle: 1 when the first pass found queued items, 2 when a load
         * returned a positive count, and 4 when results came from the cache fallback.
         */
        private int flags = 0;
        /**
         * Set just before the callback to the first item's getSource2(), or null.
         */
        private String key = null;

        RequestRecord(int id) {
            this.id = id;
            this.items = new ArrayList<>();
        }

        public static RequestRecord create() {
            return new RequestRecord(idGenerator.getAndIncrement());
        }

        int getFlags() {
            return this.flags;
        }

        private void addFlag(int flag) {
            this.flags |= flag;
        }

        String getKey() {
            return this.key;
        }

        private void setKey(String key) {
            this.key = key;
        }

        @Override
        public String toString() {
            return "RequestRecord{id=" + this.id + ", count=" + this.attempts + ", failCount=" + this.failCount + ", successCount=" + this.successCount + ", code=" + this.code + ", msg=\'" + this.msg + '\'' + ", err=" + this.err + '}';
        }
    }

    /**
     * Arguments for sendRequest: size is how many items are still wanted, operation is 1 or 2,
     * mids are the request's pages, and callback routes the outcome back by request id.
     */
    public static class RequestParam<RawType, Model> {
        public int size;
        public int operation;
        public String type;
        public boolean reset;
        public List<String> mids;
        public int tryCount;
        public FeedCallback<RawType, Model> callback;

        protected RequestParam() {
        }

        @Override
        public String toString() {
            return "RequestParam{size=" + this.size + ", operation=" + this.operation + ", type=\'" + this.type + '\'' + ", reset=" + this.reset + ", mids=" + this.mids + ", tryCount=" + this.tryCount + '}';
        }
    }

    /**
     * Holds the lifecycle value that onStart, onStop and onDestroy set; setState is synchronized.
     */
    protected static class LoadState {
        private int state;

        protected LoadState() {
            this.state = 0;
        }

        protected synchronized void setState(int state) {
            this.state = state;
        }

        protected int getState() {
            return this.state;
        }
    }
}
