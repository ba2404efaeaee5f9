/*
 * Shows the payment page: it POSTs a form query to the payment URL and reports progress to Unity
 * via UnitySendMessage and to a statistics endpoint via statePop. PayService holds this instance
 * from creation and closes it, and load swaps URL and query once ParentShopNavigation.navigate
 * allows it. After any pause the page is posted again on resume, unless pauseReload was called or
 * ParentShopNavigation consumed a gate resume. A receiver registered at creation hands the
 * payment-response broadcast to PaymentManager and forwards the outcome to the page's JavaScript.
 * notifyClosed sends Unity one close message per instance.
 */
package com.dorronex.xblliteracy.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.dorronex.xblliteracy.Setting;
import com.dorronex.xblliteracy.bean.StateInfo;
import com.dorronex.xblliteracy.jsbridge.DorroNexPayJSBridge;
import com.dorronex.xblliteracy.net.OkhttpRequest;
import com.dorronex.xblliteracy.payment.PaymentManager;
import com.dorronex.xblliteracy.payment.listener.CallBackListener;
import com.dorronex.xblliteracy.service.DeviceService;
import com.dorronex.xblliteracy.service.ParentShopNavigation;
import com.dorronex.xblliteracy.service.PayService;
import com.dorronex.xblliteracy.util.LogUtil;
import com.dorronex.xblliteracy.util.WebViewSettingUtil;
import com.dorronex.xblliteracyutil.R;
import com.dorronex.xblsdkapp.util.BaseUtil;

import java.util.HashMap;

public class PayViewActivity extends Activity {
    private WebView webView;
    private ImageView view_loading;
    private boolean isError = false;
    private Button btn_exit;
    /**
     * needReload is set on every pause and cleared by reload; pauseReload is set by pauseReload()
     * and cleared only two seconds after a payment-response broadcast.
     */
    private boolean needReload;
    private boolean pauseReload = false;
    private String url;
    private String query;
    /**
     * payViewOpened turns true only when the initial-load callback runs, and it decides which
     * close message notifyClosed sends; closeNotified makes that message one-shot.
     */
    private boolean payViewOpened;
    private boolean closeNotified;
    private String TAG = "PayViewActivity";

