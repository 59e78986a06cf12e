/*
 * Hosts a WeakWebView that loads a given URL and drives a progress bar, a lazily inflated error
 * view, an optional title listener and optional scroll-ad views from the page's load events. The
 * constructor decides once whether ads exist: it builds an AdProvider only for a shared request
 * whose ad source is "reaper", and initialises it on TaskExecutor. onCreateView then builds the
 * WebView and, when a provider exists, the ScrollAdView; onViewCreated reads the arguments and
 * loads the first URL, so arguments must be set before the fragment is attached, as embed does.
 * WebView events reach the fragment through FragmentWebListener, and onDestroy tears down the
 * WebView and the provider.
 */
package com.dalrira.news.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.dalrira.news.NewsRequest;
import com.dalrira.news.R;
import com.dalrira.news.annotation.KeepSource;
import com.dalrira.news.provider.AdProvider;
import com.dalrira.news.utils.NetworkUtils;
import com.dalrira.news.utils.TaskExecutor;
import com.dalrira.news.utils.WebDownloadHelper;
import com.dalrira.news.utils.Logger;
import com.dalrira.news.view.scroll.AdScrollController;
import com.dalrira.news.view.scroll.ScrollAdListener;
import com.dalrira.news.view.scroll.ScrollAdView;
import com.dalrira.news.view.scroll.ViewportListener;
import com.dalrira.news.view.widget.NewsErrorView;
import com.dalrira.news.view.widget.WeakWebView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class  NewsBrowserFragment extends Fragment implements ViewportListener {
    @KeepSource
    public static final String KEY_URL = "url";
    @KeepSource
    public static final String KEY_TITLE = "title";
    @KeepSource
    public static final String KEY_CONTENT_AD = "contentAd";

    private WeakWebView webView;
    private ProgressBar progressBar;
    private NewsErrorView errorView;
    private ViewStub errorStub;
    private OnTitleChangeListener  titleListener;

    /**
     * Last value passed to loadUrl; onPageStart hands it to the ad controller on every page start.
     */
    private boolean contentAd = false;
    private ViewportListener viewportListener;
    private FragmentWebListener webListener;
    private AdScrollController adScrollController;
    private ScrollAdListener scrollAdListener;
    private AdProvider adProvider;
    /**
     * Last requested URL, kept for logging by reloadUrl.
     */
    private String url;

    public NewsBrowserFragment() {
        NewsRequest request = AdProvider.getSharedRequest();
        // The provider is fixed at construction, before onCreateView runs, so initViews already
        // knows whether to build the ad view; without a matching request both ad fields stay null
        // and every ad call below is skipped.
        if (request != null && "reaper".equals(request.getAdSource())) {
            adProvider = new AdProvider(request);
        } else {
            log("initContentPageAd failed. support reaper only");
        }

        if (adProvider != null) {
            // A final local copy is captured by the background task, and provider.init() runs off
            // the caller's thread without a result callback.
            final AdProvider provider = adProvider;
            TaskExecutor.post(new TaskExecutor.NoCallbackTask<Object>() {
                @Override
                public Object call() throws Exception {
                    provider.init();
                    return null;
                }
            });
        }
    }

    @KeepSource
    public static Bundle createArguments(String url, String title, boolean contentAd) {
        Bundle args = new Bundle();
        args.putBoolean(KEY_CONTENT_AD, contentAd);
        args.putString(KEY_URL, url);
        args.putString(KEY_TITLE, title);
        return args;
    }

    private static void log(String msg, Object... args) {
        Logger.debug("NewsBrowserFragment", msg, args);
    }

    @KeepSource
    public static NewsBrowserFragment embed(FragmentActivity activity, @ IdRes int id, @NonNull Bundle args) {
        NewsBrowserFragment fragment = new NewsBrowserFragment();
        // Arguments must be in place before the transaction runs, because readArguments reads them
        // in onViewCreated.
        fragment.setArguments(args);
        log("embed bundle =%s", args);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(id, fragment)
                .commit();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.qk_news_sdk_fragment_news_browser, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        readArguments();
        loadInitialUrl();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses this WebView's own processing while the fragment is not in the foreground.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        // resumeTimers resumes JavaScript timers for every WebView in the process, not only this
        // one.
        webView.resumeTimers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The WebView is detached from its parent before being destroyed, and its listener is
            // cleared so no callbacks reach the fragment during teardown.
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.removeAllViews();
            webView.setTag(null);
            if (adScrollController != null) {
                // reset(false) is the same call onPageStart makes with contentAd, here with ads
                // off.
                adScrollController.reset(false);
            }
            webView.setListener(null);
            webView.destroy();
        } catch (Throwable e) {
        }

        try {
            if (adProvider != null) {
                adProvider.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        clearConfigCallback();

        log("webView destroyed");
    }

    // Clears the static sConfigCallback held by the WebView internals via reflection
    public void clearConfigCallback() {
        // Before Jelly Bean the static field is reached through the declared types of
        // WebView.mWebViewCore and then mBrowserFrame; from Jelly Bean on, BrowserFrame is looked
        // up by name. A build that lacks these fields throws, and the exception is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Field field = WebView.class.getDeclaredField("mWebViewCore");
                field = field.getType().getDeclaredField("mBrowserFrame");
                field = field.getType().getDeclaredField("sConfigCallback");
                field.setAccessible(true);
                // Passing null as the target writes the static field itself.
                field.set(null, null);

            } catch (Exception e) {

            }
        } else {

            try {
                Field sConfigCallback = Class.forName("android.webkit.BrowserFrame")
                        .getDeclaredField("sConfigCallback");


                if (sConfigCallback != null) {
                    sConfigCallback.setAccessible(true);
                    sConfigCallback.set(null, null);
                }
            } catch (Exception e) {

            }
        }
    }

    private void initViews(View view) {
        ViewGroup webViewContainer = ((ViewGroup) view.findViewById(R.id.webViewContainer));

        // The WebView is created in code with the activity as context and fills the container; the
        // fragment is therefore only usable while attached to an activity.
        webView = new WeakWebView(getActivity());
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        webViewContainer.addView(webView);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        errorStub = (ViewStub) view.findViewById(R.id.newsErrorViewStub);

        ViewGroup adContainer = ((ViewGroup) view.findViewById(R.id.adContainer));

        if (adProvider != null) {
            // init ad position container
            ScrollAdView scrollAdView = new ScrollAdView(getContext(), adProvider, adContainer);
            adScrollController = scrollAdView;
            scrollAdListener = scrollAdView;
        }

        // Runs last because it configures the WebView created above.
        initWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // The listener is created once here and reattached on every loadUrl and reloadUrl.
        webListener = new FragmentWebListener(getActivity(), this);
        webView.requestFocusFromTouch();
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setPluginState(WebSettings.PluginState.ON);
        ws.setAllowFileAccess(true);
        ws.setAppCacheEnabled(true);
        ws.setUseWideViewPort(true);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        ws.setLoadWithOverviewMode(true);

        ws.setDomStorageEnabled(true);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setDatabaseEnabled(true);
        ws.setDefaultTextEncodingName("utf-8");
        ws.setSavePassword(true);
        ws.setSaveFormData(true);

        ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Each setCacheMode call replaces the previous one, so pages load with LOAD_DEFAULT.
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Pages loaded from file URLs may not read other file or web origins, while plain file
        // access stays enabled by the call above.
        ws.setAllowUniversalAccessFromFileURLs(false);
        ws.setAllowFileAccessFromFileURLs(false);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ws.setMediaPlaybackRequiresUserGesture(false);
        }

        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            ws.setDisplayZoomControls(false);
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, HTTP resources are allowed inside HTTPS pages.
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        CookieManager.getInstance().setAcceptCookie(true);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are accepted for this WebView only; file-scheme cookies are
            // switched on process-wide.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            CookieManager.setAcceptFileSchemeCookies(true);
        }

        webView.resumeTimers();
    }

    private void readArguments() {
        // getArguments must not be null here; embed always sets them, and contentAd defaults to
        // false when absent.
        url = getArguments().getString(KEY_URL);
        contentAd = getArguments().getBoolean(KEY_CONTENT_AD, false);
        log("mShowContentAd: %b", contentAd);
    }

    private void loadInitialUrl() {
        // With no URL the WebView stays blank and no load events fire.
        if (url != null) {
            loadUrl(url, contentAd);
        }
    }

    @KeepSource
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    @KeepSource
    public void goBack() {
        webView.goBack();
    }

    @KeepSource
    public boolean tryGoBack() {
        log("tryGoBack");
        boolean result = false;
        if (canGoBack()) {
            log("goBack ");
            webView.goBack();
            result = true;
        }
        return result;
    }

    @KeepSource
    public void loadUrl(String url) {
        loadUrl(url, false);
    }

    @KeepSource
    public void loadUrl(String url, boolean contentAd) {
        log("on loadUrl url=%s, showContentAd=%b", url, contentAd);
        // The URL and ad flag are stored first so that reloadUrl and onPageStart use the values of
        // the latest request.
        this.url = url;
        this.contentAd = contentAd;
        // false clears only the in-memory cache; cached files on disk are kept.
        webView.clearCache(false);
        // The listener is reattached each time, so load events keep arriving even after
        // setListener(null) was called.
        webView.setListener(webListener);
        webView.loadUrl(url);
    }

    @KeepSource
    private void reloadUrl() {
        log("on reloadUrl url=%s", url);
        webView.setListener(webListener);
        webView.reload();
    }

    @Override
    public void onScrollChanged2(int l, int t, int oldl, int oldt) {
        // Scroll events are passed on only when a viewport listener has been set.
        if (viewportListener != null) {
            viewportListener.onScrollChanged2(l, t, oldl, oldt);
        }
    }

    private class FragmentWebListener extends WeakWebView.WebViewListener implements ViewportListener {
        /**
         * Every callback reads the fragment through this weak reference and does nothing once it
         * has been cleared.
         */
        WeakReference<NewsBrowserFragment> fragmentRef;

        FragmentWebListener(Activity activity, NewsBrowserFragment fragment) {
            super(activity);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onScrollChanged2(int l, int t, int oldl, int oldt) {
            NewsBrowserFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.onScrollChanged2(l, t, oldl, oldt);
            }

            // The fragment is notified first, then the base listener handles the scroll as well.
            super.onScrollChanged2(l, t, oldl, oldt);
        }

        @Override
        public void onStart() {
            NewsBrowserFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.onPageStart();
            }
        }

        @Override
        public void onProgress(int newProgress) {
            NewsBrowserFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.progressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onError(int code, String url) {
            log("onError code=%d,url=%s", code, url);
            NewsBrowserFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showError(code);
            }
        }

        @Override
        public void onTitle(String title) {
            NewsBrowserFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.dispatchTitle(title);
            }
        }

        @Override
        public void onFinish(boolean success) {
            NewsBrowserFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.onLoadingFinish(success);
            }
        }
    }

    public void onPageStart() {
        if (adScrollController != null) {
            // Each new page resets the ad controller with the current contentAd flag and marks
            // scrolling idle before any scroll events arrive.
            adScrollController.reset(contentAd);
        }

        if (scrollAdListener != null) {
            scrollAdListener.onScrollIdle();
        }

        WebDownloadHelper.tryRequestConfig(getContext());

        progressBar.setVisibility(View.VISIBLE);
        // Makes the WebView visible again, undoing the INVISIBLE state set by showError on a
        // previous failure.
        webView.setVisibility(View.VISIBLE);
    }

    public void onLoadingFinish(boolean success) {
        log("onLoadingFinish success=%s", success);

        // A failed load changes nothing here; the error path goes through showError instead.
        if (success) {
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);

            if (errorView != null) {
                errorView.hideError();
            }

            if (scrollAdListener != null) {
                scrollAdListener.onVisibilityChanged(success);
            }
        }
    }

    public NewsBrowserFragment setOnTitleChangeListener(OnTitleChangeListener listener){
        this.titleListener = listener;
        return  this;
    }

    public void dispatchTitle(String title){
        // Titles are dropped when no listener is set; the activity also ignores empty titles.
        if(titleListener != null){
            titleListener.onTitleChange(title);
        }
    }

    public void showError(int error) {
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.INVISIBLE);

        // A ViewStub can be inflated only once, so the error view is created on the first error
        // and reused afterwards.
        if (errorView == null) {
            errorView = ((NewsErrorView) errorStub.inflate());
            errorView.setOnRetryListener(new NewsErrorView.OnRetryListener() {
                @Override
                public void onRetry() {
                    log("on retry Click");
                    retry();
                }
            });
        }

        // A network error shows "bad request" when a connection exists and "bad net" when the
        // device is offline.
        if (error == FragmentWebListener.NETWORK_ERROR) {
            if (NetworkUtils.isNetworkConnected(getContext())) {
                errorView.showBadRequest();
            } else {
                errorView.showBadNet();
            }
        }

        // Codes other than NETWORK_ERROR, UNKNOWN_ERROR and NO_ERROR still hide the page and
        // progress bar but leave the error view in its previous state.
        if (error == FragmentWebListener.UNKNOWN_ERROR || error == FragmentWebListener.NO_ERROR) {
            errorView.showBadRequest();
        }
    }

    public void retry(){
        log("onRetry");
        // Retry reloads the current page; a successful finish then hides the error view through
        // onLoadingFinish.
        reloadUrl();
    }

    public interface OnTitleChangeListener{
        void onTitleChange(String title);
    }
}
