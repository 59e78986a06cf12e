/*
 * Holds one news entry: request id, source, type, page list, size, position and flags, on top of
 * what FeedState supplies. The nine-argument constructor sets every field a constructor takes. The
 * ten-argument one delegates to it and then attaches the page list. Offset, read, priority and tag
 * change only through their setters.
 */
package com.dalrira.news.model;

import java.util.List;

public class NewsItem extends FeedState {
    private int requestId;
    /**
     * Starts at 0 because no constructor assigns it, so only setOffset changes it.
     */
    private int offset = 0;
    /**
     * The defaults of 1 here and on index never survive construction, because both constructors
     * assign pageSize and index.
     */
    private int pageSize = 1;
    private String source;
    private String type;
    private List<String> pages;
    private int width;
    private int height;
    private int index = 1;
    private String tag;
    private boolean cached = false;
    private boolean sticky = false;
    private boolean read = false;
    private int priority = 0;

    /**
     * Delegates first so every scalar field is set, then stores the caller's list reference as is,
     * without copying it. Later changes the caller makes to that list therefore show through
     * getPages.
     */
    public NewsItem(int requestId, final int pageSize, final String source,
                    final String type,List<String> pages, int width, int height,
                    int index, boolean cached, boolean sticky) {
        this(requestId, pageSize, source, type, width, height, index, cached, sticky);
        this.pages = pages;
    }

    public NewsItem(int requestId, final int pageSize, final String source, final String type,
                    int width, int height, int index, boolean cached, boolean sticky) {
        this.requestId = requestId;
        this.pageSize = pageSize;
        this.source = source;
        this.type = type;
        this.width = width;
        this.height = height;
        this.index = index;
        this.cached = cached;
        this.sticky = sticky;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getRequestId() {
        return requestId;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Returns this, so the offset can be set in the same expression that builds the item, e.g. new
     * NewsItem(...).setOffset(20).
     */
    public NewsItem setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public String getSource() {
        return source;
    }

    public String getType() {
        return type;
    }

    /**
     * Null when the item was built with the nine-argument constructor.
     */
    public List<String> getPages() {
        return pages;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getIndex() {
        return index;
    }

    public boolean isSticky() {
        return sticky;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Appends only requestId, source and type after the superclass text, each preceded by ", ".
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(super.toString())
          .append(", requestId: ").append(requestId)
          .append(", source: ").append(source)
          .append(", type: ").append(type);
        return sb.toString();
    }
}
