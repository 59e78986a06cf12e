/*
 * Describes one feed load request, adding an operation code and refresh options to the flags and
 * item list inherited from FeedState. The constructor always sets action flag bit 1. finish marks
 * the request done, and no method here clears that mark again.
 */
package com.dalrira.news.model;

/**
 * Desc: 新闻卡片请求封装
 */
public class FeedRequest extends FeedState {

    private int operation = 1; // 请求类型
    private boolean loadCache = false; // 是否加载缓存
    private boolean refreshed = false; // 是否是刷新请求
    private boolean firstRequest = false;
    private boolean pinned = false; // 是否置顶刷新
    private boolean cleared = false; // 是否清空刷新

    private boolean finished = false; // 是否已完成

    /**
     * Sets bit 1 in the inherited action flags before storing the operation, so hasActionFlag(1)
     * holds for every request; the field's initial value 1 is always overwritten here.
     */
    public FeedRequest(int operation) {
        addActionFlag(1);
        this.operation = operation;
    }

    public void finish() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    public int getOperation() {
        return operation;
    }

    public boolean isLoadCache() {
        return loadCache;
    }

    public boolean isRefreshed() {
        return refreshed;
    }

    public FeedRequest setRefreshed(boolean refreshed) {
        this.refreshed = refreshed;
        return this;
    }

    public FeedRequest setFirstRequest(boolean firstRequest) {
        this.firstRequest = firstRequest;
        return this;
    }

    public boolean isPinned() {
        return pinned;
    }

    public FeedRequest setPinned(boolean pinned) {
        this.pinned = pinned;
        return this;
    }

    public boolean isCleared() {
        return cleared;
    }

    public FeedRequest setCleared(boolean cleared) {
        this.cleared = cleared;
        return this;
    }

    @Override
    public String toString() {
        // Appends operation, loadCache and firstRequest to the flag text from FeedState;
        // refreshed, pinned, cleared and finished are not printed.
        return super.toString() +
                ", mOperation: " + operation +
                ", mLoadCache: " + loadCache +
                ", firstRequest: " + firstRequest;
    }
}
