/*
 * Hosts a single WebView that shows a settings web page whose address comes from the launching
 * intent's "webUrl" extra, and exposes a JavaScript bridge so the page can refresh, close the
 * screen, open system settings or hand links to an external app. The first load and later loads
 * are passed to ParentShopNavigation as callbacks, and its intercept check is also applied to
 * main-frame navigations and page starts. When no network type is reported or the page that was
 * just started fails, the bundled no-network page is shown instead. The fields tempStartUrl,
 * tempErrorPageUrl and needClearHistory carry state between the WebViewClient callbacks and
 * refresh(), which reloads the failed page.
 */
package com.dorronex.xblliteracy.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dorronex.xblliteracy.BaseApplication;
import com.dorronex.xblliteracy.service.ParentShopNavigation;
import com.dorronex.xblsdkapp.util.CheckNet;
import com.dorronex.xblliteracy.util.LogUtil;
import com.dorronex.xblsdkapp.util.BaseUtil;

public class SettingWebViewActivity extends  Activity{

    /**
     * Holds this same instance; the bridge methods use it to post work to the UI thread.
     */
    private Activity thisActivity;

    /**
     * startUrl is the intent address; tempStartUrl is the last page started that is not the
     * no-network page; tempErrorPageUrl is set only when that page failed and is cleared when
     * another page starts.
     */
    private String startUrl = "";
    private String tempStartUrl = "";
    private String tempErrorPageUrl = "";
    private WebView webView;
    public final String nonetworkUrl = "file:///android_asset/nonetwork.html";//无网络页面地址
    /**
     * Set once the no-network page is loaded, so that the next real page to finish clears the
     * history and Back cannot return to the error page.
     */
    private boolean needClearHistory = false;

    /**
     * Time in milliseconds of the last refresh that was accepted, used for debouncing.
     */
    private long lastRefreshTime = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisActivity = SettingWebViewActivity.this;
        // 初始化webview并加载url
        webView = new WebView(this);
        setContentView(webView); // 直接设置 WebView 为内容视图

        // 配置 WebView
        setupWebView(this,webView);
        // Settings and clients are installed before any URL is loaded, so the first page already
        // sees the custom UA and callbacks.
        setWebClient(webView);
        // 添加 JavaScript 接口
        webView.addJavascriptInterface(this, "XBL");
        webView.addJavascriptInterface(this, "XBLmath");

