/*
 * Shows a web page named by intent extras (URL, optional title, recommend flag, package name),
 * with an animated spinner until a page finishes loading. Every top-level navigation is checked by
 * ParentShopNavigation.intercept, both when the WebView asks to load it and again when a page
 * starts. The first load goes through openInitial, whose callback is what actually calls loadUrl.
 * Non-web schemes are handed to other apps. A JavaScript bridge lets the page close the activity
 * or open an app-market detail page, and recommend mode also opens that market page on its own one
 * second after creation.
 */
package com.dorronex.xblliteracy.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.dorronex.xblliteracy.Setting;
import com.dorronex.xblliteracy.constant.MarketConst;
import com.dorronex.xblliteracy.jsbridge.DorroNexPayJSBridge;
import com.dorronex.xblliteracy.service.ParentShopNavigation;
import com.dorronex.xblliteracy.util.WebViewSettingUtil;
import com.dorronex.xblliteracyutil.R;

public class CommonWebViewActivity extends Activity {

    private WebView webView;
    private ImageView view_loading;
    private Button btn_exit;
    private RelativeLayout common_webview_title;
    private TextView text_title;
    private String url, title;
    /**
     * isError is set only by main-frame errors and is read when a page finishes; recommend picks
     * the bridge's JavaScript name and turns on the automatic market jump.
     */
    private boolean isError = false, recommend;
    private String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_webview);

        view_loading = findViewById(R.id.view_loading);
        ((AnimationDrawable) view_loading.getDrawable()).start();

        url = getIntent().getStringExtra(Setting.Url);
        title = getIntent().getStringExtra(Setting.Title);
        // A missing extra defaults to false, meaning the bridge is named XBLmath and no automatic
        // market jump happens.
        recommend = getIntent().getBooleanExtra(Setting.Recommend, false);
        packageName = getIntent().getStringExtra(Setting.PackageName);

        webView = (WebView) findViewById(R.id.web_view_privacy);

        WebViewSettingUtil.setupWebView(webView, getApplication(), new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Sub-frame navigations are left to the WebView, so iframes never trigger
                // interception or app launches; top-level ones go through the String overload
                // below.
                if (!request.isForMainFrame()) return false;
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Shop navigation rules win first; a claimed URL is never loaded here.
                if (ParentShopNavigation.intercept(CommonWebViewActivity.this, view, url)) return true;
                // http and https stay in the WebView; anything else, for example tel:123, becomes
                // an ACTION_VIEW intent, and returning true stops the WebView from trying to
                // render an unknown scheme.
                if (URLUtil.isNetworkUrl(url)) return false;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException | SecurityException e) {
                    Toast.makeText(CommonWebViewActivity.this, "无法打开链接，请安装或启用对应应用后重试", Toast.LENGTH_LONG).show();
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // loadUrl calls and some redirects do not pass through shouldOverrideUrlLoading,
                // so the same check is repeated here and the load already begun is stopped.
                if (ParentShopNavigation.intercept(CommonWebViewActivity.this, view, url)) {
                    view.stopLoading();
                    return;
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view_loading.setVisibility(View.INVISIBLE);
                // isError is never reset in this class, so once the main frame fails, the next
                // finished page shows the toast and closes the activity.
                if (isError) {
                    Toast.makeText(CommonWebViewActivity.this, "网络异常，加载失败", Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Errors on images, scripts and other sub-resources are ignored, so one broken
                // asset does not close the page.
                if (request.isForMainFrame()) isError = true;
            }
        });

        // Methods marked JavascriptInterface run on a WebView background thread, which is why the
        // market jumps are posted to the view; back and finish both just close the activity.
        DorroNexPayJSBridge jsBridge = new DorroNexPayJSBridge() {
            @android.webkit.JavascriptInterface
            @Override
            public void finish() {
                Log.i("shizi-bridge", "CommonWebViewActivity finish--->");
                CommonWebViewActivity.this.finish();
            }

            @android.webkit.JavascriptInterface
            @Override
            public void back() {
                Log.i("shizi-bridge", "CommonWebViewActivity back--->finish");
                CommonWebViewActivity.this.finish();
            }

            @android.webkit.JavascriptInterface
            @Override
            public void openAppLink(String packageName, String appName, int min_sdk, String url, String hwurl) {
                Log.i("shizi-bridge", "CommonWebViewActivity 1 openAppLink--->packagename:" + packageName);
                // Only packageName is used; the other arguments are ignored.
                webView.post(() -> MarketConst.jump2MarketDetail(CommonWebViewActivity.this, packageName));
            }

            @android.webkit.JavascriptInterface
            @Override
            public void openAppLink(String packageName, String appName, int min_sdk, String url, String hwurl, int totalBytes) {
                Log.i("shizi-bridge", "CommonWebViewActivity 2 openAppLink--->packagename:" + packageName);
                webView.post(() -> MarketConst.jump2MarketDetail(CommonWebViewActivity.this, packageName));
            }
        };
        // Page script sees this bridge as window.XBL in recommend mode and as window.XBLmath
        // otherwise, so code written for one name will not find the other.
        webView.addJavascriptInterface(jsBridge, recommend ? "XBL" : "XBLmath");

        view_loading.setVisibility(View.VISIBLE);
        // The spinner is shown before openInitial decides whether and when the callback runs
        // loadUrl.
        ParentShopNavigation.openInitial(this, url, () -> webView.loadUrl(url));

        btn_exit = (Button) findViewById(R.id.btn_exit_privacy);
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A missing or empty title hides the whole title bar instead of showing it blank.
        if (TextUtils.isEmpty(title)) {
            common_webview_title = (RelativeLayout) findViewById(R.id.common_webview_title);
            common_webview_title.setVisibility(View.GONE);
        } else {
            text_title = (TextView) findViewById(R.id.text_webview_title);
            text_title.setText(title);
        }

        if (recommend && !TextUtils.isEmpty(packageName)) {
            // Runs 1000 ms after creation on the WebView's handler, using
            // UnityPlayer.currentActivity as the context rather than this activity.
            webView.postDelayed(() -> MarketConst.jump2MarketDetail(UnityPlayer.currentActivity, packageName), 1000L);
        }
    }

    @Override
    protected void onDestroy() {
        // Detaching runs first, while the activity and WebView are still intact; the WebView is
        // then emptied, destroyed and the field cleared.
        ParentShopNavigation.detach(this);
        super.onDestroy();
        webView.removeAllViews();
        webView.destroy();
        webView = null;
    }
}
