/*
 * Shows a titled WebView that POSTs the query to url and watches every navigation and resource
 * load for an address containing url followed by "?code=". When it finds a non-empty code
 * parameter, it sends Unity "30$" plus the code and finishes. The page can call XBL.refresh() to
 * post again. No network on first load, or any load error, shows a toast and closes.
 */
package com.dorronex.xblliteracy.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.dorronex.xblliteracy.Setting;
import com.dorronex.xblliteracy.util.Util;
import com.dorronex.xblliteracyutil.R;

public class QrcodeLoginActivity extends Activity {

    private WebView wv_wechat_scan;
    private Button btn_exit;
    private TextView title_view;
    /**
     * True only during a refresh started by the page. Then going offline just shows a toast and
     * keeps the page open.
     */
    private boolean isJsRefresh = false;
    /**
     * Cleared on every matching URL and set to the last code parameter parsed from it.
     */
    private String code_from_server = "";


    private String weChatAppId;
    private String url;
    private String query;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setWindowFlags();
        setContentView(R.layout.qrcode_login_view);

        wv_wechat_scan = (WebView) findViewById(R.id.web_view_qrcode_login);
        title_view = (TextView) findViewById(R.id.text_qrcode_login_title);
        btn_exit = (Button) findViewById(R.id.btn_exit_qrcode_login);
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //接收参数
        weChatAppId = getIntent().getStringExtra(Setting.KeyWeChatAppId);
        // Both the POST target and the prefix searched for in intercepted URLs.
        url = getIntent().getStringExtra(Setting.Url);
        query = getIntent().getStringExtra(Setting.Query);
        title = getIntent().getStringExtra(Setting.Title);
        title_view.setText(title);

        setupWebview();
        setWebClient();
        initWechatCode();
    }

    private void setWindowFlags() {
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void setupWebview() {
        // The tag marks the view as configured, so a second call does not register the bridge
        // twice.
        if (null != wv_wechat_scan && wv_wechat_scan.getTag() == null) {
            wv_wechat_scan.setTag(1);
            WebSettings webSettings = wv_wechat_scan.getSettings();
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // JavaScript must be on for the page to reach refresh() through the "XBL" bridge added
            // below.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            webSettings.setSupportZoom(true);
            webSettings.setUseWideViewPort(true);
            // Starts at 50 percent zoom.
            wv_wechat_scan.setInitialScale(50);
            wv_wechat_scan.addJavascriptInterface(this, "XBL");
        }
    }

    private void setWebClient() {
        wv_wechat_scan.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String requestUrl) {
                // Returning true for every URL keeps the WebView from navigating by itself. Only
                // http, https and file addresses are inspected, and all others are dropped.
                if (requestUrl.startsWith("http:") || requestUrl.startsWith("https:")
                        || requestUrl.startsWith("file:")) {
                    interceptUrlRequest(false, requestUrl);
                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                // A certificate error cancels the load and never proceeds.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.v("Qrcode", "onPageStarted");
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // Resource loads are checked too, so a code in a subresource address is also
                // caught.
                interceptUrlRequest(true, url);
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.v("Qrcode", "onPageFinished");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.v("Qrcode", "onReceivedError");
                loadUrlError();
            }
        });
    }

    private void interceptUrlRequest(boolean isResource, String loadUrl) {
        if (TextUtils.isEmpty(loadUrl)) {
            return;
        }
        // With url "U", the address "U?code=ab&state=x" matches. The text after the last "?"
        // splits into "code=ab" and "state=x", which yields code "ab" and sends "30$ab".
        if (loadUrl.indexOf(url + "?code=") > -1) {
            String queryRequest = loadUrl.substring(loadUrl.lastIndexOf("?") + 1);
            code_from_server = "";
            if (TextUtils.isEmpty(queryRequest)) {
                return;
            }
            String[] params = queryRequest.split("&");
            if (params != null && params.length > 0) {
                for (int i = 0; i < params.length; i++) {
                    // Only the text between the first and second "=" becomes the value.
                    String[] item = params[i].split("=");
                    // The name is matched case-insensitively. "code=" splits into a single item
                    // and is skipped.
                    if (item != null && item.length >= 2 && "code".equalsIgnoreCase(item[0])) {
                        code_from_server = item[1];
                        if (TextUtils.isEmpty(code_from_server)) {
                            continue;
                        }
                        UnityPlayer.UnitySendMessage("Main Camera", "NativeSendMessage", "30$" + code_from_server);
                        // finish() does not leave the loop, so each further non-empty code
                        // parameter is also sent.
                        finish();
                    }
                }
            }
        }
    }

    private void initWechatCode() {
        // An empty network type is treated as offline.
        String netType = Util.GetNetworkType(this);
        if (TextUtils.isEmpty(netType)) {
            if (isJsRefresh) {
                Toast.makeText(this, "当前无网络,请检查网络设置!", Toast.LENGTH_SHORT).show();
                isJsRefresh = false;
            } else {
                loadUrlError();
            }
        } else {
            isJsRefresh = false;
            // The query string is sent as the POST body, encoded in the platform's default
            // charset.
            wv_wechat_scan.postUrl(url, query.getBytes());
        }
    }

    @JavascriptInterface
    public void refresh() {
        // JavaScript bridge calls arrive off the UI thread, so the reload is moved onto it.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                isJsRefresh = true;
                initWechatCode();
            }
        });
    }

    private void loadUrlError() {
        Toast.makeText(this, "网络异常，加载失败", Toast.LENGTH_LONG).show();
        finish();
    }
}
