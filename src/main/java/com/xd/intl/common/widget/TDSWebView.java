/*
 * A WebView that sets up its own settings when built: DOM storage, third-party cookies,
 * JavaScript, limited file access, fixed text zoom and a user-agent suffix. It then installs its
 * own chrome client and view client. These forward page progress, titles, URL interception,
 * main-frame errors, history updates and file choosers to two optional delegates. The delegates
 * are read each time an event fires, so they can be set or replaced after construction; with none
 * set, most events fall back to default WebView behaviour. destroy tears the view down step by
 * step before the platform destroy runs.
 */
package com.xd.intl.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.XDLogger;
import com.xd.intl.web.bridge.IBridgeWebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class TDSWebView extends WebView implements IBridgeWebView {

    private final static String TAG = "TDSWebView";
    private String appCacheDir;
    /**
     * Package-visible delegate fields, read at event time by the anonymous clients; null means the
     * event is not forwarded.
     */
    TDSWebViewClientDelegate webViewClientDelegate;
    TDSWebChromeClientDelegate webChromeClientDelegate;

    public void setWebViewClientDelegate(TDSWebViewClientDelegate webViewClientDelegate) {
        this.webViewClientDelegate = webViewClientDelegate;
    }

    public void setWebChromeClientDelegate(TDSWebChromeClientDelegate webChromeClientDelegate) {
        this.webChromeClientDelegate = webChromeClientDelegate;
    }

    public interface TDSWebViewClientDelegate {
        /**
         * 页面加载完成
         */
        void onPageLoadingCompleted();

        /**
         * 接收到页面标题
         * @param title
         */
        void onReceivedTitle(String title);

        /**
         * 拦截 WebView 的特定 URL 链接
         * @param url
         * @return true 表示已处理跳转
         */
        boolean shouldOverrideUrlLoading(String url);

        /**
         * 显示错误页面
         */
        void showErrorView();

        /**
         * Called before the default history handling runs, on every history change, including
         * reloads.
         */
        void doUpdateVisitedHistory(String url, boolean isReload);
    }

    public interface TDSWebChromeClientDelegate {
        void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture);
        /**
         * Returning true means the delegate has taken over filePathCallback and must complete it.
         */
        boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
    }

    public TDSWebView(Context context) {
        this(context, null);
    }

    public TDSWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Settings are applied before either client is installed.
        init();

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Only the 100 percent progress event reports completion; earlier progress values
                // are ignored.
                if (newProgress == 100 && webViewClientDelegate != null) {
                    webViewClientDelegate.onPageLoadingCompleted();
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // 加载 JS 处理过的 url 时，系统会自动调用此方法，此时的 url 则是加载的被 JS 处理过的 url，而不是原始的 url
                if (!getUrl().contains(title)) {
                    if (webViewClientDelegate != null) {
                        webViewClientDelegate.onReceivedTitle(title);
                    }
                }
            }

            // Has no @Override, so it is only reached if the WebView looks the method up by name;
            // it forwards only when a delegate exists.
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture){
                if (webChromeClientDelegate != null) {
                    webChromeClientDelegate.openFileChooser(valueCallback, acceptType, capture);
                }

            }

            @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (webChromeClientDelegate != null) {
                    return webChromeClientDelegate.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                }else {
                    // With no delegate, the default implementation handles the file chooser.
                    return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                }
            }
        });

        //覆盖WebViewClient对象的onReceivedError方法，可以在出现错误（例如网络不可用）的时候显示自定义的错误页面
        setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures show the error view; failed images or scripts are
                // ignored. The blank page is loaded first so the built-in error page never appears
                // under the custom one.
                if (request.isForMainFrame()) {
                    view.loadUrl("about:blank");// 避免出现默认的错误界面
                    if (webViewClientDelegate != null) {
                        webViewClientDelegate.showErrorView();
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 由 delegate 决定是否拦截该 url
                if (webViewClientDelegate != null) {
                    // The delegate's answer is final: true stops the WebView from loading the URL
                    // itself.
                    return webViewClientDelegate.shouldOverrideUrlLoading(url);
                }
                return super.shouldOverrideUrlLoading(view, url);

            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                if (EnvHelper.isLogDebuggable()) {
                    XDLogger.i("TDSWebView.doUpdateVisitedHistory, url: " + url);
                }

                if (webViewClientDelegate != null) {
                    webViewClientDelegate.doUpdateVisitedHistory(url, isReload);
                }
                super.doUpdateVisitedHistory(view, url, isReload);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

        });
    }

    private void init() {
        appCacheDir = getContext().getFilesDir().getAbsolutePath() + "/XDForumWebCache"; // 缓存目录路径
        WebSettings settings = getSettings();
        settings.setDomStorageEnabled(true);
        CookieManager instance = CookieManager.getInstance();
        instance.setAcceptThirdPartyCookies(this, true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // The setter is looked up by reflection; a missing method or a failed call is only logged,
        // and the direct call below sets the same flag anyway.
        Method universalAccessSetter = null;
        Class<?> clazz = settings.getClass();
        try {
            universalAccessSetter = clazz.getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
        } catch (NoSuchMethodException e) {
            XDLogger.e("TDSWebView:" +  e.getMessage());
        }

        if (universalAccessSetter != null) {
            try {
                universalAccessSetter.invoke(settings, false);
            } catch (IllegalAccessException | InvocationTargetException e) {
                XDLogger.w("TDSWebView:" + e.getMessage());
            }
        }

        settings.setAllowFileAccess(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);

        // 设置缓存模式
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptEnabled(true);

        // 缩放页面以适应屏幕大小
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);// 设置允许JS弹窗

        // Fixing zoom at 100 keeps the system font-size setting from enlarging page text.
        settings.setTextZoom(100); // 用于适配大字体

        String ua = settings.getUserAgentString();
        if (ua != null) {
            // The marker is appended to the platform user agent so servers can detect this
            // WebView; it is skipped if the platform returns null.
            settings.setUserAgentString(ua + " TapSDK 3.x  XD-Intl.SDK 6.x");
        }
    }

    @Override
    public void destroy() {
        // Loading a blank page and detaching from the parent come first, so no page keeps running
        // or drawing while the view is being cleared.
        loadUrl("about:blank");
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup){
            ((ViewGroup) parent).removeView(this);
        }
        stopLoading();
        getSettings().setJavaScriptEnabled(false);
        clearMatches();
        clearHistory();
        clearCache(true);
        clearDisappearingChildren();
        clearAnimation();

        removeAllViewsInLayout();
        removeAllViews();

        // Clearing both clients stops late callbacks from reaching the delegates after the view is
        // destroyed.
        setWebViewClient(null);
        setWebChromeClient(null);
        super.destroy();
    }
}
