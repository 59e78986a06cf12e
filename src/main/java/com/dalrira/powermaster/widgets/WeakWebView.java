/*
 * Wraps WebView so that each page load reports start, progress, title, errors and finish through
 * one abstract WebViewListener. The listener owns a WebChromeClient, a WebViewClient and a
 * DownloadListener, whose callbacks catch all exceptions and pass events to overridable handle
 * methods. Those methods feed a synchronized UrlState that decides when onStart, onError and
 * onFinish actually fire. Every load or reload call resets that state first, so a new page never
 * inherits the loading or failed flags of the previous one. Non-web links and downloads are handed
 * to other apps through intents, after which the hosting Activity is finished.
 */
package com.dalrira.powermaster.widgets;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.provider.Browser;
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

import com.dalrira.powermaster.Constants;
import com.dalrira.powermaster.clean.PowerMasterUtils;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

public class WeakWebView extends WebView {

    /**
     * Package preferred for opening .apk downloads when it is installed.
     */
    private static final String DEFAULT_DOWNLOAD_APP_NAME = "com.qihoo.browser";// 默认下载应用
    private static final String PKG_GOOGLE_PLAY = "com.android.vending";
    /**
     * When the store app is absent, a market link of this form is rewritten into
     * MARKET_PACKAGE_WEB_URL plus the same id.
     */
    private static final String MARKET_PACKAGE_INTENT_URL = "market://details?id=";
    private static final String MARKET_PACKAGE_WEB_URL = "https://play.google.com/store/apps/details?id=";

    protected Context mContext;
    private WebViewListener mWebViewListener;

    public WeakWebView(Context context) {
        super(context);
        init(context);
    }

