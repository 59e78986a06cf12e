/*
 * Fetches one ad feed in the background and slides it into a container once two things meet: the
 * host has asked for the ad to be shown, and the feed, with its image if it has one, is ready.
 * FeedLoader fetches the feed through the provider, ImageCache preloads its first image via
 * ImageRetryListener, and AdViewController picks a layout from the image shape, fills it and
 * animates it in. scheduleShow is called from the show request, from a feed with no image, and
 * from each finished image load. Whichever comes last does the layout, and the laidOut flag limits
 * this to one per reset.
 */
package com.dalrira.news.view.scroll;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.image.loader.assist.LoadFailure;
import com.dalrira.image.loader.listener.LoadListener;
import com.dalrira.news.NewsRequest;
import com.dalrira.news.R;
import android.animation.AnimatorListenerAdapter;
import com.dalrira.news.callback.LoadCallback;
import com.dalrira.news.model.FeedData;
import com.dalrira.news.model.NewsItem;
import com.dalrira.news.provider.AdProvider;
import com.dalrira.news.utils.CollectionUtils;
import com.dalrira.news.utils.ImageLoader;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.utils.ThreadUtils2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subclasses drive it through shouldShowAd, feedLoader.load and adViewController.showAd, which is
 * why these fields are package-visible.
 */
public abstract class AdScrollController {
    /**
     * Stays off until reset(true) is called; shouldShowAd reads it.
     */
    boolean enabled = false;
    FeedLoader feedLoader;
    AdViewController adViewController;
    ImageCache imageCache;

