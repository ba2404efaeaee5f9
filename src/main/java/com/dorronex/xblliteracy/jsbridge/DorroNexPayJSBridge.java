/*
 * Exposes pay-page actions to page JavaScript and hands each one to PayService, PaymentManager or
 * MarketConst. Every action is posted through runOnUi or runPayService rather than run on the
 * calling thread. The choice of runner decides whether an action needs the activity. Values a
 * lambda uses are captured in final or effectively final variables before posting, because the
 * lambda runs later. Bad input is logged and dropped, so the page gets no error back.
 */
package com.dorronex.xblliteracy.jsbridge;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.dorronex.xblliteracy.activity.PayViewActivity;
import com.dorronex.xblliteracy.constant.MarketConst;
import com.dorronex.xblliteracy.payment.PaymentManager;
import com.dorronex.xblliteracy.payment.listener.CallBackListener;
import com.dorronex.xblliteracy.service.PayService;
import com.dorronex.xblliteracy.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购买页 JS 对象（window.XBLmath）。JS 调用在非 UI 线程到达，需要界面的操作切回 UI 线程。
 * Constructed with no activity (CommonWebViewActivity's subclass), the pay-page actions that need
 * one (finish, back, openAppLink, startOppoPay) do nothing; the PayService calls still run.
 */
public class DorroNexPayJSBridge {
    private static final String TAG = "XBLSHIZI_PAY";
    /**
     * Null when the no-argument constructor was used; it decides which actions run at all and
     * which thread runs the others.
     */
    private final PayViewActivity payViewActivity;

    public DorroNexPayJSBridge() {
        this(null);
    }

    public DorroNexPayJSBridge(PayViewActivity payViewActivity) {
        this.payViewActivity = payViewActivity;
    }

    // 购买页操作：只在持有购买页时执行
    private void runOnUi(Runnable r) {
        if (payViewActivity != null) {
            payViewActivity.runOnUiThread(r);
        }
    }

    // PayService 操作：不需要本页面，没有 activity 时切到主线程执行
    private void runPayService(Runnable r) {
        // With an activity, its UI thread is used. Without one, the code runs in place when
        // already on the main looper and is otherwise posted there, so PayService never runs on
        // the JavaScript thread.
        if (payViewActivity != null) {
            payViewActivity.runOnUiThread(r);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    @JavascriptInterface
    public void finish() {
        LogUtil.i(TAG, "bridge finish");
        runOnUi(PayService::closePayView);
    }

    @JavascriptInterface
    public void back() {
        LogUtil.i(TAG, "bridge back");
        runOnUi(PayService::closePayView);
    }

    @JavascriptInterface
    public void openAppLink(String packageName, String appName, int min_sdk, String url, String hwurl) {
        LogUtil.i(TAG, "bridge openAppLink " + packageName);
        // Copied to a local for the lambda; runOnUi skips the post when it is null, so the lambda
        // never sees null.
        final PayViewActivity activity = payViewActivity;
        runOnUi(() -> MarketConst.jump2MarketDetail(activity, packageName));
    }

    @JavascriptInterface
    public void openAppLink(String packageName, String appName, int min_sdk, String url, String hwurl, int totalBytes) {
        openAppLink(packageName, appName, min_sdk, url, hwurl);
    }

    @JavascriptInterface
    public void callPay(String orderJson) {
        LogUtil.i(TAG, "bridge callPay " + orderJson);
        final JSONObject order;
        try {
            // Parsing happens on the calling thread before anything is posted, so malformed or
            // missing JSON is only logged and no pay call is made.
            order = new JSONObject(orderJson);
        } catch (JSONException | NullPointerException e) {
            LogUtil.e(TAG, "callPay 订单解析失败 " + e.getMessage());
            return;
        }
        runPayService(() -> PayService.callPay(order));
    }

    @JavascriptInterface
    public void toHref(String url, String query) {
        runPayService(() -> PayService.toHref(url, query));
    }

    @JavascriptInterface
    public void closePayView() {
        runPayService(PayService::closePayView);
    }

    @JavascriptInterface
    public void closePayViewByUnknowMethod() {
        runPayService(() -> PayService.closePayViewByUnknowMethod());
    }

    @JavascriptInterface
    public void closePayViewAndRefresh() {
        runPayService(PayService::closePayViewAndRefresh);
    }

    @JavascriptInterface
    public void startOppoPay(String prePayToken) {
        final PayViewActivity activity = payViewActivity;
        if (activity == null) {
            return;
        }
        // pauseReload runs before the pay flow starts, and both run on the UI thread. Only
        // failures come back, shown as a long toast with the listener's message.
        activity.runOnUiThread(() -> {
            activity.pauseReload();
            PaymentManager.getInstance().startOppoPay(activity, prePayToken, new CallBackListener() {
                @Override
                public void onFail(String message) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            });
        });
    }
}