    public WeakWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WeakWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVerticalScrollBarEnabled(true);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
    }

    /**
     * A non-null listener replaces the current one and installs its three clients; the replaced
     * listener is not reset. Null detaches and resets the current listener, and null with none
     * attached does nothing. Returns this for chaining.
     */
    public WeakWebView setWebViewListener(WebViewListener listener) {
        if (mWebViewListener != null && listener == null) {
            mWebViewListener.reset();
            setWebViewClient(null);
            setWebChromeClient(null);
            setDownloadListener(null);
            this.mWebViewListener = null;
        } else if (listener != null) {
            this.mWebViewListener = listener;
            setWebViewClient(mWebViewListener.getWebViewClient());
            setWebChromeClient(mWebViewListener.getChromeClient());
            setDownloadListener(mWebViewListener.getDownloadListener());
        }
        return this;
    }

    @Override
    public void loadUrl(String url) {
        // The reset comes before the load so a loading flag left by the previous page cannot
        // suppress onStart, and a stale error cannot make the new page finish with success false.
        if (mWebViewListener != null) {
            mWebViewListener.reset();
        }
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (mWebViewListener != null) {
            mWebViewListener.reset();
        }
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        if (mWebViewListener != null) {
            mWebViewListener.reset();
        }
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        if (mWebViewListener != null) {
            mWebViewListener.reset();
        }
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void reload() {
        if (mWebViewListener != null) {
            mWebViewListener.reset();
        }
        super.reload();
    }

    /**
     * Subclasses implement the five abstract callbacks and may override the handle methods,
     * calling super to keep the state tracking intact.
     */
    public abstract static class WebViewListener {

        /**
         * notifyError maps raw codes onto these: the listed network codes become NETWORK_ERROR and
         * any other code becomes UNKNOWN_ERROR.
         */
        public static int UNKNOWN_ERROR = -1;
        public static int NO_ERROR = 0;
        public static int NETWORK_ERROR = -2;
        /**
         * The anonymous clients call through the listener field, which the constructor sets to
         * this after these initializers run. Callbacks arrive only after the clients are attached,
         * so the field is set by then.
         */
        private WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Exceptions from subclass code are printed and swallowed, so they never propagate
                // back into the WebView.
                try {
                    listener.handleProgress(view, newProgress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                try {
                    listener.handleTitle(view, title);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        private WebViewClient pageClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    listener.handlePageStart(view, url, favicon);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    listener.handlePageFinish(view, url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            public void handleReceivedError(WebView view, final WebResourceRequest req, WebResourceError err) {
                try {
                    listener.handleReceivedError(view, req, err);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try {
                    listener.handleErrorCode(view, errorCode, description, failingUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // HTTP error statuses such as 404 are not among the network codes, so they reach
            // onError as UNKNOWN_ERROR when the url is the tracked one.
            @TargetApi(23)
            @Override
            public void onReceivedHttpError(WebView view, final WebResourceRequest req, final WebResourceResponse resp) {
                try {
                    listener.handleResponse(view, req, resp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @TargetApi(21)
            public boolean handleRequest(WebView view, WebResourceRequest request) {
                boolean ret = false;
                try {
                    listener.handleRequest(view, request);
                    ret = handleUrl(view, request.getUrl().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return ret;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean ret = false;
                try {
                    listener.handleOverride(view, url);
                    ret = handleUrl(view, url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return ret;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse ret = null;
                try {
                    // A null result leaves the WebView to fetch the resource itself.
                    ret = super.shouldInterceptRequest(view, request);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return ret;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling refuses the connection, so pages with certificate errors never load.
                handler.cancel();
            }

        };
        private DownloadListener downloadListener = new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Set only when opening the download throws; the finally block reads it to decide
                // whether to finish the Activity.
                boolean catchException = false;
                try {
                    // Dismissing the keyguard casts context to Activity. On a locked device with a
                    // non-Activity context this throws, and the download is not opened.
                    if (PowerMasterUtils.isKeyguardLocked2(context)) {
                        PowerMasterUtils.dismissKeyguard((Activity) context);
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Only .apk links are pinned to DEFAULT_DOWNLOAD_APP_NAME; other links go to
                    // whichever app handles ACTION_VIEW for the url.
                    if (url.endsWith(".apk") && PowerMasterUtils.isPackageInstalled(context,
                            DEFAULT_DOWNLOAD_APP_NAME)) {
                        intent.setPackage(DEFAULT_DOWNLOAD_APP_NAME);
                    }
                    // Needed because the context is not guaranteed to be an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    catchException = true;
                    e.printStackTrace();
                } finally {
                    // close the hosting activity only when the download was handed off
                    if (!catchException) {
                        if (context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    }
                }

            }
        };
        private Context context;
        private WebViewListener listener;

        private UrlState state;

        /**
         * The context must be an Activity for keyguard handling and for finishing after a link or
         * download is handed off. Each listener has its own UrlState.
         */
        public WebViewListener(Context context) {
            this.context = context;
            listener = this;
            state = new UrlState();
        }

        public DownloadListener getDownloadListener() {
            return downloadListener;
        }

        public WebChromeClient getChromeClient() {
            return chromeClient;
        }

        /**
         * Returns true when the url is consumed here and false when the WebView should load it
         * itself. http, https and file urls go to the WebView, an empty url is swallowed, and
         * everything else is launched as an intent.
         */
        private boolean handleUrl(WebView view, String url) {
            // True only once startActivity has returned without throwing.
            boolean catched = false;
            boolean ret = true;
            if (TextUtils.isEmpty(url))
                return true;
            if (URLUtil.isNetworkUrl(url)) {
                ret = false;
            } else if (url.startsWith("file:")) {

                ret = false;
            } else {
                Intent okpIntent = null;
                // These schemes open directly with ACTION_VIEW. If startActivity throws, okpIntent
                // is already non-null and the generic intent path below is skipped. Only an
                // exception before the intent is built falls through to that path.
                if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("geo:0,0?q=")) {
                    try {
                        if (PowerMasterUtils.isKeyguardLocked2(context)) {
                            hideActivity((Activity) context);
                        }
                        okpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        okpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(okpIntent);
                        catched = true;
                    } catch (Exception e) {
                        Log.e(Constants.TAG, "ActivityNotFoundException: " + e.getLocalizedMessage());
                    }
                }
                if (okpIntent == null) {
                    try {
                        okpIntent = null;
                        if (url.startsWith(MARKET_PACKAGE_INTENT_URL)) {
                            if (PowerMasterUtils.isPackageApkExists(context, PKG_GOOGLE_PLAY)) {
                                // Google Play is installed
                                okpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                okpIntent.setPackage(PKG_GOOGLE_PLAY);
                            } else {
                                Uri uri = Uri
                                        .parse(MARKET_PACKAGE_WEB_URL
                                                + url.substring(MARKET_PACKAGE_INTENT_URL.length()));
                                okpIntent = new Intent(Intent.ACTION_VIEW, uri);
                            }
                        } else {
                            // Handles intent: and other schemes. Component and selector are
                            // cleared so the intent resolves only through its action, data and
                            // categories, restricted to BROWSABLE activities.
                            okpIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            okpIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                            okpIntent.setComponent(null);
                            okpIntent.setSelector(null);
                            List<ResolveInfo> info = context.getPackageManager().queryIntentActivities(
                                    okpIntent, PackageManager.GET_RESOLVED_FILTER);
                            // With no matching activity the intent is still started below. That
                            // throws ActivityNotFoundException, which is caught and leaves catched
                            // false. Exceptions of other types leave handleUrl and are caught by
                            // the calling client method.
                            if (!info.isEmpty()) {
                                okpIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                okpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                okpIntent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                            } else {
                                Log.i(Constants.TAG, "intent: " + okpIntent);
                            }
                        }

                        if (PowerMasterUtils.isKeyguardLocked2(context)) {
                            hideActivity((Activity) context);
                        }
                        context.startActivity(okpIntent);
                        catched = true;
                    } catch (URISyntaxException e) {
                        Log.e(Constants.TAG, "URISyntaxException: " + e.getLocalizedMessage());
                    } catch (ActivityNotFoundException e) {
                        Log.e(Constants.TAG, "ActivityNotFoundException: " + e.getLocalizedMessage());
                    }
                }
                try {
                    // Reports the consumed url as finished. Because handleOverride has just marked
                    // it as loading, onFinish fires once for it before the Activity is closed.
                    handlePageFinish(view, url);
                    if (catched) {
                        ((Activity) context).finish();
                    }
                    ret = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return ret;
        }

        private static void hideActivity(Activity activity) {
            PowerMasterUtils.dismissKeyguard(activity);
        }

        public WebViewClient getWebViewClient() {
            return pageClient;
        }

        /**
         * Progress and title pass straight to the abstract callbacks without any state check.
         */
        @CallSuper
        public void handleProgress(WebView view, int progress) {
            if (Constants.DBG) {
                Log.i(Constants.TAG, "onProgressChanged: newProgress =" + progress);
            }
            onProgress(progress);
        }

        @CallSuper
        public void handleTitle(WebView view, String title) {
            onTitle(title);
        }

        @CallSuper
        public void handlePageStart(WebView view, String url, Bitmap favicon) {
            // Passes overrided = false, so onPageStarted raises onStart only if no load is already
            // tracked. It does not fire a second time after shouldOverrideUrlLoading has already
            // started the load.
            startLoad(url, false);
        }

        @CallSuper
        public void handlePageFinish(WebView view, String url) {
            notifyFinish(url);
        }

        @TargetApi(21)
        @CallSuper
        public void handleReceivedError(WebView view, final WebResourceRequest req, WebResourceError err) {
            // Below API 23 the code 0 is used, which notifyError reports as UNKNOWN_ERROR.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                notifyError(err.getErrorCode(), req.getUrl().toString());
            } else {
                notifyError(0, req.getUrl().toString());
            }
        }

        @TargetApi(21)
        @CallSuper
        public void handleResponse(WebView view, final WebResourceRequest req, final WebResourceResponse resp) {
            notifyError(resp.getStatusCode(), req.getUrl().toString());
        }

        public void handleErrorCode(WebView view, int errorCode, String description, String failingUrl) {
            notifyError(errorCode, failingUrl);
        }

        @TargetApi(21)
        public void handleRequest(WebView view, WebResourceRequest request) {
            if (Constants.DBG) {
                Log.i(Constants.TAG, "shouldOverrideUrlLoading: url=" + request.getUrl().toString());
            }
            startLoad(request.getUrl().toString(), true);
        }

        public void handleOverride(WebView view, String url) {
            if (Constants.DBG) {
                Log.i(Constants.TAG, "shouldOverrideUrlLoading: url= " + url);
            }
            startLoad(url, true);
        }

        /**
         * onStart fires when nothing is loading, or when an override forces a restart with a new
         * url.
         */
        private void startLoad(String url, boolean overrided) {
            if (state.tryStart(url, overrided)) {
                if (Constants.DBG) {
                    Log.i(Constants.TAG, String.format("onStart url=%s", url));
                }
                onStart();
            }
        }

        private void notifyError(int errorCode, String url) {
            // Only errors for the tracked url count, so failures of sub-resources with other urls
            // are ignored. Every matching error calls onError again and marks the load as failed
            // for notifyFinish.
            if (state.markFinished(url)) {
                if (Constants.DBG) {
                    Log.i(Constants.TAG, String.format("onError code=%d", errorCode));
                }
                int error = UNKNOWN_ERROR;
                // Example: -8 maps to NETWORK_ERROR, while an HTTP 500 maps to UNKNOWN_ERROR.
                switch (errorCode) {
                    case -2: // host lookup
                    case -5: // proxy authentication
                    case -6: // connect
                    case -7: // io
                    case -8: // timeout
                        error = NETWORK_ERROR;
                        break;
                }
                onError(error, url);
            }
        }

        private void notifyFinish(String url) {
            // Fires at most once per load because loading is cleared here. success is false when a
            // matching error was recorded, and a finish for any other url is ignored.
            if (state.isLoadingUrl(url)) {
                state.loading = false;
                boolean success = !state.finished;
                if (Constants.DBG) {
                    Log.i(Constants.TAG, "onFinish success=" + success);
                }
                onFinish(success);
            }
        }

        public void reset() {
            state.reset();
        }

        public abstract void onStart();

        public abstract void onProgress(int progress);

        public abstract void onError(int errorCode, String url);

        public abstract void onTitle(String title);

        public abstract void onFinish(boolean success);

        /**
         * Holds the url being tracked, whether it is still loading and whether it has failed. Its
         * methods are synchronized on the instance.
         */
        private static class UrlState {

            private String url;
            private boolean loading = false;
            private boolean finished = false;

            public synchronized void reset() {
                finished = false;
                loading = false;
                url = null;
            }

            public synchronized boolean start(String url) {
                return tryStart(url, false);
            }

            public synchronized boolean tryStart(String url, boolean overrided) {
                boolean ret = false;
                // An override replaces whatever was being tracked and clears the failed flag.
                if (!loading || overrided) {
                    loading = true;
                    finished = false;
                    this.url = url;
                    ret = true;
                }
                return ret;
            }

            public synchronized boolean markFinished(String url) {
                // A non-matching url leaves the failed flag unchanged. A matching one sets it, and
                // it stays set until the next start or reset.
                boolean pageError = TextUtils.equals(url, this.url);
                finished = finished || pageError;
                return pageError;
            }

            public synchronized boolean isLoadingUrl(String url) {
                return loading && TextUtils.equals(url, this.url);
            }

        }

    }
}
