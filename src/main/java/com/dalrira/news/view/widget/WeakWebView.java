/*
 * WebView subclass that routes page events through a pluggable WebViewListener, which owns the
 * WebViewClient, WebChromeClient and DownloadListener that setListener installs. Every load entry
 * point first resets the listener's load state, so callbacks for the new page are tracked from a
 * clean start. The listener turns raw WebView callbacks into simple onStart, onProgress, onTitle,
 * onError and onFinish events, using LoadState to report one start per navigation and to decide
 * whether a finish counts as success. It also sends non-web schemes to other apps, hands downloads
 * to a helper with an ACTION_VIEW fallback, and shows full-screen video by adding the custom view
 * to the activity's decor view.
 */
package com.dalrira.news.view.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;
import android.support.annotation.CallSuper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.dalrira.news.utils.WebDownloadHelper;
import com.dalrira.news.utils.Logger;

import java.net.URISyntaxException;
import java.util.Map;

public class WeakWebView extends WebView {
    protected Context context;

    private WebViewListener listener;

    public WeakWebView(Context context) {
        super(context);
        setContext(context);
    }

    public WeakWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
    }

    public WeakWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVerticalScrollBarEnabled(true);
        setContext(context);
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Passing null after a listener was set resets that listener's state and removes all three
     * clients. Passing null when none is set does nothing. A new non-null listener replaces the
     * old one and installs its clients; the old listener's state is not reset. Returns this for
     * chaining.
     */
    public WeakWebView setListener(WebViewListener listener) {
        if (this.listener != null && listener == null) {
            this.listener.reset();
            setWebViewClient(null);
            setWebChromeClient(null);
            setDownloadListener(null);

            this.listener = null;
        } else if (listener != null) {
            this.listener = listener;
            setWebViewClient(this.listener.getWebViewClient());
            setWebChromeClient(this.listener.getChromeClient());
            setDownloadListener(this.listener.getDownloadListener());
        }
        return this;
    }

    @Override
    public void loadUrl(String url) {
        // Resetting first clears the tracked URL and the started flag. Without it, LoadState could
        // still consider the previous page started, and onPageStarted for the new page would not
        // produce onStart.
        if (listener != null) {
            listener.reset();
        }
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (listener != null) {
            listener.reset();
        }
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        if (listener != null) {
            listener.reset();
        }
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        if (listener != null) {
            listener.reset();
        }
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void reload() {
        if (listener != null) {
            listener.reset();
        }
        super.reload();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Scroll positions reach the listener before the superclass handles the change.
        if (listener != null) {
            listener.onScrollChanged2(l, t, oldl, oldt);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }


    public abstract static class WebViewListener {
        /**
         * onError receives only UNKNOWN_ERROR or NETWORK_ERROR from handleError.
         */
        public static int NO_ERROR = 0;
        public static int UNKNOWN_ERROR = -1;
        public static int NETWORK_ERROR = -2;

        private Activity activity;
        private Context context;

        /**
         * The clients always call through delegate, which is this, so subclass overrides of the
         * hook methods receive the events.
         */
        private WebViewListener delegate;

        private LoadState state;

        public WebViewListener(Activity activity) {
            this.activity = activity;
            this.context = activity;
            this.delegate = this;
            this.state = new LoadState();
        }

        public abstract void onStart();

        public abstract void onProgress(int percent);

        public abstract void onError(int code, String message);

        public abstract void onTitle(String title);

        public abstract void onFinish(boolean success);

        /**
         * Shows full-screen custom views such as video, and forwards progress and title changes to
         * the listener.
         */
        private WebChromeClient chromeClient = new WebChromeClient() {
            Activity getActivity() {
                return activity;
            }

            private WebChromeClient.CustomViewCallback customViewCallback;
            private View customView;

            private int originalOrientation;
            private int originalSystemUiVisibility;

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // A second show request while a custom view is up hides the current one instead of
                // showing the new view; the new callback is not kept.
                if (customView != null) {
                    onHideCustomView();
                    return;
                }

                //记录原状态，用于恢复
                FrameLayout decorView = (FrameLayout) getActivity().getWindow().getDecorView();

                customView = view;
                // Gives a view without a background an opaque black one, so whatever lies beneath
                // it in the decor view does not show through.
                if (view.getBackground() == null) {
                    view.setBackgroundColor(context.getResources().getColor(android.R.color.black));
                }

                // The current UI flags and orientation are saved here and restored in
                // onHideCustomView.
                originalSystemUiVisibility = decorView.getSystemUiVisibility();
                originalOrientation = getActivity().getRequestedOrientation();

                customViewCallback = callback;

                //全屏显示自定义view
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                decorView.addView(customView, params);
                // The immersive flag is added only on KitKat and later, because
                // SYSTEM_UI_FLAG_IMMERSIVE first appeared in API 19.
                decorView.setSystemUiVisibility(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                                ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE
                                : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                );
                // Forces landscape while the custom view is shown; onHideCustomView puts back the
                // saved orientation.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            // Expects a prior onShowCustomView to have stored customView and its callback. It
            // removes the view, restores the saved flags and orientation, then tells WebView the
            // view is hidden.
            @Override
            public void onHideCustomView() {
                //恢复状态，移除自定义view
                FrameLayout decorView = (FrameLayout) getActivity().getWindow().getDecorView();
                decorView.removeView(customView);
                customView = null;

                decorView.setSystemUiVisibility(originalSystemUiVisibility);
                getActivity().setRequestedOrientation(originalOrientation);

                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Each forwarder catches exceptions from listener code and prints them, so they do
                // not propagate into WebView's callback.
                try {
                    delegate.onProgressChanged2(view, newProgress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                try {
                    delegate.onReceivedTitle2(view, title);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        /**
         * Forwards page start, finish, errors and navigation to the delegate, and decides which
         * URLs the WebView loads itself.
         */
        private WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    delegate.onPageStarted2(view, url, favicon);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    delegate.onPageFinished2(view, url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                try {
                    delegate.onReceivedError2(view, request, error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try {
                    delegate.onLegacyError(view, errorCode, description, failingUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                try {
                    delegate.onReceivedHttpError(view, request, errorResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                boolean handled = false;
                try {
                    // onUrlLoading records a forced start for this URL before handleUrl decides.
                    // If anything throws, handled stays false and WebView loads the URL normally.
                    delegate.onUrlLoading(view, request);
                    handled = handleUrl(view, request.getUrl().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return handled;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled;
                try {
                    delegate.onLegacyUrlLoading(view, url);
                    handled = handleUrl(view, url);
                } catch (Exception e) {
                    e.printStackTrace();
                    handled = false;
                }
                return handled;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse response = null;
                try {
                    // Defers to the default behavior. A null response, including after an
                    // exception, lets WebView fetch the resource itself.
                    response = super.shouldInterceptRequest(view, request);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return response;
            }
        };

        public WebViewClient getWebViewClient() {
            return this.webViewClient;
        }

        private DownloadListener downloadListener = new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition
                    , String mimetype, long contentLength) {
                // The download helper gets the first chance. If it declines, the URL is offered to
                // another app through ACTION_VIEW, and any failure, such as no matching app, is
                // only printed.
                if (WebDownloadHelper.tryDownload(context, url)) {
                    Logger.debug("WebViewListener", "onDownloadStart. url: %s", url);
                    return;
                }

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        public DownloadListener getDownloadListener() {
            return this.downloadListener;
        }

        public WebChromeClient getChromeClient() {
            return this.chromeClient;
        }

        /**
         * Empty URLs return true, so WebView skips them. Network URLs and file: URLs return false,
         * so WebView loads them itself. For any other scheme, the link is launched externally, the
         * current load is closed through onPageFinished2, and the method returns true so WebView
         * never tries to render it.
         */
        private boolean handleUrl(WebView view, String url) {
            if (TextUtils.isEmpty(url)) {
                return true;
            }

            // URLUtil.isNetworkUrl accepts http and https URLs.
            if (URLUtil.isNetworkUrl(url)) return false;

            if (url.startsWith("file:")) return false;

            Intent intent = null;
            // Process the tel:, mailto: and geo: link
            if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("geo:0,0?q=")) {
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    // If startActivity throws, intent is already non-null, so the intent: fallback
                    // below is skipped.
                    logDebug("ActivityNotFoundException: " + e.getLocalizedMessage());
                }
            }

            if (intent == null) {
                try {
                    // URI_INTENT_SCHEME parses intent: URIs into their target action, data and
                    // extras.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        // Clearing the selector and, below, the component while adding
                        // CATEGORY_BROWSABLE means only activities that declare themselves
                        // browsable can receive a link from the page.
                        intent.setSelector(null);
                    }

                    // The intent is started only when at least one activity resolves it; otherwise
                    // the link is silently dropped.
                    if (!context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER).isEmpty()) {
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                        context.startActivity(intent);
                    }
                } catch (URISyntaxException e) {
                    logDebug("URISyntaxException: " + e.getLocalizedMessage());
                } catch (ActivityNotFoundException e) {
                    logDebug("ActivityNotFoundException: " + e.getLocalizedMessage());
                }
            }

            try {
                // Closes the forced start made in shouldOverrideUrlLoading. The URL matches the
                // tracked one, so onFinish fires, with success true unless an error was recorded
                // for it.
                onPageFinished2(view, url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @CallSuper
        public void onProgressChanged2(WebView view, int newProgress) {
            logInfo("onProgressChanged: newProgress =" + newProgress);
            onProgress(newProgress);
        }

        @CallSuper
        public void onReceivedTitle2(WebView view, String title) {
            onTitle(title);
        }

        /**
         * Not forced. After shouldOverrideUrlLoading has already started this URL, WebView's
         * following onPageStarted produces no second onStart. A plain loadUrl resets state first,
         * so its onPageStarted does produce onStart.
         */
        @CallSuper
        public void onPageStarted2(WebView view, String url, Bitmap favicon) {
            startLoad(url, false);
        }

        @CallSuper
        public void onPageFinished2(WebView view, String url) {
            handleFinish(url);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @CallSuper
        public void onReceivedError2(WebView view, WebResourceRequest request, WebResourceError error) {
            // WebResourceError.getErrorCode exists only from API 23. Earlier versions pass 0,
            // which maps to UNKNOWN_ERROR.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                handleError(error.getErrorCode(), request.getUrl().toString());
            } else {
                handleError(0, request.getUrl().toString());
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @CallSuper
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP status codes such as 404 match no case in handleError's switch and become
            // UNKNOWN_ERROR. Only responses for the tracked URL count, so failed subresources are
            // ignored.
            handleError(errorResponse.getStatusCode(), request.getUrl().toString());
        }

        public void onLegacyError(WebView view, int errorCode, String description, String failingUrl) {
            handleError(errorCode, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onUrlLoading(WebView view, WebResourceRequest request) {
            logInfo("shouldOverrideUrlLoading: url=" + request.getUrl().toString());
            // Forced start: a navigation replaces the tracked URL even mid-load, clears the error
            // flag and always raises onStart.
            startLoad(request.getUrl().toString(), true);
        }

        public void onLegacyUrlLoading(WebView view, String url) {
            logInfo("shouldOverrideUrlLoading: url= " + url);
            startLoad(url, true);
        }

        private void startLoad(String url, boolean overrideUrl) {
            if (state.beginLoad(url, overrideUrl)) {
                logInfo("onStart url=%s", url);
                onStart();
            }
        }

        /**
         * Errors count only for the tracked URL. For example, while loading page A, an error for
         * image B is ignored; an error for A raises onError and marks A as failed, so a later
         * onPageFinished for A reports onFinish(false).
         */
        private void handleError(int errorCode, String url) {
            if (state.finishLoad(url)) {
                logInfo("onError code=%d", errorCode);
                int code = UNKNOWN_ERROR;

                // The WebViewClient ERROR_ constants are negative codes, so HTTP statuses never
                // match these cases.
                switch (errorCode) {
                    case WebViewClient.ERROR_TIMEOUT:
                    case WebViewClient.ERROR_IO:
                    case WebViewClient.ERROR_CONNECT:
                    case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                    case WebViewClient.ERROR_HOST_LOOKUP:
                        code = NETWORK_ERROR;
                        break;
                }
                onError(code, url);
            }
        }

        /**
         * Fires only for the tracked URL while a load is marked started. Clearing started makes a
         * repeated finish for the same URL a no-op. The error flag stays set until the next
         * beginLoad or reset.
         */
        private void handleFinish(String url) {
            if (state.isCurrentUrl(url)) {
                state.started = false;
                boolean success = !state.finished;
                logInfo("onFinish success=" + success);
                onFinish(success);
            }
        }

        /**
         * Called before every load and on listener removal. Clearing the URL keeps late callbacks
         * from the previous page from matching.
         */
        public void reset() {
            state.reset();
        }

        /**
         * Called from the web view's onScrollChanged. Does nothing by default.
         */
        protected void onScrollChanged2(int l, int t, int oldl, int oldt) {

        }

        /**
         * Tracks the current navigation: whether a start was reported, whether an error was seen,
         * and the URL the events must match.
         */
        private static class LoadState {
            private boolean started = false;
            private boolean finished = false;
            private String url;

            public void reset() {
                this.started = this.finished = false;
                this.url = null;
            }

            /**
             * Returns true when a start should be reported: when nothing is in progress or force
             * is set. For example, beginLoad(A, true) followed by beginLoad(A, false) returns
             * true, then false.
             */
            public synchronized boolean beginLoad(String url, boolean force) {
                boolean success = false;

                if (!started || force) {
                    started = true;
                    finished = false;
                    this.url = url;
                    success = true;
                }

                return success;
            }

            /**
             * The error flag is sticky: once set for the tracked URL, it stays true even if later
             * calls report other URLs.
             */
            public synchronized boolean finishLoad(String url) {
                boolean pageError = TextUtils.equals(url, this.url);
                finished = finished || pageError;
                return pageError;
            }

            /**
             * TextUtils.equals treats two nulls as equal, but started is false after reset, so a
             * null URL cannot match then.
             */
            public synchronized boolean isCurrentUrl(String url) {
                return started && TextUtils.equals(url, this.url);
            }
        }

        public static void logInfo(String format, Object... args) {
            Logger.debug("WebViewListener", format, args);
        }

        /**
         * Writes at error level under the WebViewListener tag; handleUrl uses it when launching an
         * external intent fails.
         */
        public static void logDebug(String format, Object... args) {
            Logger.error("WebViewListener", format, args);
        }

    }
}
