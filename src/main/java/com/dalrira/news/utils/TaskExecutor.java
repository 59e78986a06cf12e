/*
 * Runs Task objects either on a fixed pool of three threads (submit) or in order on one background
 * HandlerThread (post, postDelayed). Optional onPreExecute and onSuccess callbacks are sent to the
 * main looper. All static threading state lives in ExecutorHolder and is created on demand by the
 * submit and post paths under submitLock. shutdown, called directly or by the idle task when no
 * listener is registered, clears the shared running flag under runLock and releases the pool,
 * handlers and worker thread. Every Task.run checks that flag before starting, before call and
 * before onSuccess, so work queued before a shutdown is dropped.
 */
package com.dalrira.news.utils;

import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;

import com.dalrira.news.annotation.KeepSource;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <pre>
 *     description: A tasks pending processer which delegate call to a thread pool or worker thread and onSuccess to UiThread
 * </pre>
 */
@KeepSource
public class TaskExecutor {

    public static final boolean DEBUG = false;

    public static final int POOL_SIZE = 3;

    private static final Object submitLock = new Object();
    private static final Object runLock = new Object();

    /**
     * At most one idle task is kept: postIdle replaces it, and the task clears the field itself
     * when it runs.
     */
    private static Task<Void> idleTask;

    /**
     * Only whether this list is empty matters here: it decides whether the idle task shuts the
     * executor down.
     */
    private static final List<TaskListener> listeners = new LinkedList<>();
    /**
     * Shared by submit and postDelayed, so ids start at 0 and are unique across both paths.
     */
    private static AtomicInteger taskCounter = new AtomicInteger();

    /**
     * Set whenever ensurePool or ensureHandler creates something and cleared by shutdown. shutdown
     * does nothing while it is false, so a second shutdown in a row is a no-op.
     */
    private static boolean poolRecreated = false;

    /**
     * Set by every submit or post and cleared only by shutdown; Task.run reads it under runLock.
     */
    private static boolean running = false;