    AdScrollController(Context context, AdProvider provider, ViewGroup container) {
        NewsRequest newsRequest = provider.getRequest();
        // Without a request the loader gets a null key and null tags, which makes isUnusable true,
        // so shouldShowAd stays false.
        if (newsRequest != null) {
            feedLoader = new FeedLoader(provider, newsRequest.getAdSource(), newsRequest.getAdMids());
        } else {
            feedLoader = new FeedLoader(provider, null, null);
            logDebug("WebScrollListener init failed. newsRequest is null");
        }
        // The close button closes the current feed, if there is one, and detaches the controller,
        // so later show attempts do nothing until reset. adViewController is read when the click
        // happens, and by then the constructor has assigned it.
        container.findViewById(R.id.ad_close_btn)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FeedData feedData = feedLoader.peekFeed();
                        if (feedData != null) feedData.close(v.getContext());
                        adViewController.detach();
                    }
                });
        this.adViewController = new AdViewController(container);
        this.imageCache = new ImageCache();
    }

    /**
     * True only when the controller is enabled and the loader has both a request key and tags.
     */
    boolean shouldShowAd() {
        return enabled && !feedLoader.isUnusable();
    }

    public void reset(boolean enabled) {
        logInfo("reset start.");
        this.enabled = enabled;
        // cancelRequest runs before feedLoader.reset because reset drops the request it needs;
        // once an ad has been laid out, the request is left alone.
        if (!this.adViewController.isLaidOut()) {
            this.feedLoader.cancelRequest();
        }
        this.feedLoader.reset();
        // Hides the container, cancels any running animation and restores the attached, shown and
        // laidOut flags, so the next show starts fresh.
        this.adViewController.reset();
        this.imageCache.clear();
    }

    /**
     * Returns the src of the first image, or null when the feed, its image list or that first
     * entry is missing. An empty result leads scheduleShow to the text-only layout.
     */
    private String findImageUrl(FeedData feedData) {
        if (feedData != null) {
            List<FeedData.Image> imageList = feedData.getImageList();
            AdScrollController.logInfo("getRequestImg imageList size: %d, list: %s",
                    CollectionUtils.size(imageList), imageList);
            if (CollectionUtils.isNotEmpty(imageList)) {
                FeedData.Image image = imageList.get(0);
                if (image != null) {
                    return image.getSrc();
                }
            }
        }
        return null;
    }

    protected static void logInfo(String msg, Object... args) {
        Logger.debug("WebViewScrollable", msg, args);
    }

    private static void logDebug(String msg, Object... args) {
        Logger.error("WebViewScrollable", msg, args);
    }

    private class ImageCache {
        /**
         * Keyed by image url. Only ImageRetryListener fills it, when a load finishes; reset
         * empties it.
         */
        private ConcurrentHashMap<String, Bitmap> cache = new ConcurrentHashMap<>();

        /**
         * A null or empty url returns null without touching the map, since ConcurrentHashMap
         * rejects a null key.
         */
        private Bitmap get(String url) {
            if (TextUtils.isEmpty(url))
                return null;
            return cache.get(url);
        }

        private void clear() {
            cache.clear();
        }

        /**
         * Starts the load without a target view; the result comes back through the listener, which
         * caches it and asks for the show again.
         */
        private void preload(String imageUrl) {
            if (imageUrl != null) {
                ImageLoader.getInstance().displayImage(imageUrl, new ImageRetryListener(AdScrollController.this));
            }
        }
    }

    protected class AdViewController {
        private WeakReference<ViewGroup> containerRef;
        /**
         * The close button clears it and reset sets it again; while it is false no ad is laid out,
         * and ScrollAdView skips loading.
         */
        boolean attached = true;
        /**
         * Set once the host asks for the ad; showAd ignores repeat calls until reset.
         */
        private boolean shown = false;
        /**
         * Set when an ad layout is inflated. From then on scheduleShow returns at once, and reset
         * leaves the pending request alone.
         */
        private boolean laidOut = false;
        /**
         * Created on the first layout and reused after that; hideAd cancels it.
         */
        private ValueAnimator animator;

        private AdViewController(ViewGroup container){
            containerRef = new WeakReference<>(container);
        }
        private void detach() {
            attached = false;
            hideAd();
        }
        private synchronized void reset() {
            attached = true;
            shown = false;
            laidOut = false;
            hideAd();
        }
        private boolean isLaidOut() {
            return laidOut;
        }
        /**
         * Only the first call after a reset schedules a show; the shown flag also gates the
         * deferred work in scheduleShow.
         */
        synchronized void showAd() {
            if (!shown) {
                AdScrollController.logInfo("time to show ad.");
                shown = true;
                scheduleShow();
            }
        }

        /**
         * Returns true when the feed can be shown now: either it has no image url, which leaves
         * the bitmap null for the text layout, or its image is already cached. False means the
         * image is still loading, and its completion will call scheduleShow again.
         */
        private boolean prepareImage(PreparedFeed feedData) {
            boolean done = true;
            String imgUrl = findImageUrl(feedData.getFeed());
            if (TextUtils.isEmpty(imgUrl)) {
                AdScrollController.logInfo("try check is feed prepared. but couldn't find effective img. feedData=%s", feedData);
            } else {
                Bitmap bitmap = imageCache.get(imgUrl);
                done = bitmap != null;
                feedData.setBitmap(bitmap);
            }
            return done;
        }

        /**
         * Called from showAd, from a feed response with no image, and from each finished image
         * load. The early return and the check repeated inside the posted task stop a second
         * layout.
         */
        private void scheduleShow() {
            if (laidOut)
                return;
            ThreadUtils2.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // State may change between posting and running, so all three flags are read
                    // again here on the main thread.
                    if (attached && shown && !laidOut) {
                        FeedData feedData = feedLoader.peekFeed();
                        // With no feed yet there is nothing to show; the feed response or the
                        // image load will schedule the show again.
                        if (feedData == null)
                            return;
                        PreparedFeed preparedFeed = new PreparedFeed(feedData);
                        if (!prepareImage(preparedFeed))
                            return;
                        Bitmap bitmap = preparedFeed.getBitmap();
                        ViewGroup container = containerRef.get();
                        if (container == null)
                            return;
                        ViewGroup adDetailView = container
                                .findViewById(R.id.ad_detail);
                        // Removes any ad inflated earlier before the new layout is added.
                        adDetailView.removeAllViews();
                        adDetailView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                feedData.open(v.getContext(), v);
                            }
                        });
                        int width = 0;
                        int height = 0;
                        if (bitmap != null) {
                            width = bitmap.getWidth();
                            height = bitmap.getHeight();
                        }
                        // The ratio defaults to 1 when the bitmap is absent or has a zero side, so
                        // a zero height never reaches the division.
                        double ratio = 1;
                        if (width > 0 && height > 0)
                            ratio = (double) width / height;
                        int layout;
                        int imgType;
                        AdScrollController.logInfo("try show ad. width = %d, height = %d, ratio = %f",
                                width, height, ratio);
                        // The layout is chosen by width over height. No bitmap gives the text
                        // layout (type 5). 600x200 gives 3.0, the banner (type 1). 640x360 gives
                        // about 1.78, the big icon (type 2). 400x300 gives about 1.33, the normal
                        // icon (type 3). 200x200 gives 1.0, the small icon (type 4).
                        if (bitmap == null) {
                            layout = R.layout.qk_news_sdk_content_page_ad_text;
                            imgType = 5;
                        } else if (ratio >= 3) {//宽幅
                            layout = R.layout.qk_news_sdk_content_page_ad_banner_img;
                            imgType = 1;
                        } else if (ratio >= 1.7) {
                            layout = R.layout.qk_news_sdk_content_page_ad_single_big_icon;
                            imgType = 2;
                        } else if (ratio >= 1.3) {//普通
                            layout = R.layout.qk_news_sdk_content_page_ad_single_normal_icon;
                            imgType = 3;
                        } else {//方形
                            layout = R.layout.qk_news_sdk_content_page_ad_single_small_icon;
                            imgType = 4;
                        }
                        if (layout > 0) {
                            // Set before inflating, so any scheduleShow that arrives later returns
                            // early.
                            laidOut = true;
                            Context context = container.getContext();
                            ViewGroup.LayoutParams layoutParams = adDetailView.getLayoutParams();
                            // Margins are adjusted only when adDetailView has margin-capable
                            // layout params.
                            if (layoutParams == null
                                    || !(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
                                AdScrollController.logDebug("try set padding failed. layoutParams: %s", layoutParams);
                            } else {
                                AdScrollController.logInfo("try set padding. imgType: %d", imgType);
                                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                                // The banner spans the full width with no margin; every other
                                // layout gets the horizontal and vertical dimension margins on
                                // both sides.
                                if (imgType == 1) {
                                    marginLayoutParams.setMargins(0,0,0,0);
                                } else {
                                    int horizontal = context.getResources().getDimensionPixelSize(R.dimen.news_sdk_content_page_ad_detail_margin_horizontal);
                                    int vertical = context.getResources().getDimensionPixelSize(R.dimen.news_sdk_content_page_ad_detail_margin_vertical);
                                    marginLayoutParams.setMargins(horizontal,vertical,horizontal,vertical);
                                }
                                adDetailView.setLayoutParams(marginLayoutParams);
                            }
                            AdScrollController.logInfo("try show. getImageUri: %s",
                                    findImageUrl(feedData));
                            // With a non-null root, this inflate attaches the layout to
                            // adDetailView and returns adDetailView itself, so the lookups below
                            // search its new children.
                            View rootView = LayoutInflater.from(container.getContext())
                                    .inflate(layout, adDetailView);
                            // Each layout may lack some of these views, so each one is looked up
                            // and checked before it is used.
                            ImageView adImageView = rootView.findViewById(R.id.image);
                            if (bitmap != null && adImageView != null) {
                                adImageView.setImageDrawable(new BitmapDrawable(bitmap));
                            }
                            View titleView = rootView.findViewById(R.id.txtTitle);
                            if (titleView != null
                                    && (titleView instanceof TextView)) {
                                TextView titleTextView = (TextView) titleView;
                                String title = feedData.getTitle();
                                // An empty title sets null text, which clears whatever text the
                                // layout held.
                                if (!TextUtils.isEmpty(title)) {
                                    titleTextView.setText(title);
                                } else {
                                    titleTextView.setText(null);
                                }
                            }
                            View descView = rootView.findViewById(R.id.txtDesc);
                            if (descView != null
                                    && (descView instanceof TextView)) {
                                TextView descTextView = (TextView) descView;
                                String description = feedData.getDescription();
                                if (!TextUtils.isEmpty(description)) {
                                    descTextView.setText(description);
                                } else {
                                    descTextView.setText(null);
                                }
                            }

                            // Called only after the views are filled and the margins are set.
                            feedData.show(context, adDetailView, feedData.getPosition());
                            if (animator == null) {
                                int offset = context.getResources().getDimensionPixelSize(R.dimen.news_sdk_content_page_ad_big_icon_height);
                                // The slide starts 1.2 times the big icon height below its final
                                // place. With a 100 px dimension it starts at 120 px; casting
                                // truncates, so 101 px gives 121.
                                int end = (int) (offset * 1.2);
                                animator = ValueAnimator.ofInt(end, 0);
                                animator.setDuration(500);
                                animator.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        ViewGroup container = containerRef.get();
                                        if (container != null)
                                            container.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                    }
                                });
                                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        // Each frame offsets the container by the current value,
                                        // reaching 0 after 500 ms.
                                        ViewGroup container = containerRef.get();
                                        if (container != null)
                                            container.setTranslationY((Integer) animation.getAnimatedValue());
                                    }
                                });
                            }
                            // Runs each time an ad is laid out, including after a reset, and
                            // reuses the single animator.
                            animator.start();
                        } else {
                            container.setVisibility(View.GONE);
                            laidOut = false;
                        }
                    }
                }
            });
        }

        /**
         * Hides the container and stops any animation in progress; the container reference may
         * already have been cleared.
         */
        private void hideAd() {
            ViewGroup container = containerRef.get();
            if (container != null) {
                container.setVisibility(View.GONE);
            }
            if (animator != null) animator.cancel();
        }
    }

    /**
     * Fetches the ad feed at most once between resets and keeps the returned list; only its first
     * entry is ever shown.
     */
    protected class FeedLoader {
        private NewsItem request = null;
        private final List<FeedData> feedList = new ArrayList<FeedData>();
        private boolean loading = false;
        private boolean loaded = false;
        private int loadCount = 0;

        private AdProvider provider;
        private String requestKey;
        private List<String> tags;

        private FeedLoader(AdProvider provider, String requestKey, List<String> tags) {
            this.provider = provider;
            this.requestKey = requestKey;
            this.tags = tags;
        }

        /**
         * With a missing request key or an empty tag list, shouldShowAd returns false.
         */
        protected boolean isUnusable() {
            return TextUtils.isEmpty(requestKey) || CollectionUtils.isEmpty(tags);
        }

        /**
         * Drops the request and the feed list and zeroes loadCount, so load can fetch again.
         */
        private synchronized void reset() {
            request = null;
            feedList.clear();
            loaded = false;
            loadCount = 0;
        }
        /**
         * Passes the outstanding request to the provider's sendEvent only when no ad from it has
         * been laid out.
         */
        private void cancelRequest() {
            if (request != null && !adViewController.isLaidOut()) {
                provider.sendEvent(request);
            }
        }

        /**
         * Locks on feedList, the same lock the response handler holds while it replaces the list's
         * contents.
         */
        private FeedData peekFeed() {
            synchronized (feedList) {
                return CollectionUtils.isNotEmpty(feedList) ? feedList.get(0) : null;
            }
        }
        synchronized void load() {
            // Only one fetch per reset: loadCount reaches 1 on the first call and only reset
            // zeroes it, so even a failed or empty response blocks further calls.
            if (!(loading || loaded) && loadCount < 1) {
                logInfo("tryLoad() start.");
                loading = true;
                loadCount++;
                request = new NewsItem(0, 2, requestKey,
                                        null, tags, 1, 0, 1, false, false);

                provider.fetchAd(request, new LoadCallback<NewsItem>() {
                    @Override
                    public void onResponse(NewsItem response) {
                        List<FeedData> list = response.getFeedList();
                        logInfo("onResponse() start. feed size=%d", CollectionUtils.size(list));
                        // An empty response leaves loaded false and the list untouched, so nothing
                        // is scheduled.
                        if (!CollectionUtils.isEmpty(list)) {
                            loaded = true;
                            synchronized (feedList) {
                                feedList.clear();
                                feedList.addAll(list);
                            }
                            FeedData feedData = peekFeed();
                            String imgUrl = findImageUrl(feedData);
                            // A feed with no image can be shown at once as text; otherwise the
                            // image is preloaded, and its completion schedules the show.
                            if (TextUtils.isEmpty(imgUrl)) {
                                logInfo("before load img. couldn't get effective img url. feedData:%s", feedData);
                                adViewController.scheduleShow();
                            } else {
                                logInfo("before load img. try load img. url=%s, feedData=%s", imgUrl, feedData);
                                imageCache.preload(imgUrl);
                            }
                        }
                        // Cleared after success and, below, after failure; from then on loadCount
                        // alone blocks another fetch.
                        loading = false;
                    }

                    @Override
                    public void onFailure(int code, String desc) {
                        loading = false;
                    }
                });

            }
        }
    }

    /**
     * Carries a feed and the cached bitmap found for it during one show attempt.
     */
    private static class PreparedFeed {
        private FeedData feed;
        private Bitmap bitmap;

        private PreparedFeed(FeedData feed) {
            this.feed = feed;
        }
        private FeedData getFeed() {
            return feed;
        }
        private Bitmap getBitmap() {
            return bitmap;
        }
        private void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    /**
     * Tracks the attempts for one image url across retries, because the same listener instance is
     * passed back to the loader each time.
     */
    private static class ImageRetryListener implements LoadListener {
        /**
         * Held weakly so a pending image load does not keep the controller reachable; if the
         * controller has been collected, the result is dropped.
         */
        private WeakReference<AdScrollController> adRef;
        private int retryCount = 0;

        private ImageRetryListener(AdScrollController adScrollController) {
            this.adRef = new WeakReference<AdScrollController>(adScrollController);
        }

        /**
         * Retries while fewer than three loads have been counted by onLoadingStarted. A failure
         * after the first or second start retries; after the third it stops, so an image gets at
         * most three attempts.
         */
        private void retryLoad(String url) {
            if (TextUtils.isEmpty(url)) {
                Logger.error("WebViewScrollable", "tryLoadAgain but url is null.");
            } else if (retryCount < 3) {
                ImageLoader.getInstance().displayImage(url, this);
            }
        }

        @Override
        public void onLoadingStarted(String url, View view) {
            retryCount++;
        }

        @Override
        public void onLoadingFailed(String url, View view, LoadFailure failReason) {
            retryLoad(url);
        }

        @Override
        public void onLoadingComplete(String url, View view, Bitmap bitmap) {
            // A completion without a bitmap counts as a failure and takes the same retry path.
            if (bitmap == null) {
                retryLoad(url);
            } else {
                AdScrollController adScrollController = adRef.get();
                if (adScrollController != null) {
                    // Caches the bitmap under the loaded url, the key prepareImage looks up
                    // through findImageUrl, then asks for a show, which lays out the ad if it was
                    // already requested.
                    adScrollController.imageCache.cache.put(url, bitmap);
                    adScrollController.adViewController.scheduleShow();
                }
            }
        }

        @Override
        public void onLoadingCancelled(String url, View view) {
            // A cancelled load is only logged and is not retried.
            Logger.warn("WebViewScrollable", "onLoadingCancelled url=%s", url);
        }
    }
}
