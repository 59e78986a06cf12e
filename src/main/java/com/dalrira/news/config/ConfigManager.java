package com.dalrira.news.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalrira.news.NewsRequest;
import com.dalrira.news.common.OnHandleListener;
import com.dalrira.news.feed.FeedFactory;
import com.dalrira.news.push.PushReceiver;
import com.dalrira.news.utils.CollectionUtils;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.MapUtils;
import com.dalrira.news.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 信息流sdk远程配置
 */
public class ConfigManager implements ConfigStore.ConfigListener, PushReceiver.PushListener {
    /**
     * Called from applyConfigs after every successful generation, whether or not the factory list
     * actually differs from the previous one.
     */
    public interface FactoryConfigListener {
        void onFactoryConfigChanged();
    }

    /**
     * Called only when the table comparator reports a nonzero difference between the previous
     * table and the new one; it receives the table that is now current and that difference.
     */
    public interface TableConfigListener {
        void onTableConfigChanged(TableConfig config, TableConfig.Difference diff);
    }

    /**
     * The application context taken from the request; both broadcast receivers are registered
     * against it, and destroy unregisters them from it.
     */
    private Context context;
    private FactoryConfigListener factoryListener;
    private TableConfigListener tableListener;
    private NewsRequest request;
    /**
     * Remote layer (flag 4); this manager is its listener, so a change to its data arrives as
     * onChanged.
     */
    private RemoteConfigStore pushConfig;
    private ConfigStore localConfig;
    private ConfigStore parameterConfig;
    private ConfigStore cacheConfig;
    /**
     * Set only by the debug broadcast. While it is non-null, flag 4 reads from it instead of
     * pushConfig, so a test broadcast can override remote values for one reload. The posted task
     * resets it to null after that reload.
     */
    private ConfigStore testConfig = null;
    private BroadcastReceiver testReceiver;
    private BroadcastReceiver screenReceiver;

    /**
     * The table that was last applied; it starts as an empty TableConfig and is the "current" side
     * of the comparison in applyConfigs.
     */
    private TableConfig tableConfig;
    private ConfigList factoryConfig;
    /**
     * Non-null while a posted screen-on task has not yet finished. The task clears it under the
     * same lock, so the next event after it finishes creates a new task.
     */
    private TaskExecutor.Task screenOnTask;
    private TaskExecutor.Task screenOffTask;
    /**
     * Becomes true only in init's success callback. The receivers, the screen handlers and onPush
     * all check it, so events that come earlier are dropped.
     */
    private boolean initialized = false;
    private boolean destroyed = false;
    /**
     * The elapsedRealtime value recorded by onBackground; -1 means the app was never backgrounded,
     * so refreshIfStale does nothing.
     */
    private long lastResumeTime = -1;
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private Logger logger = Logger.obtain("ConfigCenter", false);

