/*
 * Shows a web page inside a fragment. showIn places the fragment in a container, onCreateView
 * builds a WeakWebView in code and sets it up, and onViewCreated reads the URL argument and starts
 * loading. A private listener passes load start, progress, title, finish and error callbacks back
 * to the fragment. Those callbacks switch between the progress bar, the page and an error view
 * that is inflated on first use. The web view exists only once onCreateView has run, so the
 * lifecycle and navigation methods depend on that order, and onDestroy detaches and destroys it.
 */
package com.dalrira.powermaster.activities.features.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.R;
import com.dalrira.powermaster.clean.PowerMasterUtils;
import com.dalrira.powermaster.widgets.NewsErrorView;
import com.dalrira.powermaster.widgets.WeakWebView;

import java.lang.ref.WeakReference;

public class NewsBrowserFragment extends Fragment {
    public static final String ARG_URL = "url";
    public static final String ARG_TITLE = "title";

    private WeakWebView webView;
    private ViewStub errorViewStub;
    private NewsErrorView errorView;
    private ProgressBar progressBar;

    private String currentUrl;

    private OnTitleChangeListener titleChangeListener;
    private FragmentListener webListener;

    /**
     * Builds the Bundle that showIn takes, under the same keys that readArguments reads back.
     */
    public static Bundle createArguments(String url, String title) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_TITLE, title);
        return args;
    }

    /**
     * replace removes any fragment already in the container, and commit runs later rather than at
     * once, so the returned fragment has no view yet. Callers must wait for its view before
     * calling loadUrl or the navigation methods, which use webView directly.
     */
    public static NewsBrowserFragment showIn(FragmentActivity activity, @IdRes int containerId,
                                             @NonNull Bundle arguments) {
        NewsBrowserFragment fragment = new NewsBrowserFragment();
        fragment.setArguments(arguments);
        activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(containerId, fragment)
                .commit();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.qk_news_sdk_fragment_news_browser, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // readArguments has to come first because it sets currentUrl. Arguments must be set, as
        // showIn does, and a missing URL leaves the page blank.
        readArguments();
        loadInitialUrl();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches the view from its parent before destroy(). The listener is cleared so that no
        // late callbacks reach this fragment. Any failure during teardown is only logged, so
        // destroying the fragment cannot crash.
        try {
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.removeAllViews();
            webView.setTag(null);
            webView.setWebViewListener(null);
            webView.destroy();
        } catch (Throwable e) {
            Log.e(Constants.TAG, e.toString());
        }
    }

    private void initViews(View fragmentView) {
        ViewGroup webViewContainer = (ViewGroup) fragmentView.findViewById(R.id.webViewContainer);

        // The web view is built from the activity context rather than from the layout, and it is
        // sized to fill its container.
        webView = new WeakWebView(getActivity());
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webViewContainer.addView(webView);

        progressBar = (ProgressBar) fragmentView.findViewById(R.id.progressBar);
        errorViewStub = (ViewStub) fragmentView.findViewById(R.id.newsErrorViewStub);
        // The stub's layout must be set before it inflates, which happens only in showError.
        errorViewStub.setLayoutResource(R.layout.news_error_view_app);

        initWebSettings();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebSettings() {
        // The listener is created here but attached to the view only in loadUrl and reloadPage.
        webListener = new FragmentListener(getContext(), this);
        webView.requestFocusFromTouch();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        CookieManager.getInstance().setAcceptCookie(true);
        // setMediaPlaybackRequiresUserGesture exists only from API 17, so it is guarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        // Mixed-content and third-party cookie settings exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            CookieManager.setAcceptFileSchemeCookies(true);
        }
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    private void readArguments() {
        Bundle args = getArguments();
        currentUrl = args.getString(ARG_URL);
    }

    private void loadInitialUrl() {
        if (currentUrl != null) {
            loadUrl(currentUrl);
        }
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    /**
     * Returns true when it navigated back, so a caller's back handling can tell whether the press
     * was used up.
     */
    public boolean goBackIfPossible() {
        if (canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * clearCache(false) drops only the in-memory cache. The listener is attached again on every
     * load because onDestroy sets it to null.
     */
    public void loadUrl(String url) {
        currentUrl = url;
        webView.clearCache(false);
        webView.setWebViewListener(webListener);
        webView.loadUrl(url);
    }

    /**
     * Unlike loadUrl, this does not clear the cache and keeps currentUrl unchanged.
     */
    private void reloadPage() {
        webView.setWebViewListener(webListener);
        webView.reload();
    }

    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * A failed load changes nothing here; onError has already shown the error view.
     */
    public void showContentIfLoaded(boolean success) {
        if (success) {
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            if (errorView != null) {
                errorView.gone();
            }
        }
    }

    /**
     * Each callback looks up the fragment through fragmentRef and does nothing once that reference
     * is cleared.
     */
    private class FragmentListener extends WeakWebView.WebViewListener {
        WeakReference<NewsBrowserFragment> fragmentRef;

        FragmentListener(Context context, NewsBrowserFragment fragment) {
            super(context);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onStart() {
            NewsBrowserFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showLoading();
            }
        }

        @Override
        public void onProgress(int progress) {
            NewsBrowserFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.progressBar.setProgress(progress);
                // A value of 100 hides the bar; for example, 40 only moves the bar and leaves it
                // showing.
                if (progress == 100) {
                    fragment.progressBar.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onError(int errorCode, String url) {
            // Logs the failing code and URL before any view change, so the failure is recorded
            // even when the fragment is gone.
            Log.e(Constants.TAG, String.format("onError code=%d,url=%s", errorCode, url));
            NewsBrowserFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showError(errorCode);
            }
        }

        @Override
        public void onTitle(String title) {
            NewsBrowserFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.notifyTitleChange(title);
            }
        }

        @Override
        public void onFinish(boolean success) {
            NewsBrowserFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showContentIfLoaded(success);
            }
        }
    }

    /**
     * Returns this so the call can be chained right after showIn.
     */
    public NewsBrowserFragment setOnTitleChangeListener(OnTitleChangeListener listener) {
        titleChangeListener = listener;
        return this;
    }

    public void notifyTitleChange(String title) {
        if (titleChangeListener != null) {
            titleChangeListener.onTitleChange(title);
        }
    }

    public interface OnTitleChangeListener {
        void onTitleChange(String title);
    }

    public void showError(int errorCode) {
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);

        // A ViewStub can inflate only once, so the inflated view is kept in errorView and reused.
        // The retry listener is set only at that first inflation.
        if (errorView == null) {
            errorView = (NewsErrorView) errorViewStub.inflate();
            errorView.setOnRetryClickListener(new NewsErrorView.OnRetryClickListener() {
                @Override
                public void onRetryClick() {
                    retryLoad();
                }
            });
        }
        // A network error with a connection present is treated as a bad request; without a
        // connection it is shown as a bad network.
        if (errorCode == FragmentListener.NETWORK_ERROR) {
            if (PowerMasterUtils.isNetworkConnected(getContext())) {
                errorView.showBadRequestError();
            } else {
                errorView.showBadNetError();
            }
        }
        // Unknown or no-error codes show the bad-request message; any other code changes neither
        // message.
        if (errorCode == FragmentListener.UNKNOWN_ERROR
                || errorCode == FragmentListener.NO_ERROR) {
            errorView.showBadRequestError();
        }
    }

    /**
     * Reloads the page. The error view stays visible until onFinish(true) calls
     * showContentIfLoaded, because showLoading does not hide it.
     */
    public void retryLoad() {
        reloadPage();
    }
}