    public static void addListener(TaskListener listener) {
        if (listener == null) return;
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static void removeListener(TaskListener listener) {
        if (listener == null) return;
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private static boolean isPoolShutdown() {
        return ExecutorHolder.executor == null || ExecutorHolder.executor.isShutdown();
    }

    private static void ensurePool() {
        if (isPoolShutdown()) {
            ExecutorHolder.createPool();
            poolRecreated = true;
        }
    }

    /**
     * release leaves workerThread set but nulls workerHandler and quits the thread, so this
     * reports dead afterwards and the next post builds a new thread.
     */
    private static boolean isHandlerDead() {
        return ExecutorHolder.workerHandler == null || ExecutorHolder.workerThread == null
                || !ExecutorHolder.workerThread.isAlive();
    }

    private static void ensureHandler() {
        if (isHandlerDead()) {
            ExecutorHolder.createWorkerThread();
            poolRecreated = true;
        }
    }

    /**
     * Submit a thread pool to process the task
     */
    public static <T> void submit(Task<T> task) {
        synchronized (submitLock) {
            ensurePool();

            running = true;

            final int taskId = taskCounter.getAndIncrement();
            final ThreadPoolExecutor poolExecutor = ExecutorHolder.executor;
            final int activeCount = poolExecutor.getActiveCount();
            final int poolSize = poolExecutor.getPoolSize();

            task.setTaskId(taskId).setStartTime(SystemClock.uptimeMillis());

            log("TaskExecutor_>", "submit new task#%d current activeCount =%d poolSize =%d task detail=%s",
                    taskId, activeCount, poolSize, task);

            // The pool's queue is unbounded, so with all three threads busy the task waits in the
            // queue rather than being rejected.
            ExecutorHolder.executor.execute(task);
        }
    }

    /**
     * posted to worker thread.
     */
    public static <T> void post(Task<T> task) {
        postDelayed(task, 0);
    }

    /**
     * posted to worker thread with specific delay
     */
    public static <T> void postDelayed(Task<T> task, long delay) {
        synchronized (submitLock) {
            ensureHandler();

            running = true;

            final int taskId = taskCounter.getAndIncrement();

            task.setTaskId(taskId).setStartTime(SystemClock.uptimeMillis());

            log("TaskExecutor_>", "enqueue new task#%d current  task detail=%s",
                    taskId, task);

            // A delay of zero or less posts immediately. Tasks on the worker handler run one at a
            // time, in the order their delays expire.
            if (delay > 0L) {
                ExecutorHolder.workerHandler.postDelayed(task, delay);
            } else {
                ExecutorHolder.workerHandler.post(task);
            }
        }
    }

    /**
     * cancel a task manually
     */
    public static <T> void cancelFromPool(Task<T> task) {
        synchronized (submitLock) {
            // ThreadPoolExecutor.remove only takes a task out of the queue; a task already running
            // is not stopped.
            if (!isPoolShutdown())
                ExecutorHolder.executor.remove(task);
        }
    }

    /**
     * cancel a task manually
     */
    public static <T> void cancelFromHandler(Task<T> task) {
        synchronized (submitLock) {
            if (!isHandlerDead()) {
                ExecutorHolder.workerHandler.removeCallbacks(task);
            }
        }
    }

    /**
     * shutdown task executor manually
     */
    public static void shutdown() {
        log("TaskExecutor_>", "shutdown");
        synchronized (submitLock) {
            // When poolRecreated is false, nothing has been created since the last release, so
            // there is nothing to release. Taking runLock orders running = false against the
            // checks in Task.run.
            if (poolRecreated) {
                synchronized (runLock) {
                    running = false;
                    poolRecreated = false;
                    ExecutorHolder.release();
                }
            }
        }
    }

    /**
     * shuts the executor down after the delay if no listener is registered by then
     */
    public static void postIdle(long delay) {
        // Example: postIdle(5000), then postIdle(5000) two seconds later, cancels the first idle
        // task, so the check happens five seconds after the second call.
        synchronized (submitLock) {
            if (idleTask != null) {
                cancelIdle();
            }
            // Runs on the worker thread like any posted task, with the default callbacks. If it
            // shuts down, the running check after call makes the rest of run return early.
            idleTask = new Task<Void>() {

                @Override
                public Void call() throws Exception {
                    // Holding the listeners lock keeps a listener from being added between the
                    // emptiness check and the shutdown.
                    synchronized (listeners) {
                        if (listeners.isEmpty()) {
                            shutdown();
                        }
                    }

                    synchronized (submitLock) {
                        idleTask = null;
                    }
                    return null;
                }
            };
            postDelayed(idleTask, delay);
        }
    }

    public static void cancelIdle() {
        synchronized (submitLock) {
            if (idleTask != null) {
                cancelFromHandler(idleTask);
                idleTask = null;
            }
        }
    }

    private static class ExecutorHolder {

        static ThreadPoolExecutor executor;
        static Handler mainHandler;
        static HandlerThread workerThread;
        static Handler workerHandler;

        static void createPool() {
            // Core and maximum size are both POOL_SIZE, so exactly three threads serve an
            // unbounded FIFO queue. The 0 ms keep-alive has no effect because core threads are not
            // timed out by default.
            executor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE
                    , 0L, TimeUnit.MILLISECONDS
                    , new LinkedBlockingQueue<Runnable>()
                    , new TaskThreadFactory(3, "TaskExecutor"));

            // The main-looper handler is shared by both paths and created by whichever path runs
            // first.
            if (mainHandler == null)
                mainHandler = new Handler(Looper.getMainLooper());
        }

        static void createWorkerThread() {
            workerThread = new HandlerThread("TaskExecutor-q", Process.THREAD_PRIORITY_BACKGROUND);
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());

            if (mainHandler == null)
                mainHandler = new Handler(Looper.getMainLooper());
        }

        static void release() {
            try {
                if (executor != null) {
                    // shutdownNow interrupts running pool threads and drops queued tasks. The
                    // isInterrupted checks in Task.run then make interrupted tasks skip call and
                    // onSuccess.
                    executor.shutdownNow();
                    executor = null;
                }

                if (mainHandler != null) {
                    // A null token removes every pending callback and message, so queued
                    // onPreExecute and onSuccess posts are dropped too.
                    mainHandler.removeCallbacksAndMessages(null);
                    mainHandler = null;
                }

                if (workerHandler != null) {
                    workerHandler.removeCallbacksAndMessages(null);
                    workerHandler = null;
                }

                if (workerThread != null) {
                    // quit discards messages still waiting in the worker looper's queue.
                    workerThread.quit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // logging is disabled
    private static void log(String tag, String format, Object... args) {
    }

    private static class TaskThreadFactory implements ThreadFactory {
        private final int priority;
        private final String namePrefix;
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        TaskThreadFactory(int priority, String name) {
            SecurityManager s = System.getSecurityManager();
            // Threads join the security manager's group when one is installed, and otherwise the
            // creating thread's group.
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            this.priority = priority;
            this.namePrefix = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Thread names run TaskExecutor-1, TaskExecutor-2 and so on; a stack size of 0 means
            // the requested size is ignored.
            Thread thread = new Thread(group, r,
                    namePrefix + '-' + threadNumber.getAndIncrement(), 0);
            // New threads inherit daemon status from the creating thread, so this forces them to
            // be non-daemon.
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }

            return thread;
        }
    }

    public interface TaskListener {

    }

    /**
     * Runs only call; onPreExecute and onSuccess are never invoked.
     */
    public static abstract class NoCallbackTask<T> extends Task<T> {
        public NoCallbackTask() {
            super(false);
        }
    }

    /**
     * Task describe the life-circle of the submitted work. there were three steps :
     * <ol>
     * <li>onPreExecute in UiThread</li>
     * <li>call in the background thread</li>
     * <li>onSuccess in UiThread</li>
     * </ol>
     * The callbacks could be skipped by constructing with {@code Task(false)}. however, call will always invoke.
     *
     * @param <T>
     */
    abstract public static class Task<T> implements Runnable {

        private int taskId;
        private long startTime;

        /**
         * whether onPreExecute and onSuccess should be called
         */
        private boolean needCallback = true;

        /**
         * whether onPreExecute and onSuccess should be posted to the UiThread
         */
        private boolean postResult = true;

        public Task() {
            this(true);
        }

        public Task(boolean needCallback) {
            this(needCallback, true);
        }

        /**
         * With postResult false, both callbacks run directly on the thread executing the task
         * instead of on the main thread. They also run inline when no main handler exists.
         */
        public Task(boolean needCallback, boolean postResult) {
            this.needCallback = needCallback;
            this.postResult = postResult;
        }

        @UiThread
        public void onPreExecute() {

        }

        @WorkerThread
        public abstract T call() throws Exception;

        @UiThread
        public void onSuccess(T result) {

        }

        public Task setStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public Task setTaskId(int taskId) {
            this.taskId = taskId;
            return this;
        }

        @Override
        public String toString() {
            return "Task{" +
                    "id=" + taskId +
                    ", needCallback=" + needCallback +
                    ", startTs=" + startTime +
                    '}';
        }

        @Override
        public final void run() {
            // A task queued before a shutdown returns here without running anything.
            synchronized (runLock) {
                if (!running) {
                    return;
                }
            }

            try {
                // Sets the priority of the current thread, so pool threads also run at background
                // priority from their first task on.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                log("TaskExecutor_>", "execute task #%d time waiting = %d ms", taskId
                        , SystemClock.uptimeMillis() - startTime);

                final boolean needCallback = Task.this.needCallback;

                if (needCallback) {
                    // mainHandler is checked again under runLock because release nulls it under
                    // the same lock. If it is already gone, the whole task is abandoned before
                    // call.
                    if (postResult && ExecutorHolder.mainHandler != null) {
                        synchronized (runLock) {
                            if (ExecutorHolder.mainHandler == null) {
                                return;
                            }
                            ExecutorHolder.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        onPreExecute();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else {
                        try {
                            onPreExecute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Pool threads interrupted by shutdownNow skip call entirely.
                if (!Thread.currentThread().isInterrupted()) {
                    synchronized (runLock) {
                        if (!running) {
                            return;
                        }
                    }

                    T ret = null;
                    try {
                        ret = call();

                        /* Flush pending Binder commands of this thread */
                        Binder.flushPendingCommands();
                    } catch (Exception e) {
                        // ret stays null here, so onSuccess is still invoked and receives null.
                        e.printStackTrace();
                    }

                    if (!Thread.currentThread().isInterrupted()) {
                        synchronized (runLock) {
                            if (!running) return;
                        }

                        if (needCallback) {
                            final T result = ret;

                            if (postResult && ExecutorHolder.mainHandler != null) {
                                synchronized (runLock) {
                                    // If release ran in the meantime, the result is dropped
                                    // without calling onSuccess.
                                    if (ExecutorHolder.mainHandler != null) {
                                        ExecutorHolder.mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    onSuccess(result);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                }
                            } else {
                                try {
                                    onSuccess(result);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