    //利用全局广播接收 oppo 支付结果
    private BroadcastReceiver globalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                LogUtil.i("XBLSHIZI_PAY", "购买页 全局广播日志 action：" + action + " intent:" + intent);
                if ("nearme.pay.response".equals(action)) {
                    // The 2000 ms delay keeps resume reloads suppressed just after the result
                    // arrives, so a resume in that window does not re-post over the result
                    // delivered below.
                    new Handler().postDelayed(() -> pauseReload = false, 2000);
                    // All three outcomes reach the page: success as 1, and failure and cancel both
                    // as 0.
                    PaymentManager.getInstance().parseOppoPayResult(context, intent, new CallBackListener() {
                        @Override
                        public void onSuccess(String message) {
                            notifyPayStatus(true);
                            Toast.makeText(PayViewActivity.this, message, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFail(String message) {
                            notifyPayStatus(false);
                            Toast.makeText(PayViewActivity.this, message, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onCancel(String message) {
                            notifyPayStatus(false);
                            Toast.makeText(PayViewActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    };

    /**
     * url and query change only if navigate runs the callback, so a refused navigation leaves the
     * current page and POST body untouched; here the query is posted exactly as passed, with no
     * manufacturer appended.
     */
    public void load(final String url, final String query) {
        ParentShopNavigation.navigate(this, url, () -> {
            this.url = url;
            this.query = query;
            reload();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_view);

        view_loading = (ImageView) findViewById(R.id.view_loading);
        ((AnimationDrawable) view_loading.getDrawable()).start();

        // Registered before anything else, so PayService can close this instance from the start.
        PayService.setPayView(this);

        url = getIntent().getStringExtra(Setting.Url);
        String manufacturer = BaseUtil.getDeviceManufacturer();
        String lowerCase = manufacturer.toLowerCase();
        // The test is on lowercase substrings, so any manufacturer containing one of the three
        // listed strings is reported under the single value OPPO; any other value passes through
        // in its original case.
        if(lowerCase.contains("oppo") || lowerCase.contains("oneplus")|| lowerCase.contains("realme") ){
            manufacturer = "OPPO";
        }
        // A missing query extra concatenates as the text null, giving null&manufacturer=….
        query = getIntent().getStringExtra(Setting.Query) + "&manufacturer=" + manufacturer;
        // Must run before openInitial, because reload uses webView.
        initView();

        btn_exit = (Button) findViewById(R.id.btn_exit);
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayService.closePayView();
            }
        });

        // Only when the callback runs is the page posted, payViewOpened set and Unity sent "23$"
        // plus the URL; otherwise notifyClosed later sends "26$" plus the URL.
        ParentShopNavigation.openInitial(this, url, () -> {
            reload();
            payViewOpened = true;
            UnityPlayer.UnitySendMessage("Main Camera", "NativeSendMessage", "23$" + url);
        });

        // Creation reports label 15 under event 40001; load errors send 16, destruction sends 17,
        // and back press sends label 2 under event 70001.
        statePop("40001", "15");

        //注册全局广播监听 OPPO 支付
        IntentFilter filter = new IntentFilter("nearme.pay.response");
        // From API 33, dynamically registered receivers must declare whether they are exported;
        // RECEIVER_EXPORTED lets this broadcast arrive from another app's process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(globalBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(globalBroadcastReceiver, filter, 0);
        }
    }

    private void initView() {
        webView = (WebView) findViewById(R.id.web_view_pay);
        WebViewSettingUtil.setupWebView(webView, getApplication(), new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!request.isForMainFrame()) return false;
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (ParentShopNavigation.intercept(PayViewActivity.this, view, url)) return true;
                if (URLUtil.isNetworkUrl(url)) return false;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException | SecurityException e) {
                    // getData is always set here because the intent was built from Uri.parse; the
                    // scheme matched with equalsIgnoreCase gets its own message suggesting another
                    // payment method.
                    Toast.makeText(PayViewActivity.this, "weixin".equalsIgnoreCase(intent.getData().getScheme()) ? "微信无法打开，请安装或启用微信，或选择其他支付方式" : "无法打开链接，请安装或启用对应应用后重试", Toast.LENGTH_LONG).show();
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (ParentShopNavigation.intercept(PayViewActivity.this, view, url)) {
                    view.stopLoading();
                    return;
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view_loading.setVisibility(View.INVISIBLE);
                // The exit button stays usable only until the first page finishes.
                btn_exit.setVisibility(View.INVISIBLE);
                if (isError) {
                    statePop("40001", "16");
                    Toast.makeText(PayViewActivity.this, "网络异常，加载失败", Toast.LENGTH_LONG).show();
                    PayService.closePayView();
                }else{
                    UnityPlayer.UnitySendMessage("Main Camera", "NativeSendMessage", "20");
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Any failed request, sub-resources included, marks the load as failed, and label
                // 16 is reported on each error and again when the page finishes.
                isError = true;
                statePop("40001", "16");
            }
        });

        DorroNexPayJSBridge bridge = new DorroNexPayJSBridge(PayViewActivity.this);
        // This bridge is built with the activity and is always exposed as XBLmath.
        webView.addJavascriptInterface(bridge, "XBLmath");
    }

    private void reload() {
        needReload = false;
        isError = false;
        view_loading.setVisibility(View.VISIBLE);
        // postUrl sends the query as a form-encoded POST body, encoded with the platform default
        // charset by getBytes().
        webView.postUrl(url, query.getBytes());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause counts, including one caused by switching to a payment app.
        needReload = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A consumed gate resume skips this reload and clears needReload, so the next resume does
        // not reload either.
        if (ParentShopNavigation.consumeGateResume(this)) {
            needReload = false;
            return;
        }
        if (needReload && !pauseReload) {
            reload();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        statePop("70001", "2");
    }

    public void notifyPayStatus(boolean success) {
        LogUtil.e(TAG, "payInfo notifyPayStatus " + success);
        if (success) {
            // The page must define onOppoPayResult; this runs from the receiver callbacks and
            // relies on webView still being set.
            webView.loadUrl("javascript:onOppoPayResult(1)");
        } else {
            webView.loadUrl("javascript:onOppoPayResult(0)");
        }
    }

    /**
     * Only the first call sends anything; for example, an opened view sends "21$0" and one that
     * never opened sends "26$" plus the URL.
     */
    public void notifyClosed() {
        if (closeNotified) {
            return;
        }
        closeNotified = true;
        UnityPlayer.UnitySendMessage(
                "Main Camera",
                "NativeSendMessage",
                payViewOpened ? "21$0" : "26$" + url);
    }

    @Override
    protected void onDestroy() {
        ParentShopNavigation.detach(this);
        super.onDestroy();
        webView.removeAllViews();
        webView.destroy();
        webView = null;
        // PayService is told this instance is going away whatever path closed it.
        PayService.closePayViewByUnknowMethod(this);
        statePop("40001", "17");
        // Pairs with the registration in onCreate.
        unregisterReceiver(globalBroadcastReceiver);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Returns silently when there is no stateInfo or no ext. It writes the event id and label into
     * the shared ext in place, so DeviceService.stateInfo keeps the last values. It then strips
     * every pair of single quotes from the configured URL, adds "?", and POSTs id, typ, data,
     * appName and ext. The reply is only logged.
     */
    private void statePop(String eventId, String label) {
        StateInfo.ExtBean ext = null;

        if (DeviceService.stateInfo != null) {
            LogUtil.e(TAG, "stateInfo 前" + DeviceService.stateInfo.toString());
            ext = DeviceService.stateInfo.getExt();
        }
        if (ext == null) {
            return;
        }
        String newUrl = DeviceService.stateInfo.getUrl().replaceAll("''", "");
        String realUrl = newUrl + "?";

        ext.setEventId(eventId);
        ext.setLabel(label);

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("id", DeviceService.stateInfo.getId());
        paramsMap.put("typ", DeviceService.stateInfo.getTyp());
        paramsMap.put("data", DeviceService.stateInfo.getData());
        paramsMap.put("appName", DeviceService.stateInfo.getAppName());
        paramsMap.put("ext", ext.toString());

        LogUtil.e(TAG, "stateInfo 后" + DeviceService.stateInfo.toString());

        LogUtil.e(TAG, "paramas " + paramsMap.toString());

        OkhttpRequest.getInstance().post(realUrl, paramsMap, new OkhttpRequest.OnNetCallBack() {
            @Override
            public void onFailure(String err) {
                LogUtil.e(TAG, "onFailure " + err);
            }

            @Override
            public void onSuccess(String response) {
                LogUtil.e(TAG, "onSuccess " + response);
            }
        });

    }

    /**
     * Without a later payment-response broadcast, this leaves resume reloads off for the rest of
     * this instance.
     */
    public void pauseReload() {
        pauseReload = true;
    }
}
