package com.dalrira.news.common2;

/**
 * Lifecycle of the host screen that shows the news: start/stop when it is shown or hidden,
 * enter/leave when the user comes to or goes from it, destroy at the end.
 */
public interface HostLifeListener {
    void start();

    void stop();

    void destroy();

    void enter();

    void leave();
}
