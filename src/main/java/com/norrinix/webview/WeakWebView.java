/*
 * Extends WebView so that every load or reload first resets the attached listener's page-session
 * state, and provides a listener base class that owns the WebViewClient, WebChromeClient and
 * DownloadListener this view installs. Platform callbacks pass through mClientDelegate into
 * overridable hooks. These hooks feed a synchronized State, which turns raw page events into one
 * onStart and one onFinish per session, plus onError only for the tracked page URL. Links that are
 * not network or file URLs are handed to other activities by intent, after which the owning
 * Activity is finished. Call setWebViewListener before loading so the clients are in place;
 * passing null detaches them.
 */
package com.norrinix.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.CallSuper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norrinix.aidl.IWebViewDownloadListener;
import com.norrinix.common.log.AppUtils;
import com.norrinix.common.log.Logger;

import java.net.URISyntaxException;
import java.util.Map;

public class WeakWebView extends WebView {
    private static final String TAG = "WeakWebView";
    /**
     * URLs starting with this prefix are opened with a plain ACTION_VIEW intent instead of being
     * parsed as intent URIs.
     */
    private static final String MARKET_PACKAGE_INTENT_URL = "market://details?id=";
    /**
     * Null means this view installed no clients, and the load methods then skip the reset.
     */
    private WebViewListener mWebViewListener;
    protected Context mContext;

    public WeakWebView(Context context) {
        super(context);
        init(context);
    }

    public WeakWebView(Context context, AttributeSet as) {
        super(context, as);
        init(context);
    }

    public WeakWebView(Context context, AttributeSet as, int defStyle) {
        super(context, as, defStyle);
        // Only this constructor turns on the vertical scrollbar; the other two just store the
        // context.
        setVerticalScrollBarEnabled(true);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
    }

    /**
     * Detaching (non-null to null) resets the old listener's state and clears all three clients.
     * Swapping one listener for another does not reset the old one; the new listener's clients
     * simply replace the old ones. Returns this so calls can be chained.
     */
    public WeakWebView setWebViewListener(WebViewListener mWebViewClient) {
        if (this.mWebViewListener != null && mWebViewClient == null) {
            this.mWebViewListener.onReset();
            setWebViewClient(null);
            setWebChromeClient(null);
            setDownloadListener(null);
            this.mWebViewListener = null;
        }

        this.mWebViewListener = mWebViewClient;
        if (this.mWebViewListener != null) {
            setWebViewClient(this.mWebViewListener.getWebViewClient());
            setWebChromeClient(this.mWebViewListener.getWebChromeClient());
            setDownloadListener(this.mWebViewListener.getDownloadListener());
        }

        return this;
    }

    /**
     * 因为mWebViewListener的状态，在loadXXX以及reload的时候都要进行调用，
     * 所以就先覆盖相关的方法；如果再有其他类似的“加载”方法，就在这里尽数解决了
     */
    @Override
    public void loadUrl(String url) {
        // Resetting first clears inSession, so the onPageStarted of this new load can open a
        // session even if the previous page never finished; without it, startSession(url, false)
        // would return false and onStart would not fire.
        if (mWebViewListener != null) {
            mWebViewListener.onReset();
        }
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (mWebViewListener != null) {
            mWebViewListener.onReset();
        }
        super.loadUrl(url,  additionalHttpHeaders);
    }