        // A missing extra gives null, which TextUtils.isEmpty treats as empty, so the screen shows
        // a toast and stays blank.
        startUrl = getIntent().getStringExtra("webUrl");
        if (!TextUtils.isEmpty(startUrl)) {
            ParentShopNavigation.openInitial(this, startUrl, () -> loadUrl(startUrl));
        } else {
            Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
        }

    }
    private void  loadUrl(String url){
        // 检查网络类型
        if(null != webView){
            String result = CheckNet.GetNetworkType(this);
            log( " 网络类型：" + result);
            if (TextUtils.isEmpty(result) && !url.startsWith("file://")) {
                loadErrorPage();
            } else {
                ParentShopNavigation.navigate(this, url, () -> webView.loadUrl(url));
            }
        }

    }

    /**
     * Loads the local no-network page and flags the history for clearing; it does nothing once the
     * WebView has been destroyed.
     */
    private void loadErrorPage() {
        if(null != webView){
            // 如果是无网络 -- 加载无网络页面
            webView.loadUrl(nonetworkUrl);
            needClearHistory = true;
        }
    }
    @JavascriptInterface
    public void refresh(){
        // 防抖
        long currentTime = System.currentTimeMillis();
        // Example: an accepted call at 5000 ms followed by one at 5600 ms is dropped (600 < 1000),
        // while one at 6100 ms goes through; the timestamp moves only on accepted calls.
        if (currentTime - lastRefreshTime < 1000) { // 1秒防抖
            return;
        }
        lastRefreshTime = currentTime;
        if (null != webView && null != thisActivity) {
            // Bridge calls arrive off the UI thread, so the reload is posted back to it.
            thisActivity.runOnUiThread(() -> {
                // Retries the page that failed when one is recorded, otherwise the intent address.
                loadUrl(TextUtils.isEmpty(tempErrorPageUrl) ? startUrl : tempErrorPageUrl);
            });
        }
    }
    public static void setupWebView(Activity activity,WebView webView) {
        WebSettings settings = webView.getSettings();
        // 基础功能配置
        settings.setJavaScriptEnabled(true); // 启用JavaScript
        settings.setPluginState(WebSettings.PluginState.ON); // 允许加载插件（如Flash，已废弃）
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH); // 设置渲染优先级为高
        settings.setSavePassword(false); // 禁止保存密码
        settings.setMediaPlaybackRequiresUserGesture(false); // 允许自动播放媒体
        settings.setTextZoom(100);//设置固定字体

        // 添加 UA 标识
        String originalUa = settings.getUserAgentString();
        // Appends the app version and the current network type, each closed by "_END"; the network
        // type is read once here, so a later change of connection is not reflected in the UA.
        String newUa = originalUa + ";XBLPYVERSION/"+ BaseUtil.getAppVersionName(activity)+"_END"+";XblpyBrowser/" + CheckNet.GetNetworkType(activity)+"_END";
        settings.setUserAgentString(newUa);
        // 新增配置项
        settings.setDomStorageEnabled(true); // 启用DOM存储
        settings.setCacheMode(WebSettings.LOAD_DEFAULT); // 默认缓存模式
        settings.setAllowFileAccess(false); // 禁用文件访问
        if(LogUtil.DEBUG){
            // 开启远程调试，可通过 Chrome 的 chrome://inspect/#devices 调试
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // 混合内容使用兼容模式
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // 移除 JavaScript 接口（防止漏洞利用）
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");

        webView.removeJavascriptInterface("accessibilityTraversal");
    }
    // 设置WebView客户端
    private void setWebClient(WebView webView) {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only main-frame navigations are offered to the intercept check; subframe loads
                // always proceed, and returning true cancels the WebView's own load.
                return request.isForMainFrame()
                        && ParentShopNavigation.intercept(SettingWebViewActivity.this, view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Older callback with no frame information, so every URL is offered to the
                // intercept check.
                return ParentShopNavigation.intercept(SettingWebViewActivity.this, view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // about:blank is answered here with an HTML response that has a null data stream,
                // instead of the default handling.
                if ("about:blank".equals(url)) {
                    log("拦截空白页请求: " + url);
                    // 返回空响应
                    return new WebResourceResponse(
                            "text/html",
                            "UTF-8",
                            null
                    );
                }
                return super.shouldInterceptRequest(view, request);
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Checked again at page start so a load that got past the earlier callbacks is
                // stopped and is not recorded as the current page.
                if (ParentShopNavigation.intercept(SettingWebViewActivity.this, view, url)) {
                    view.stopLoading();
                    return;
                }
                super.onPageStarted(view, url, favicon);

                // 非无网络页面时记录当前地址
                if (!nonetworkUrl.contains(url)) {
                    tempStartUrl = url;
                    tempErrorPageUrl = "";
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 页面加载完毕 不加载nonetwork页面
                if (!nonetworkUrl.contains(url) && needClearHistory) {
                    if (null != webView) {
                        webView.clearHistory();
                    }
                    needClearHistory = false;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);// 不用处理
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This callback also fires for subresources; only a failure whose URL equals the
                // last started page counts. Example: if an image on page A fails, nothing happens,
                // but if A itself fails, A is stored and the no-network page is shown.
                super.onReceivedError(view, request, error);
                try {
                    String failingUrl = request != null ? request.getUrl().toString() : "";
                    if (tempStartUrl != null && tempStartUrl.equals(failingUrl)) {
                        // 首页加载失败
                        tempErrorPageUrl = failingUrl;
                        // 显示无网络页面
                        loadErrorPage();
                        Toast.makeText(SettingWebViewActivity.this, "网络异常，加载失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }

            }
        });
        // 添加 WebChromeClient 以支持 console.log
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // 获取控制台日志信息
                String message = "JS控制台: [" + consoleMessage.messageLevel() + "] " +
                        consoleMessage.message() +
                        " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")";

                // 输出到自定义日志
                log(message);

                // Returning true consumes the message, so the WebView does not log it a second
                // time.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                log("JS警报: " + message);
                // After logging, the default alert handling runs.
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                log("JS确认框: " + message);
                return super.onJsConfirm(view, url, message, result);
            }
        });

    }



    /**
     * Activity生命周期管理
     */
    @Override
    protected void onDestroy() {
        // 销毁时调用
        ParentShopNavigation.detach(this);
        // The WebView is destroyed and cleared before super.onDestroy(); if finish() already
        // destroyed it, the null check skips this step.
        if (null != webView) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    @JavascriptInterface
    public void finish() {
        log("js主动调用finish()");
        if (null != thisActivity) {
            thisActivity.runOnUiThread(() -> {
                // 销毁webview
                if (null != webView) {
                    log("销毁webview");
                    webView.destroy();
                    webView = null;
                }
                log("调用super.finish()");
                super.finish();
            });

        }
    }

    @Override
    public void onBackPressed() {
        log("返回按钮监听 ");
        // Back first walks the WebView history; after the history has been cleared, it closes the
        // screen.
        if (null != webView && webView.canGoBack()) {
            log("返回按钮监听 -- 调用webview的goback（） ");
            webView.goBack();
        } else {
            log("返回按钮监听 -- 调用 finish（） ");
            // Calls Activity.finish directly, bypassing the override, so the WebView is released
            // in onDestroy instead.
            super.finish();
        }
    }

    @JavascriptInterface
    public void call(String jsonStr){
        log("收到来自js的call调用 -- jsonStr:" + jsonStr);
        if(TextUtils.isEmpty(jsonStr)){
            return;
        }
    }
    @JavascriptInterface
    public void openSetting(String name) {
        // The name is only logged; every call opens the same settings screen.
        log( "openSetting -- name:" + name);
        openPermissionSettings();
    }
    /**
     * 尝试打开权限设置
     */
    public void openPermissionSettings() {
        // 方法1：尝试直接跳转到应用详情页
        try {
            // Three fallbacks run in order: this app's details page, then the list of apps, then
            // the main settings screen. Each of the first two returns only when an activity
            // resolves the intent.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // A null result means no handler exists, so control falls through to the next fallback
            // without starting anything.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                return;
            }
        } catch (Exception e) {
            // 尝试下一种方法
        }

        // 方法2：尝试打开应用管理页面
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                return;
            }
        } catch (Exception e) {
            // 尝试下一种方法
        }

        // 方法3：尝试打开系统设置主页面
        try {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The last step does not check for a resolving activity; a failure is caught and shown
            // as a toast.
            startActivity(intent);
        } catch (Exception e) {
            // 所有方法都失败，提示用户
            Toast.makeText(this, "无法打开系统设置", Toast.LENGTH_SHORT).show();
        }
    }
    /***
     * 拷贝数据到粘贴板
     * @param context 上下文
     * @param text 要复制的数据
     * @param showToast 是否显示提示
     */
    public static void copyToClipboard(Context context, String text, boolean showToast) {
        // Static and not exposed to scripts; the toast uses the application context, so it does
        // not depend on the context that was passed in.
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("CopiedText", text);
            clipboard.setPrimaryClip(clip);

            if (showToast) {
                Toast.makeText(BaseApplication.getApplication(), "已复制到剪贴板", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            if (showToast) {
                // A failure is logged and shown only when showToast is true; otherwise it is
                // silent.
                LogUtil.i("XBLSHIZI_SETTING" ,"复制失败: " + e.getMessage());
                Toast.makeText(BaseApplication.getApplication(), "复制失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @JavascriptInterface
    public void openBrowsers(String url) {
        try {
            Uri uri = Uri.parse(url);
            // NEW_TASK lets the same intent start from the application context in the fallback
            // paths.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(null != thisActivity){
                thisActivity.startActivity(intent); // 使用startActivity而非startActivityForResult
            }else{
                BaseApplication.getApplication().startActivity(intent);
            }

        } catch (ActivityNotFoundException e) {
            // Thrown when no app can handle the view intent.
            Toast.makeText(this, "未安装浏览器", Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            // 权限问题：改用应用上下文重试
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (intent.resolveActivity(BaseApplication.getApplication().getPackageManager()) != null) {
                BaseApplication.getApplication().startActivity(intent);
            } else {
                Toast.makeText(this, "无法打开链接", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void log(String s) {
        // Every message shares one tag and a screen prefix, so the page's console output, JS
        // dialogs and navigation steps can be filtered together.
        LogUtil.i("XBLSHIZI_SETTING" ,"设置界面 -- " + s);
    }
}
