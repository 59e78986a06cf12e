/*
 * Keeps one page counter per category, shared by the whole process, for loading forward and
 * backward pages. After a response succeeds, updatePageNum records the category and sets a flag to
 * move that category's next or previous page. The next getPageNum applies the flag once and
 * returns the new number, so a page number moves only after the request for the current one
 * succeeded. getLastPageNum reports the most recent page of the category last passed to
 * updatePageNum.
 */
package com.dalrira.news.feed.res.toutiao2;

import com.dalrira.news.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class PageNumTracker {
    /**
     * Filled lazily by getPageState; the HashMap is not synchronised.
     */
    private Map<String, PageState> pageStates = new HashMap<>();
    private String mLastCat;

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile PageNumTracker instance;
    private PageNumTracker() {
    }

    public static PageNumTracker getInstance() {
        if (instance == null) {
            synchronized (PageNumTracker.class) {
                if (instance == null) {
                    instance = new PageNumTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Returns 1 while no category has gone through updatePageNum, because getPageState(null) gives
     * null.
     */
    public int getLastPageNum() {
        PageState pageState = getPageState(mLastCat);
        int pageNum = 1;
        if (pageState != null) {
            pageNum = pageState.pageNum;
        }
        Logger.debug("AppGlobal", "lastPageNum mLastCat=%s, pageNum=%d", mLastCat, pageNum);
        return pageNum;
    }

    /**
     * Operation 2 flags a forward step and 1 a backward step; any other value only records the
     * category.
     */
    public void updatePageNum(String cat, int operation) {
        Logger.debug("AppGlobal", "updatePageNum cat=%s, operation=%d", cat, operation);
        mLastCat = cat;
        PageState pageState = getPageState(cat);
        if (pageState == null) {
            return;
        }
        if (operation == 2) {
            pageState.needIncrement = true;
        }
        if (operation == 1) {
            pageState.needDecrement = true;
        }
    }

    /**
     * Example for a new category: a forward call returns 1 and a backward call returns -1. After
     * updatePageNum(cat, 2) the next forward call returns 2, and after updatePageNum(cat, 1) the
     * next backward call returns -2.
     */
    public int getPageNum(String cat, int operation) {
        PageState pageState = getPageState(cat);
        int pageNum = 1;

        if (pageState == null) {
            pageNum = 1;
        } else {
            // operation 2 moves forward through pages, any other value moves backward
            if (operation == 2) {
                if (pageState.needIncrement) {
                    pageState.nextPage += 1;
                    pageState.needIncrement = false;
                }
                pageState.pageNum = pageState.nextPage;
            } else {
                if (pageState.needDecrement) {
                    pageState.prevPage -= 1;
                    pageState.needDecrement = false;
                }
                pageState.pageNum = pageState.prevPage;
            }
            pageNum = pageState.pageNum;
        }
        Logger.debug("AppGlobal", "getPageNum cat=%s, operation=%d, pageNum=%d", cat, operation, pageNum);

        return pageNum;
    }

    /**
     * Package-private so the factory can reset a category. It returns null only for a null
     * category and creates state for any category it has not seen.
     */
    PageState getPageState(String cat) {
        if (cat == null) {
            return null;
        } else {
            PageState pageState = pageStates.get(cat);
            if (pageState == null) {
                pageState = new PageState();
                pageStates.put(cat, pageState);
            }
            return pageState;
        }
    }

    /**
     * nextPage and prevPage start at 1 and -1 and move apart, so forward pages are positive and
     * backward pages are negative.
     */
    static class PageState {
        int nextPage = 1;
        int prevPage = -1;
        boolean needIncrement = false;
        boolean needDecrement = false;
        int pageNum;

        void reset() {
            Logger.debug("AppGlobal", "page reset");
            // pageNum stays 0 until the next getPageNum sets it again.
            pageNum = 0;
            nextPage = 1;
            prevPage = -1;
            needIncrement = false;
            needDecrement = false;
        }
    }
}
