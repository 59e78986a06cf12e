/*
 * Holds bitwise action and result flags plus the feed item list of a request; flags can only be
 * added here, never removed.
 */
package com.dalrira.news.model;

import java.util.List;

/**
 * Desc: 新闻卡片请求状态封装
 */
public class FeedState {

    private int actionFlag = 0; // 动作标识
    private int resultFlag = 0; // 结果标识

    private List<FeedData> feedList;

    public void addActionFlag(int flag) {
        actionFlag |= flag;
    }

    public void addResultFlag(int flag) {
        resultFlag |= flag;
    }

    public boolean hasActionFlag(int flag) {
        // True only if every bit of flag is set: with actionFlag 3, hasActionFlag(5) is false, and
        // a flag of 0 always gives true.
        return flag == (actionFlag & flag);
    }

    public boolean hasResultFlag(int flag) {
        return flag == (resultFlag & flag);
    }

    public void setFeedList(List<FeedData> list) {
        feedList = list;
    }

    public List<FeedData> getFeedList() {
        return feedList;
    }

    @Override
    public String toString() {
        return "actionFlag: " + actionFlag + ", resultFlag: " + resultFlag;
    }
}