    @Override
    public void loadData(String html, String mimeType, String encd) {
        if (mWebViewListener != null) {
            mWebViewListener.onReset();
        }
        super.loadData(html,  mimeType, encd);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data,
                                    String mimeType,
                                    String encoding,
                                    String historyUrl) {
        if (mWebViewListener != null) {
            mWebViewListener.onReset();
        }
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void reload() {
        if (mWebViewListener != null) {
            mWebViewListener.onReset();
        }
        super.reload();
    }

    /**
     * Subclasses implement the five abstract hooks. ERROR_RUNTIME has no initializer and so is 0;
     * performError only ever passes ERROR_BAD_RESPONSE or ERROR_BAD_NET to onError.
     */
    public static abstract class WebViewListener {
        public static int ERROR_RUNTIME, ERROR_BAD_RESPONSE = -1, ERROR_BAD_NET = -2;
        private Context mContext;
        private IWebViewDownloadListener mWebViewDownloadListener;

        public abstract void onError(int error, String url);
        public abstract void onStart();
        public abstract void onFinish(boolean success);
        public abstract void onProgress(int newProgress);
        public abstract void onReceivedTitle(String title);

        private State mState;
        /**
         * Set to this in the constructor. The anonymous clients call through it, so a subclass's
         * overrides of onPageStarted and the other hooks receive the platform events.
         */
        private WebViewListener mClientDelegate;
        /**
         * The context is used to start activities and query the package manager, and it is
         * finished after an external launch or a download, so it is expected to be an Activity.
         */
        public WebViewListener(Context context) {
            mContext = context;
            mClientDelegate = this;
            mState = new State();
        }

        /**
         * Returns the same instance on every call, so repeated setWebViewListener calls install
         * the same objects.
         */
        public DownloadListener getDownloadListener() {
            return mDownloadListener;
        }

        public void setWebViewDownloadListener(IWebViewDownloadListener webViewDownloadListener) {
            mWebViewDownloadListener = webViewDownloadListener;
        }

        public WebChromeClient getWebChromeClient() {
            return mWebChromeClient;
        }

        /**
         * Returning true stops the WebView from loading the URL. An empty URL is blocked, and
         * http, https and file URLs load in place; for every other scheme this method tries an
         * external app and always returns true.
         */
        private boolean overrideUrlLoading(WebView webView, String url) {
            if (TextUtils.isEmpty(url)) {
                return true;
            } else if (URLUtil.isNetworkUrl(url)) {
                return false;
            } else if (url.startsWith("file:")) {
                return false;
            }

            // Set only after startActivity returns, so the owner is finished only when an external
            // activity was actually launched.
            boolean needFinishOwner = false;
            Intent intent = null;
            // support tel
            if (url.startsWith("tel:")
                    || url.startsWith("mailto:")
                    || url.startsWith("geo:0,0?q=")) {
                try {
                    if (AppUtils.shouldDismissKeyguard(mContext)) {
                        dismissKeyguard((Activity)mContext);
                    }
                    // The intent is assigned before startActivity, so if launching a tel or mailto
                    // link fails, the second block below is skipped and no other handler is tried.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                    needFinishOwner = true;
                } catch (Exception ex) {
                    Log.e(TAG, "ActivityNotFoundException: " + ex.getLocalizedMessage());
                }
            }

            if (intent == null) {
                try {
                    if (!url.startsWith(MARKET_PACKAGE_INTENT_URL)) {
                        // URI_INTENT_SCHEME parses intent: URIs with their extras. Clearing the
                        // component and selector and adding BROWSABLE means the link cannot name a
                        // specific component and only activities declaring the browsable category
                        // match.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            intent.setSelector(null);
                        }
                        // When nothing resolves, the intent is only logged. startActivity below
                        // then throws ActivityNotFoundException, which is caught, so
                        // needFinishOwner stays false.
                        if (!mContext.getPackageManager().queryIntentActivities(intent,
                                PackageManager.GET_RESOLVED_FILTER).isEmpty()) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("com.android.browser.application_id", mContext.getPackageName());
                        } else {
                            Log.i(TAG, "intent: " + intent);
                        }
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    // Only URISyntaxException and ActivityNotFoundException are caught here;
                    // anything else, such as a failed cast of a non-Activity context, propagates
                    // to shouldOverrideUrlLoading, which then returns false.
                    if (AppUtils.shouldDismissKeyguard(mContext)) {
                        dismissKeyguard((Activity)mContext);
                    }
                    mContext.startActivity(intent);
                    needFinishOwner = true;
                } catch (URISyntaxException e) {
                    Log.e(TAG, "URISyntaxException: " + e.getLocalizedMessage());
                } catch (ActivityNotFoundException e) {
                    //couldn't find the app to open link so ignore
                    Log.e(TAG, "ActivityNotFoundException: " + e.getLocalizedMessage());
                }
            }

            try {
                // The WebView will not load this URL, so the finish hook is called by hand. The
                // preceding performStart(url, true) set this URL as pageUrl, so endSession matches
                // and onFinish fires. This happens even when no app handled the link.
                onPageFinished(webView, url);
                if (needFinishOwner) {
                    ((Activity) mContext).finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        private static void dismissKeyguard(Activity activity) {
            AppUtils.requestDismissKeyguard(activity, null);
        }

        public WebViewClient getWebViewClient() {
            return mWebViewClient;
        }

        /**
         * Each callback swallows exceptions from the hooks so that a failing subclass does not
         * throw back into the WebView.
         */
        private WebChromeClient mWebChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    mClientDelegate.onProgressChanged(view, newProgress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                try {
                    mClientDelegate.onReceivedTitle(view, title);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };

        /**
         * Overriders must call super, or onProgress stops firing.
         */
        @CallSuper
        public void onProgressChanged(WebView view, int newProgress) {
            onProgress(newProgress);
        }

        @CallSuper
        public void onReceivedTitle(WebView view, String title) {
            onReceivedTitle(title);
        }

        private WebViewClient mWebViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    mClientDelegate.onPageStarted(view, url, favicon);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    mClientDelegate.onPageFinished(view, url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                try {
                    mClientDelegate.onReceivedError(view, request, error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                try {
                    mClientDelegate.onReceivedError(view, errorCode, description,
                            failingUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view,
                                            WebResourceRequest request, WebResourceResponse errorResponse) {
                try {
                    mClientDelegate.onReceivedHttpError(view, request,
                            errorResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * 规则
             * 1. 执行客户权利
             * 2. 检查是否处理；看是否需要导开
             */
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                // The delegate runs first, so performStart(url, true) records the new URL and
                // fires onStart before the scheme is routed. For example, with page A open,
                // tapping link B makes B the pageUrl and clears sessionError; the later
                // onPageStarted(B) is then ignored because a session is already open. If anything
                // throws, r stays false and the WebView loads the URL itself.
                boolean r = false;
                try {
                    mClientDelegate.shouldOverrideUrlLoading(webView,
                            request);
                    r = overrideUrlLoading(webView, request.getUrl().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return r;
            }

            /**
             * 规则
             * 1. 执行客户权利
             * 2. 检查是否处理；看是否需要导开
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                boolean r = false;
                try {
                    mClientDelegate.shouldOverrideUrlLoading(webView, url);
                    r = overrideUrlLoading(webView, url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return r;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Delegates to the default, which returns null here, so the WebView fetches the
                // resource normally.
                WebResourceResponse r = null;
                try {
                    r = super.shouldInterceptRequest(view, request);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return r;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every SSL error cancels that load; no hook or State update is triggered from
                // this path.
                handler.cancel();
            }
        };

        @CallSuper
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A non-system start, so it only opens a session when none is open, as after onReset
            // or a finished page.
            performStart(url, false);
        }

        @CallSuper
        public void onPageFinished(WebView view, String url) {
            performFinish(url);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @CallSuper
        public void onReceivedError(WebView webView,
                                    WebResourceRequest request, WebResourceError error) {
            // WebResourceError.getErrorCode needs API 23. Below that, 0 is passed, which matches
            // none of the network cases and becomes ERROR_BAD_RESPONSE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                performError(error.getErrorCode(), request.getUrl().toString());

            } else {
                performError(0, request.getUrl().toString());
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @CallSuper
        public void onReceivedHttpError(WebView webView,
                                        WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP status codes such as 404 never equal the WebViewClient ERROR_ constants, so
            // they always map to ERROR_BAD_RESPONSE.
            performError(errorResponse.getStatusCode(), request.getUrl().toString());
        }

        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            performError(errorCode, failingUrl);
        }


        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void shouldOverrideUrlLoading(WebView webView,
                                             WebResourceRequest request) {
            // Called for every navigation the WebView asks about, including redirects, so the
            // session follows the latest URL.
            Logger.debug(TAG, "shouldOverrideUrlLoading: url="
                    + request.getUrl().toString());
            performStart(request.getUrl().toString(), true);
        }

        public void shouldOverrideUrlLoading(WebView webView, String url) {
            Logger.debug(TAG, "shouldOverrideUrlLoading: url= " + url);
            performStart(url, true);
        }

        /**
         * onStart fires on a forced start even in mid-session, so a subclass can see several
         * onStart calls before one onFinish.
         */
        private void performStart(String url, boolean systemReq) {
            if (mState.startSession(url, systemReq)) {
                Logger.debug(TAG, String.format("onStart url=%s", url));
                onStart();
            }
        }

        /**
         * Errors are reported only for the tracked page URL, so a failing sub-resource such as an
         * image at another URL is ignored. State.onError does not check inSession, and each
         * matching error calls onError again. For example, ERROR_HOST_LOOKUP on the page URL gives
         * onError(ERROR_BAD_NET, url).
         */
        private void performError(int errorCode, String url) {

            if (mState.onError(url)) {
                Logger.debug(TAG, String.format("onError code=%d", errorCode));
                int error = ERROR_BAD_RESPONSE;
                switch (errorCode) {
                    case WebViewClient.ERROR_TIMEOUT:
                    case WebViewClient.ERROR_IO:
                    case WebViewClient.ERROR_CONNECT:
                    case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                    case WebViewClient.ERROR_HOST_LOOKUP:
                        error = ERROR_BAD_NET;
                        break;
                    default:
                        break;
                }
                onError(error, url);
            }

        }

        /**
         * success is false if any error on the page URL was recorded since the last start, for
         * example a 404 followed by onPageFinished gives onFinish(false).
         */
        private void performFinish(String url) {
            if (mState.endSession(url)) {
                boolean success = !mState.sessionError;
                Logger.debug(TAG, "onFinish success=" + success);
                onFinish(success);
            }
        }

        /**
         * Called by WeakWebView before every load and on detach; clears the session so the next
         * onPageStarted opens a new one.
         */
        public void onReset() {
            mState.reset();
        }

        private DownloadListener mDownloadListener = new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                boolean finished = false;
                try {
                    // A missing download listener throws NullPointerException here, which counts
                    // as a failure. The owner Activity is finished only when the request call
                    // returns normally.
                    mWebViewDownloadListener.requestDownload(url);
                } catch (Exception e) {
                    finished = true;
                    e.printStackTrace();
                } finally {
                    if (!finished && mContext instanceof Activity) {
                        ((Activity) mContext).finish();
                    }
                }
            }
        };

        /**
         * Its methods are synchronized, so the callbacks never see a half-updated session.
         */
        private static class State {
            private boolean inSession;// 一切都从start开始，通过inSession进行检查
            private boolean sessionError;// 判断期间出错
            private String pageUrl;// 记录当前的URL
            public State() {
                inSession = false;
                sessionError = false;
            }

            public synchronized void reset() {
                sessionError = false;
                inSession = false;
                pageUrl = null;
            }

            public synchronized boolean startSession(String url) {
                return startSession(url, false);
            }

            public synchronized boolean startSession(String url, boolean systemReq) {
                boolean doStart = false;
                // A system request restarts the session even when one is open. For example, with
                // pageUrl A and inSession true, startSession(B, true) sets pageUrl to B and clears
                // sessionError, while startSession(B, false) returns false and changes nothing.
                if (!inSession || systemReq) {
                    inSession = true;
                    sessionError = false;
                    pageUrl = url;
                    doStart = true;
                }
                return doStart;
            }

            public synchronized boolean onError(String url) {
                // TextUtils.equals treats two nulls as equal, so an error with a null URL before
                // any session counts as a page error. sessionError stays true until the next start
                // or reset.
                boolean pageError = TextUtils.equals(url,pageUrl);
                sessionError = sessionError || pageError;
                Logger.debug(TAG, "onError. sessionError:" + sessionError + " url:" + url + " pageUrl:" + pageUrl);
                return pageError;
            }

            public synchronized boolean endSession(String url) {
                // If the finished URL differs from pageUrl, as when a redirect never reached
                // shouldOverrideUrlLoading, the session stays open and onFinish does not fire
                // until a reset or a forced start.
                boolean endSession = inSession && TextUtils.equals(url,pageUrl);
                Logger.debug(TAG, "endSession. endSession:"+ endSession + " inSession:" + inSession + " url:" + url + " pageUrl:" + pageUrl);
                if (endSession) {
                    inSession = false;
                }
                return endSession;
            }

        }

    }

}
