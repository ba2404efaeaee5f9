/*
 * A full-page WebView that loads the bundled privacy agreement page as soon as it is constructed
 * and lets the page's script call back into the app. One object serves as both the view and the
 * script bridge: the page calls finish, exitApp, openlink, back or openPrivacy, and each call is
 * logged and forwarded to the AcceptPrivacyListener set through setListener. Loading begins in the
 * constructor, before any listener can be set, so calls that arrive earlier are dropped.
 */
package com.dorronex.xblliteracy.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorronex.xblliteracy.BaseApplication;
import com.dorronex.xblliteracy.util.LogUtil;
import com.dorronex.xblliteracy.util.Util;
import com.dorronex.xblsdkapp.util.BaseUtil;

import java.lang.ref.WeakReference;

public class AcceptPrivacyWebView extends WebView {


    /**
     * Always this view itself; kept so init and the page client can refer to it.
     */
    private WebView webView;
    private AcceptPrivacyListener listener;

    private WeakReference<Activity> thisActivityWeak;
    private String URL_Uni_Privacy = "";

    public AcceptPrivacyWebView(Context context) {
        super(context);
        init(context);
    }

    public AcceptPrivacyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AcceptPrivacyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    /**
     * Shared by all three constructors; it configures the settings, registers the bridge, installs
     * the page client and starts loading.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void init(Context context) {
        webView = this;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setRenderPriority(RenderPriority.HIGH);
        settings.setSavePassword(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        // Fixed at 100 so the page's text size ignores the system font scale setting.
        settings.setTextZoom(100);
        //调试版可远程调试页面
        if (LogUtil.DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(false);

        //绑定JavascriptInterface
        webView.addJavascriptInterface(this, "WebCallApp");
        // The same object is exposed under three names, so script may call the bridge methods
        // through WebCallApp, XBL or XBLmath alike.
        webView.addJavascriptInterface(this, "XBL");
        webView.addJavascriptInterface(this, "XBLmath");
        settings.setDefaultTextEncodingName("gbk");
        settings.setJavaScriptEnabled(true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        //需要将背景设置为透明
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                log("webView-action onPageStarted url:" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                log("webView-action onPageFinished url:" + url + " , progress: " + webView.getProgress());
                // Progress runs from 0 to 100; the view is made visible here only when more than
                // 80 is reported at finish, otherwise it keeps whatever visibility it already had.
                if (webView.getProgress() > 80) {
                    webView.setVisibility(VISIBLE);
                }
                super.onPageFinished(view, url);

            }
        });
        //获取地址
        URL_Uni_Privacy = "file:///android_asset/protocol.html?app=19&device=1&channel=" + Util.getChannel() + "&version=" + BaseUtil.getAppVersionName(BaseApplication.getApplication());
        // The URL carries fixed app and device values, plus the channel from Util.getChannel() and
        // the app's version name, as query parameters read by the page.
        webView.loadUrl(URL_Uni_Privacy);
    }

    /**
     * Bridge methods run when page script calls them, on a WebView thread rather than the main
     * thread; while listener is null, each one only logs.
     */
    @JavascriptInterface
    public void exitApp() {
        log("js调用 --  exitApp() -- 拒绝并退出");
        if (listener != null) {
            listener.exitApp();
        }
    }

    @JavascriptInterface
    public void finish() {
        log("js调用 --  finish() -- 同意协议");
        if (listener != null) {
            listener.finish();
        }
    }

    @JavascriptInterface
    public void openlink(int type) {
        log("js调用 --  openlink()");
        if (listener != null) {
            listener.openlink(type);
        }
    }

    @JavascriptInterface
    public void back() {
        log("js调用 --  back()");
        if (listener != null) {
            listener.back();
        }
    }

    @JavascriptInterface
    public void openPrivacy(int privacytype) {
        log("js调用 --  openPrivacy() ---> privacytype:" + privacytype);
        if (listener != null) {
            listener.openPrivacy(privacytype);
        }
    }

    public AcceptPrivacyListener getListener() {
        return listener;
    }

    /**
     * Replaces any previous listener; pass null to stop forwarding.
     */
    public void setListener(AcceptPrivacyListener listener) {
        this.listener = listener;
    }

    private void log(String msg) {
        LogUtil.i("XBLSHIZI_SETTING", " 用户同意协议 -- " + msg);
    }

}