    /**
     * Wires up the stores and registers the receivers and the push listener at once. Each
     * registration made here is undone in destroy, so destroy must be called to release the
     * context receivers.
     */
    public ConfigManager(NewsRequest request, FactoryConfigListener f, TableConfigListener t) {
        this.context = request.getAppContext();
        this.factoryListener = f;
        this.tableListener = t;
        this.request = request;
        localConfig = new DefaultConfigLoader(context);
        pushConfig = new RemoteConfigStore(request);
        pushConfig.setListener(this);
        parameterConfig = new UserConfig(context);
        cacheConfig = new DisabledPreferenceStore(context);
        tableConfig = new TableConfig();
        factoryConfig = new ConfigList();

        // The test receiver exists only when logging is enabled; destroy checks the same condition
        // before unregistering it.
        if (Logger.logEnabled) {
            testReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    // Broadcasts that arrive before init completes are ignored, because loadConfig
                    // would otherwise run against stores that have not been set up.
                    if (!initialized) {
                        return;
                    }

                    try {
                        // Each extra key is split on "-": key "a-b" puts its value in group "a"
                        // under key "b", "a-b-c" also uses only "a" and "b", and "ab" has no dash
                        // and is skipped. A failing key is logged and skipped without dropping the
                        // other keys.
                        final boolean test = intent != null && intent.getBooleanExtra("test", false);
                        if (test) {
                            testConfig = new ConfigStore(ConfigManager.this.context);
                            Bundle extras = intent.getExtras();
                            for (String key : extras.keySet()) {
                                try {
                                    Object value = extras.get(key);
                                    String[] groupKey = key.split("-");
                                    if (groupKey.length >= 2) {
                                        String group = groupKey[0];
                                        String realKey = groupKey[1];
                                        testConfig.getOrCreateGroup(group).put(realKey, value);
                                    }
                                } catch (Exception ex) {
                                    logger.debugWithTag("test remote failed. exception: %s", ex.toString());
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure outside the per-key loop discards the whole test config, so
                        // the posted task below falls back to a plain remote request.
                        testConfig = null;
                        e.printStackTrace();
                    }
                    // Runs off the receiver thread. Without a test config it asks the remote store
                    // for data with false. With one it reloads, so flag 4 reads the test values,
                    // and then clears it, so later reloads read pushConfig again.
                    TaskExecutor.post(new TaskExecutor.NoCallbackTask() {
                        @Override
                        public Object call() throws Exception {
                            if (testConfig == null) {
                                pushConfig.requestConfig(false);
                            } else {
                                try {
                                    loadConfig();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                testConfig = null;
                            }
                            return null;
                        }
                    });
                }
            };
            context.registerReceiver(testReceiver, new IntentFilter("com.dalrira.news.config.UPDATE"));
        }

        // Push messages arrive through onPush, which asks the remote store for data.
        PushReceiver.addListener(this);

        // Screen events drive the reload cycle: screen on applies pending remote changes, and
        // screen off fetches new remote data.
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if (!TextUtils.isEmpty(action)) {
                        switch (action) {
                            case Intent.ACTION_SCREEN_ON:
                                onScreenOn();
                                break;

                            case Intent.ACTION_SCREEN_OFF:
                                onScreenOff();
                                break;
                        }
                    }
                }
            }
        };
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(screenReceiver, filter);
    }


    /**
     * Loading runs on a TaskExecutor task; call performs initConfig in the background, and
     * onSuccess passes the result to onInitComplete, which flips `initialized`.
     */
    public void init() {
        logger.debugWithTag("init start.");
        TaskExecutor.post(new TaskExecutor.Task<Boolean>(true, false) {
            @Override
            public Boolean call() throws Exception {
                return initConfig();
            }

            @Override
            public void onSuccess(Boolean result) {
                onInitComplete(result);
            }

            public Boolean initConfig() throws Exception {
                // When cacheConfig.clearAll returns false, the other three stores are cleared and
                // a full load runs; when it returns true that step is skipped. In both cases a
                // remote request with true follows.
                final boolean changed = cacheConfig.clearAll();
                if (!changed) {
                    localConfig.clearAll();
                    pushConfig.clearAll();
                    parameterConfig.clearAll();
                    loadConfig();
                }
                pushConfig.requestConfig(true);

                return true;
            }

            public void onInitComplete(Boolean res) {
                super.onSuccess(res);
                logger.debugWithTag("init complete.");
                // Synchronized on the manager because onScreenOn and onScreenOff read
                // `initialized` while holding the same lock.
                synchronized (ConfigManager.this) {
                    initialized = true;
                }
            }
        });
    }

    /**
     * The flag is written as true by onChanged and as false at the end of every loadConfig, so it
     * is true exactly while a remote change has not been loaded yet.
     */
    private boolean isConfigChanged() {
        return parameterConfig.get(ConfigStore.ConfigGroup.PARAMETERS, "config_changed", Boolean.class, false);
    }

    /**
     * Reuses the pending task if there is one, and cancels any queued post of it before posting
     * again, so bursts of screen-on events share one task object.
     */
    public synchronized void onScreenOn() {
        if (initialized) {
            if (screenOnTask == null) {
                screenOnTask = new TaskExecutor.NoCallbackTask() {
                    @Override
                    public Object call() throws Exception {
                        // Reloads only when the remote store has reported a change since the last
                        // load; otherwise the task just clears itself.
                        if (isConfigChanged()) {
                            loadConfig();
                        }
                        synchronized (ConfigManager.this) {
                            screenOnTask = null;
                        }
                        return null;
                    }
                };
            }

            TaskExecutor.cancelFromHandler(screenOnTask);
            TaskExecutor.post(screenOnTask);
        }
    }

    /**
     * Same reuse-and-repost pattern as onScreenOn, but it fetches remote data with true instead of
     * reloading.
     */
    public synchronized void onScreenOff() {
        if (initialized) {
            if (screenOffTask == null) {
                screenOffTask = new TaskExecutor.NoCallbackTask() {
                    @Override
                    public Object call() throws Exception {
                        pushConfig.requestConfig(true);
                        synchronized (ConfigManager.this) {
                            screenOffTask = null;
                        }
                        return null;
                    }
                };
            }

            TaskExecutor.cancelFromHandler(screenOffTask);
            TaskExecutor.post(screenOffTask);
        }
    }

    /**
     * Example: backgrounded at elapsed 10,000,000 ms and called at 13,700,000 ms gives a
     * difference of 3,700,000, which is more than 3,600,000, so the screen-on path runs.
     * lastResumeTime is not reset here, so later calls keep triggering until the next
     * onBackground.
     */
    public void refreshIfStale() {
        // 距离上次进入后台超过一小时
        if ((lastResumeTime > 0) &&
                (SystemClock.elapsedRealtime() - lastResumeTime > 3600000L)) {
            onScreenOn();
        }
    }

    /**
     * The background time must be recorded before the fetch, so that refreshIfStale can measure
     * from it.
     */
    public void onBackground() {
        lastResumeTime = SystemClock.elapsedRealtime();
        onScreenOff();
    }

    public ConfigList getFactoryConfig() {
        return factoryConfig;
    }

    /**
     * Does nothing if either list is empty. Both callers pass the same list as both arguments, so
     * each node gets to link against every node in the list, itself included.
     */
    private void linkNodes(List<? extends Node> nodes, List<? extends Node> linkBases) {
        if (CollectionUtils.isEmpty(nodes) || CollectionUtils.isEmpty(linkBases)) {
            return;
        }

        for (Node node : linkBases) {
            node.linkChildren(nodes);
        }

    }

    /**
     * True only if every bit of flag is set in usable: with usable 11 (binary 1011), flag 4 gives
     * 11 & 4 = 0, so false, while flag 2 gives 2, so true.
     */
    private boolean hasFlag(int usable, int flag) {
        return flag == (usable & flag);
    }

    /** 根据传入的usable标志, 查询是否包含指定的flag, 如果包含, 则从对应的配置中读取配置信息 */
    private <T> T getFromStore(int usable, int flag, ConfigStore.ConfigGroup group,
                               String key, Class<T> clz) {
        // Only the single bits 4, 2 and 8 map to a store. Any other flag, including 1, leaves
        // store null and returns null, as does a flag that usable lacks.
        T config = null;
        if (hasFlag(usable, flag)) {
            ConfigStore store = null;
            switch (flag) {
                case 4: // 推送配置
                    store = testConfig == null ? pushConfig : testConfig;
                    break;

                case 2: // 本地默认配置
                    store = localConfig;
                    break;

                case 8: // 参数配置
                    store = parameterConfig;
                    break;
            }

            if (store != null) {
                config = store.get(group, key, clz);
            }
        }
        return config;
    }

    /** 生成表配置信息, 函数会根据传入的usable标志来筛选需要生成的配置 */
    private TableConfig generateTableConfig(int usable) {
        // The channel derived from the app request always gets id "1". When no remote table is
        // used, every generated channel gets base id "1" further down, so this channel is their
        // common base.
        ChannelConfig appRequestConfig = null;
        final boolean hasAppConfig = hasFlag(usable, 1);
        if (hasAppConfig && request != null) {
            appRequestConfig = new ChannelConfig();
            appRequestConfig.setId("1");
            appRequestConfig.setDisplayName("common");
            appRequestConfig.setChannelName("common");
            // The request timeout is narrowed from long to int to serve as the refresh interval.
            appRequestConfig.setRefreshInterval((int)request.getRequestTimeout());
            appRequestConfig.setStoreSize(request.getNewsPageSize());

            ChannelConfig.NewsConfig newsConfig = new ChannelConfig.NewsConfig();
            newsConfig.setSource(request.getNewsSource());
            newsConfig.setCount(request.getNewsPageSizeValue());

            ChannelConfig.AdConfig adConfig = new ChannelConfig.AdConfig();
            adConfig.setSource(request.getAdSource());
            adConfig.setMid(request.getAdMids());

            List<ChannelConfig.NewsConfig> newsConfigs = new ArrayList<>();
            // A news entry is attached only when it has a source. The ad entry is attached only
            // when it has a source or at least one mid, so an empty request produces a channel
            // with neither.
            if (!TextUtils.isEmpty(newsConfig.getSource())) {
                newsConfigs.add(newsConfig);
            }
            if (CollectionUtils.isNotEmpty(newsConfigs)) {
                appRequestConfig.setNewsConfigs(newsConfigs);
            }

            if (!TextUtils.isEmpty(adConfig.getSource()) || CollectionUtils.isNotEmpty(adConfig.getMid())) {
                appRequestConfig.setAdConfig(adConfig);
            }
        }

        if (Logger.logEnabled) {
            logger.debugWithTag("appRequestConfig: " + appRequestConfig);
        }

        TableConfig pushData = null;
        String pushStr = getFromStore(usable, 4, ConfigStore.ConfigGroup.CHANNELS, null, String.class);
        if (!TextUtils.isEmpty(pushStr)) {
            pushData = parseConfig(pushStr, TableConfig.class);
            if (Logger.logEnabled) {
                logger.infoWithTag("usable = %x, remote table: %s", usable, gson.toJson(pushData));
            }
        }

        TableConfig defaultTable = null;
        String defaultStr = getFromStore(usable, 2, ConfigStore.ConfigGroup.CHANNELS, null, String.class);
        if (!TextUtils.isEmpty(defaultStr)) {
            defaultTable = parseConfig(defaultStr, TableConfig.class);
            if (Logger.logEnabled) {
                logger.infoWithTag("usable = %x, default table: %s", usable, gson.toJson(defaultTable));
            }
        }

        // A missing default table is only logged; the method goes on and may end up in the
        // fallback branch below.
        if (defaultTable == null) {
            logger.errorWithTag("default config not exist!!!");
        }

        // 优先加载远程配置
        List<ChannelConfig> baseList = null;
        List<ChannelConfig> configList = null;
        boolean hasPushData = false;
        // The remote table wins only if its config list is non-empty. Otherwise both configList
        // and baseList come from the default table and hasPushData becomes false, yet the show and
        // delete lists below are still read from the remote table first.
        if (pushData != null) {
            configList = pushData.getConfigList();
            baseList = pushData.getBaseList();
            hasPushData = true;
        }

        if (CollectionUtils.isEmpty(configList) && defaultTable != null) {
            configList = defaultTable.getConfigList();
            baseList = defaultTable.getBaseList();
            hasPushData = false;
        }

        TableConfig tableConfig;
        // With no channel definitions from either table, the result has only the app request
        // channel (if one was built) as its show list, and no base or recommend lists.
        if (CollectionUtils.isEmpty(configList)) {
            tableConfig = new TableConfig();
            List<ChannelConfig> configs = new ArrayList<>();
            if (appRequestConfig != null) {
                configs.add(appRequestConfig);
            }
            tableConfig.setShowConfigList(configs);
            logger.errorWithTag("generate channelConfig failed!!");
        } else {
            List<String> allChannels = new ArrayList<>();
            for (ChannelConfig config : configList) {
                allChannels.add(config.getChannelName());
            }

            List<String> showList = null;
            if (pushData != null) {
                showList = pushData.getShowList();
            }
            // Show list fallback order: the remote list, then the default list, then every channel
            // name in config-list order.
            if (CollectionUtils.isEmpty(showList) && defaultTable != null) {
                showList = defaultTable.getShowList();
            }
            if (CollectionUtils.isEmpty(showList)) {
                showList = new ArrayList<>();
                showList.addAll(allChannels);
            }

            // Only the remote table and the parameter table contribute delete lists; the default
            // table's delete list is never read.
            List<String> deleteList = null;
            if (pushData != null) {
                deleteList = pushData.getDeleteList();
            }

            // 加载参数配置中的定制结果
            String parameterStr = getFromStore(usable, 8, ConfigStore.ConfigGroup.CHANNELS, null, String.class);
            if (!TextUtils.isEmpty(parameterStr)) {
                TableConfig parameterTable = parseConfig(parameterStr, TableConfig.class);
                if (parameterTable != null) {
                    // Parameter channels are appended to the chosen table's config list, so
                    // user-added channels can be matched by name below.
                    if (parameterTable.getConfigList() != null) {
                        configList.addAll(parameterTable.getConfigList());
                    }
                    List<String> newIndexList = parameterTable.getShowList();
                    if (newIndexList != null) {
                        final int newIndexSize = newIndexList.size();
                        // Entries are inserted at their own index, so non-empty ones end up ahead
                        // of the existing order: showList [a,b,c] with parameter list [x,y]
                        // becomes [x,y,a,b,c]. An empty entry is skipped but still uses its index,
                        // so [x,"",y] gives [x,a,y,b,c].
                        for (int i = 0; i < newIndexSize; i++) {
                            String channel = newIndexList.get(i);
                            if (!TextUtils.isEmpty(channel)) {
                                showList.add(i, channel);
                            }
                        }
                    }

                    List<String> recommendList = parameterTable.getRecommendList();
                    List<String> removeList = parameterTable.getDeleteList();
                    // Parameter removals are appended to the remote delete list; if there is no
                    // remote list, the parameter list is used as it is, and if the parameter list
                    // is null, the remote list stays unchanged.
                    if (deleteList != null && removeList != null) {
                        deleteList.addAll(removeList);
                    } else if (deleteList == null) {
                        deleteList = removeList;
                    }

                    // removeAll drops every occurrence, so channels the user moved to
                    // recommendations or deleted leave the shown list even if a remote or default
                    // list names them.
                    if (recommendList != null) {
                        showList.removeAll(recommendList);
                    }
                    if (deleteList != null) {
                        showList.removeAll(deleteList);
                    }
                }
            }

            List<ChannelConfig> newIndexConfig = new ArrayList<>();

            // Shown channels follow show-list order, and each name maps to the first config with
            // that channel name; names that match no config are silently dropped.
            for (String channelId : showList) {
                if (TextUtils.isEmpty(channelId)) {
                    continue;
                }

                for (ChannelConfig channel : configList) {
                    if (channelId.equals(channel.getChannelName())) {
                        newIndexConfig.add(channel);
                        break;
                    }
                }
            }

            // Recommended channels are all configs, minus every config whose name is on the delete
            // list, minus the configs already shown.
            List<ChannelConfig> recommendConfig = new ArrayList<>();
            recommendConfig.addAll(configList);

            if (deleteList != null) {
                for (String removeId : deleteList) {
                    if (TextUtils.isEmpty(removeId)) {
                        continue;
                    }

                    for (ChannelConfig channel : configList) {
                        if (removeId.equals(channel.getChannelName())) {
                            recommendConfig.remove(channel);
                        }
                    }
                }
            }

            recommendConfig.removeAll(newIndexConfig);

            // Order here is the app channel, then base, shown and recommended channels. This
            // combined list is used only for base ids and linking; the returned table stores the
            // base, shown and recommended lists, not the app channel.
            List<ChannelConfig> allConfigs = new ArrayList<>();
            if (appRequestConfig != null) {
                allConfigs.add(appRequestConfig);
            }
            if (CollectionUtils.isNotEmpty(baseList)) {
                allConfigs.addAll(baseList);
            }
            if (CollectionUtils.isNotEmpty(newIndexConfig)) {
                allConfigs.addAll(newIndexConfig);
            }
            if (CollectionUtils.isNotEmpty(recommendConfig)) {
                allConfigs.addAll(recommendConfig);
            }

            // 没有远程配置时, 所有配置都以应用请求配置为基础
            if (!hasPushData) {
                for (ChannelConfig config : allConfigs) {
                    config.addBaseId("1");
                }
            }

            linkNodes(allConfigs, allConfigs);

            tableConfig = new TableConfig();
            tableConfig.setBaseList(baseList);
            tableConfig.setShowConfigList(newIndexConfig);
            tableConfig.setRecommendConfigList(recommendConfig);
        }

        return tableConfig;
    }

    /**
     * Factory "1" mirrors the app request. Its config id is the request's news mid, or the app's
     * versionName when that mid is empty, or null if the package lookup throws.
     */
    private FactoryConfig buildAppConfig() {
        FactoryConfig appConfig = new FactoryConfig();
        appConfig.setId("1");

        String mid = request.getNewsMid();
        if (TextUtils.isEmpty(mid)) {
            try {
                mid = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                e.printStackTrace();
                mid = null;
            }
        }

        appConfig.setContext(request.getAppContext())
                .setConfigId(mid)
                .setBaseId(request.getAdSourceName())
                .setChannel(request.getChannelName())
                .setExtra(request.getExtras())
                .setNewsMid(request.getNewsSourceId());
        return appConfig;
    }

    /** 根据relation对应的来源类型, 为factoryConfig添加基础配置id */
    private void assignSourceTypes(@NonNull ConfigList configList) {
        // The base ids "3" and "2" match the ids that generateFactoryConfigList gives the content
        // and ad factories, and every entry also gets "1", the common factory. For example, a
        // relation of source type 5 ends up with base ids "2" and "1".
        Map<String, FactoryConfig> configs = configList.getConfigs();
        if (configs != null) {
            for (Map.Entry<String, FactoryConfig> entry : configs.entrySet()) {
                FactoryConfig config = entry.getValue();
                String relation = entry.getKey();
                if (config != null) {
                    int type = FeedFactory.getSourceType(relation);
                    switch (type) {
                        case 3:
                        case 4:
                            config.addBaseId("3");
                            break;

                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            config.addBaseId("2");
                            break;
                    }

                    config.addBaseId("1");
                }
            }
        }
    }

    /** 给定节点中是否未使用指定的id */
    private boolean isIdUnused(Collection<? extends Node> nodes, int id) {
        // Compares each node's id against the decimal string of id, so "1001" matches 1001, but
        // "01001" does not.
        final String content = Integer.toString(id);

        boolean unused = true;
        for (Node node : nodes) {
            if (content.equals(node.getId())) {
                unused = false;
                break;
            }
        }

        return unused;
    }

    /** 生成未用到的配置id */
    private int generateConfigId(Collection<? extends Node> nodes, int startId, int endId) {
        // Returns the first unused id in the half-open range [startId, endId) and throws if every
        // id in it is taken.
        for (int i = startId; i < endId; i++) {
            if (isIdUnused(nodes, i)) {
                return i;
            }
        }

        throw new IndexOutOfBoundsException("generateConfigId failed. start: " + startId + ", end: " + endId);
    }

    /** 生成工厂类配置信息, 用于记录某个信息流请求源的配置信息 */
    private ConfigList generateFactoryConfigList(int usable, @NonNull Iterable<String> requestTypes) {
        // 使用appRequest中的内容, 作为sdk初始的参数配置
        FactoryConfig commonFactory = null;
        // The common factory exists only when bit 1 is set, so the pure-local reload with usable 3
        // still gets one, but without bit 1 there is no "common" fallback.
        if (hasFlag(usable, 1)) {
            commonFactory = buildAppConfig();
        }

        FactoryConfig specialConfig = null;
        // The ad factory "2" wraps the secondary handle listener and the content factory "3" wraps
        // the primary one; each is created only if its listener is non-null, and both build on
        // "1".
        OnHandleListener adFactory = request.getOnHandleListenerSecondary();
        if (adFactory != null) {
            specialConfig = new FactoryConfig();
            specialConfig.setId("2");
            specialConfig.addBaseId("1");
            specialConfig.setHandleListener(adFactory);
        }

        OnHandleListener config = request.getOnHandleListener();
        FactoryConfig contentFactory = null;
        if (config != null) {
            contentFactory = new FactoryConfig();
            contentFactory.setId("3");
            contentFactory.addBaseId("1");
            contentFactory.setHandleListener(config);
        }

        // 加载本地配置/远程配置
        ConfigList localFactoryConfig = null;
        String localFactoryStr = getFromStore(usable, 2, ConfigStore.ConfigGroup.FACTORIES, null, String.class);
        // parseConfig returns null on a parse failure, so a bad local string simply means there
        // are no local factories.
        localFactoryConfig = parseConfig(localFactoryStr, ConfigList.class);

        if (localFactoryConfig != null) {
            Map<String, FactoryConfig> factoryConfigs = localFactoryConfig.getConfigs();
            Collection<FactoryConfig> configs = factoryConfigs.values();
            // Entries without an id get numeric ids. from is pre-incremented, so the first search
            // starts at 1001. configs is the map's live values view, so ids assigned earlier in
            // the loop count as used. Example: if "1001" is already taken and two entries lack
            // ids, the first search from 1001 assigns 1002, and the second, from 1002, skips it
            // and assigns 1003.
            final int startId = 1000;
            final int endId = 10000;
            int from = startId;
            for (Map.Entry<String, FactoryConfig> entry : factoryConfigs.entrySet()) {
                FactoryConfig value = entry.getValue();
                if (value != null && TextUtils.isEmpty(value.getId())) {
                    value.setId(Integer.toString(generateConfigId(configs, ++from, endId)));
                }
            }
        }

        ConfigList pushFactoryConfig = null;
        String pushFactoryStr = getFromStore(usable, 4, ConfigStore.ConfigGroup.FACTORIES, null, String.class);
        pushFactoryConfig = parseConfig(pushFactoryStr, ConfigList.class);

        // A remote factory whose relation key also exists locally takes the local entry's id and
        // base ids as its own bases, so the remote entry layers over the local one rather than
        // replacing it.
        if (pushFactoryConfig != null && localFactoryConfig != null) {
            final Map<String, FactoryConfig> pushConfigList = pushFactoryConfig.getConfigs();
            final Map<String, FactoryConfig> localConfigList = localFactoryConfig.getConfigs();
            if (pushConfigList != null && localConfigList != null) {
                for (Map.Entry<String, FactoryConfig> entry : pushConfigList.entrySet()) {
                    FactoryConfig factoryConfig = entry.getValue();
                    String relation = entry.getKey();
                    if (factoryConfig != null) {
                        FactoryConfig localFactoryConfigSub = localConfigList.get(relation);
                        if (localFactoryConfigSub != null) {
                            String baseId = localFactoryConfigSub.getId();
                            if (!TextUtils.isEmpty(baseId)) {
                                factoryConfig.addBaseId(baseId);
                            }
                            factoryConfig.addBaseIdsFrom(localFactoryConfigSub);
                        }
                    }
                }
            }
        }

        if (pushFactoryConfig != null) {
            assignSourceTypes(pushFactoryConfig);
        }

        if (localFactoryConfig != null) {
            assignSourceTypes(localFactoryConfig);
        }

        // Every factory that was built is collected into one list and linked, so base ids such as
        // "1", "2", "3" or local numeric ids can be resolved among them.
        List<FactoryConfig> factoryConfigs = new ArrayList<>();
        CollectionUtils.addIfNotNull(factoryConfigs, commonFactory);
        CollectionUtils.addIfNotNull(factoryConfigs, specialConfig);
        CollectionUtils.addIfNotNull(factoryConfigs, contentFactory);
        if (localFactoryConfig != null) {
            final Map<String, FactoryConfig> configMap = localFactoryConfig.getConfigs();
            CollectionUtils.addAllIfNotNull(factoryConfigs, configMap == null ? null : configMap.values());
        }

        if (pushFactoryConfig != null) {
            final Map<String, FactoryConfig> configMap = pushFactoryConfig.getConfigs();
            CollectionUtils.addAllIfNotNull(factoryConfigs, configMap == null ? null : configMap.values());
        }
        linkNodes(factoryConfigs, factoryConfigs);

        // Lookup keys are the three built-in names, then the local relations, and last the remote
        // relations.
        Map<String, FactoryConfig> configMap = new HashMap<>();
        MapUtils.putIfNotNull(configMap, "common", commonFactory);
        MapUtils.putIfNotNull(configMap, "ad", specialConfig);
        MapUtils.putIfNotNull(configMap, "content", contentFactory);

        if (localFactoryConfig != null) {
            MapUtils.putAllIfNotNull(configMap, localFactoryConfig.getConfigs());
        }
        if (pushFactoryConfig != null) {
            MapUtils.putAllIfNotNull(configMap, pushFactoryConfig.getConfigs());
        }

        ConfigList factoryConfigList = new ConfigList();
        Map<String, FactoryConfig> resultConfigs = new HashMap<>();
        factoryConfigList.setConfigs(resultConfigs);
        // Each requested type is resolved by its exact key first, then through the ad factory for
        // source types 5, 7 and 8 or the content factory for type 4, and last through "common". A
        // type that still has no factory is logged and left out of the result.
        for (String type : requestTypes) {
            FactoryConfig factoryConfig = configMap.get(type);
            if (factoryConfig == null) {
                final int sourceType = FeedFactory.getSourceType(type);

                switch (sourceType) {
                    case 5:
                    case 7:
                    case 8:
                        factoryConfig = configMap.get("ad");
                        break;

                    case 4:
                        factoryConfig = configMap.get("content");
                        break;
                }
            }
            if (factoryConfig == null) {
                factoryConfig = configMap.get("common");
            }

            if (factoryConfig == null) {
                logger.errorWithTag("Notice!!! generateFactoryConfigList failed. factory name: " + type);
            } else {
                resultConfigs.put(type, factoryConfig);
            }

        }
        if (Logger.logEnabled) {
            logger.infoWithTag("generate factories finish. factoryConfigList: " + gson.toJson(factoryConfigList));
        }

        return factoryConfigList;
    }

    /** 在dynamic的配置列表中搜集所有需要请求的信息流类型 */
    private void collectResources(@NonNull List<ChannelConfig> dynamic, @NonNull Set<String> requestTypes) {
        // A channel contributes the source of each of its news entries and of its ad and op
        // entries; the set drops duplicates.
        for (ChannelConfig config : dynamic) {
            List<ChannelConfig.NewsConfig> newsConfigs = config.getNewsConfigs();
            if (newsConfigs != null) {
                for (ChannelConfig.NewsConfig newsConfig : newsConfigs) {
                    requestTypes.add(newsConfig.getSource());
                }
            }
            ChannelConfig.AdConfig adConfig = config.getAdConfig();
            if (adConfig != null) {
                requestTypes.add(adConfig.getSource());
            }
            ChannelConfig.OpConfig opConfig = config.getOpConfig();
            if (opConfig != null) {
                requestTypes.add(opConfig.getSource());
            }
        }
    }

    /** 过滤dynamic的配置列表, 删除其中不需要使用的配置项 */
    private void filterChannels(List<ChannelConfig> dynamic, Collection<String> requestTypes) {
        // An empty set of types clears the list entirely. Otherwise each channel for which
        // containsAllSources reports false is removed. Removals are collected first so the list is
        // not changed while it is being iterated.
        if (CollectionUtils.isNotEmpty(dynamic)) {
            if (CollectionUtils.isEmpty(requestTypes)) {
                dynamic.clear();
            } else {
                List<ChannelConfig> needRemove = null;
                for (ChannelConfig channelConfig : dynamic) {
                    if (!channelConfig.containsAllSources(requestTypes)) {
                        if (needRemove == null) {
                            needRemove = new ArrayList<>();
                        }
                        needRemove.add(channelConfig);
                    }
                }
                if (needRemove != null) {
                    dynamic.removeAll(needRemove);
                }
            }
        }
    }

    /**
     * 生成当前sdk的配置, 函数会根据传入的usable标志来筛选需要生成的配置
     */
    private boolean generateCurrentConfig(int usable) {
        // Returns true only when the table has shown channels, at least one of their sources is
        // ready, and at least one shown channel survives filtering; in that case it has already
        // applied the new configs. Otherwise nothing is applied.
        logger.infoWithTag("generateCurrentConfig start. usable: %x", usable);
        TableConfig tableConfig = generateTableConfig(usable);
        if (tableConfig == null) {
            logger.errorWithTag("usable = %x, generateTableConfig failed!!!!", usable);
        } else if (Logger.logEnabled) {
            logger.infoWithTag("usable = %x, current table: %s", usable, gson.toJson(tableConfig));
            logger.infoWithTag("table config: " + tableConfig.toString());
        }

        if (tableConfig != null) {
            // The filtering below works on the lists returned by the table's getters, and
            // applyConfigs receives the same table afterwards.
            List<ChannelConfig> dynamic = tableConfig.getShowConfigList();
            if (CollectionUtils.isNotEmpty(dynamic)) {
                Set<String> requireResources = new HashSet<>();
                collectResources(dynamic, requireResources);

                List<ChannelConfig> recommends = tableConfig.getRecommendConfigList();
                if (CollectionUtils.isNotEmpty(recommends)) {
                    collectResources(recommends, requireResources);
                }

                // Sources come from both shown and recommended channels; any source FeedFactory
                // reports as not ready is dropped before filtering.
                List<String> notExists = new ArrayList<>();
                for (String type : requireResources) {
                    Boolean exist = FeedFactory.isSourceReady(type);
                    if (!exist) {
                        notExists.add(type);
                    }
                }

                logger.debugWithTag("disallow resources: " + notExists);

                requireResources.removeAll(notExists);

                if (CollectionUtils.isEmpty(requireResources)) {
                    logger.debugWithTag("generate table config failed, because of empty request resources");
                    return false;
                }

                filterChannels(dynamic, requireResources);

                if (CollectionUtils.isEmpty(dynamic)) {
                    logger.debugWithTag("generate table config failed, because of empty channel");
                    return false;
                }

                filterChannels(recommends, requireResources);

                // Factories are generated only for the sources that remain, so every source of a
                // channel that survives filtering gets a lookup attempt.
                ConfigList newFactoryConfig = generateFactoryConfigList(usable, requireResources);
                if (newFactoryConfig == null) {
                    logger.errorWithTag("usable = %x, generateTableConfig failed!!!!", usable);
                } else if (Logger.logEnabled) {
                    logger.infoWithTag("usable = %x, current factory: %s", usable, gson.toJson(newFactoryConfig));
                }

                applyConfigs(tableConfig, newFactoryConfig);

                return true;
            }
        }

        return false;
    }

    /**
     * 11 is bits 1, 2 and 8 (no remote layer) and 15 is all four. If that attempt fails or throws,
     * 3 (app request plus local defaults) is tried. The config_changed flag is cleared afterwards
     * even when both attempts fail.
     */
    private void loadConfig() {
        try {
            // 11: 不使用推送配置, 15: 使用全部配置
            int localUsable = request.isLoadAdInWifi() ? 11 : 15;
            boolean genConfig = false;
            try {
                genConfig = generateCurrentConfig(localUsable);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // 若上述步骤失败, 再从纯本地环境加载一次
            if (!genConfig) {
                generateCurrentConfig(3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        parameterConfig.put2(ConfigStore.ConfigGroup.PARAMETERS, "config_changed", false);
    }

    /** 工具函数, 用于将config的字符串转成指定的类型的配置对象 */
    <T> T parseConfig(String source, Class<T> clz) {
        T config = null;
        try {
            config = gson.fromJson(source, clz);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return config;
    }

    /** 根据原有的和新读取的配置项差异得出变化项, 然后将其写入到变量中 */
    private void applyConfigs(TableConfig newTableConfig, ConfigList newFactoryConfig) {
        if (Logger.logEnabled) {
            logger.debugWithTag("----------------factory config----------------\ncurrent: %s\nnew: %s", factoryConfig, newFactoryConfig);
        }
        factoryConfig = newFactoryConfig;
        factoryListener.onFactoryConfigChanged();

        if (Logger.logEnabled) {
            logger.debugWithTag("----------------table config----------------\ncurrent: %s\nnew: %s", tableConfig, newTableConfig);
        }
        TableConfig.Difference difference = new TableConfig.TableConfigComparator().compare(tableConfig, newTableConfig);
        if (Logger.logEnabled) {
            logger.debugWithTag("table config diff: %s", difference);
        }
        if (difference.getDiff() != 0) {
            tableConfig = newTableConfig;
            tableListener.onTableConfigChanged(tableConfig, difference);
        }
    }

    /**
     * destroyed only blocks onPush; tasks that were already posted may still run. The test
     * receiver is unregistered under the same logging condition used to register it, and the
     * remote store is then told to scheduleSync.
     */
    public void destroy() {
        destroyed = true;
        PushReceiver.removeListener(this);
        if (Logger.logEnabled && testReceiver != null) {
            context.unregisterReceiver(testReceiver);
            testReceiver = null;
        }
        if (screenReceiver != null) {
            context.unregisterReceiver(screenReceiver);
        }
        pushConfig.scheduleSync();
    }

    /**
     * Only marks the data as pending; the actual reload waits for the next screen-on task or a
     * stale refresh, so a burst of remote changes leads to one reload.
     */
    @Override
    public void onChanged() {
        parameterConfig.put2(ConfigStore.ConfigGroup.PARAMETERS, "config_changed", true);
    }

    /**
     * The fetch result comes back through onChanged, so a push message by itself does not change
     * the applied config.
     */
    @Override
    public void onPush() {
        logger.debugWithTag("onPushReceive() start.");
        if (initialized && !destroyed) {
            pushConfig.requestConfig(false);
        }
    }
}
