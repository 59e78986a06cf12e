/*
 * Stand-in (not part of the product): where the web downloader (see WebDownloaderManager) reports its events.
 */
package com.dalrira.lib.webdownloader.inter;

import java.util.HashMap;

public interface EventCallback {
    void onEvent(String eventId, HashMap args);
}
