/*
 * Connects page events to the ad controller. A scroll that comes to rest starts the feed fetch,
 * which runs once per reset, and becoming visible asks for the ad to be shown. Both are ignored
 * while the controller is disabled or lacks a request key and tags.
 */
package com.dalrira.news.view.scroll;

import android.content.Context;
import android.view.ViewGroup;

import com.dalrira.news.provider.AdProvider;

public class ScrollAdView extends AdScrollController implements ScrollAdListener {

    public ScrollAdView(Context context, AdProvider provider, ViewGroup rootView) {
        super(context, provider, rootView);
    }

    @Override
    public void onScrollIdle() {
        // A closed ad, with attached false, also stops fetching until reset.
        if (!shouldShowAd() || !adViewController.attached) {
            return;
        }

        feedLoader.load();
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        if (isVisible) {
            if (!shouldShowAd()) {
                return;
            }
            adViewController.showAd();
        }
    }
}
