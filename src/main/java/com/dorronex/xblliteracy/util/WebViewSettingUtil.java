/*
 * Applies the app's standard WebView setup in one call. JavaScript and DOM storage are turned on,
 * text zoom is fixed at 100%, media plays without a tap, and mixed content runs in compatibility
 * mode. The user agent is tagged with the app version and the network type, read once here.
 * Offline, the tag reads XblpyBrowser/_END, and a later change of network does not update it.
 */
package com.dorronex.xblliteracy.util;

import android.app.Application;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorronex.xblsdkapp.util.BaseUtil;
import com.dorronex.xblsdkapp.util.CheckNet;

public class WebViewSettingUtil {

    public static void setupWebView(WebView webView, Application app, WebViewClient client) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true); // 页面通过 JS bridge 调用
        settings.setDomStorageEnabled(true);
        settings.setTextZoom(100); // 固定字体
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // UA 标识：版本号与网络类型
        settings.setUserAgentString(settings.getUserAgentString()
                + ";XBLPYVERSION/" + BaseUtil.getAppVersionName(app) + "_END"
                + ";XblpyBrowser/" + CheckNet.GetNetworkType(app) + "_END");
        // Drops any object registered under this name, so page script cannot reach it.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.setWebViewClient(client);
    }
}
