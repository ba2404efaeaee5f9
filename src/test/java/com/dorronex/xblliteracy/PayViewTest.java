/*
 * Drives PayViewActivity end to end. PayService.showPayView records a page and its post data, but
 * the activity starts only after DeviceService.DeliverDorronexStatArgs receives non-empty stat
 * JSON. The view then POSTs the page with the manufacturer appended and reports an open event to
 * the stat URL. The DorroNexPayJSBridge registered as XBLmath lets the page navigate, pay, close
 * or start Oppo pay, and each step sends Unity a numbered message. PostingWebView, installed as a
 * shadow, captures what is posted. A local HttpServer collects the stat forms, and static
 * DeviceService and PayService state is reset after each test.
 */
package com.dorronex.xblliteracy;

import android.content.Intent;
import android.webkit.WebView;

import com.dorronex.xblliteracy.activity.PayViewActivity;
import com.dorronex.xblliteracy.jsbridge.DorroNexPayJSBridge;
import com.dorronex.xblliteracy.payment.PaymentManager;
import com.dorronex.xblliteracy.payment.listener.CallBackListener;
import com.dorronex.xblliteracy.service.DeviceService;
import com.dorronex.xblliteracy.service.PayService;
import com.dorronex.xblliteracyutil.R;
import com.norvomex.main.sdklibrary.oppo.OppoService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pay view, its page bridge, Oppo pay and its stat events. */
@Config(shadows = PostingWebView.class)
public class PayViewTest extends AppTest {

    /**
     * Decoded stat forms in arrival order. Guarded by its own lock because server threads add to
     * it while the test thread polls.
     */
    private final List<Map<String, String>> forms = new ArrayList<>();
    private HttpServer server;

    @After
    public void clean() {
        // The static pay state outlives a test, so it is cleared here and the next test starts
        // fresh.
        DeviceService.stateInfo = null;
        DeviceService.setCallBack(null);
        PayService.currentPayViewActivity = null;
        if (server != null) server.stop(0);
    }

    private String statServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stat", exchange -> {
            Map<String, String> form = new HashMap<>();
            // Splits the urlencoded body on "&" and each pair at its first "=", so a value may
            // itself contain "=".
            for (String pair : read(exchange.getRequestBody()).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            synchronized (forms) {
                forms.add(form);
            }
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stat";
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    /**
     * Polls for about five seconds until at least count forms have arrived, then returns the
     * count-th form, counting from one; otherwise it fails with an AssertionError.
     */
    private Map<String, String> awaitForm(int count) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            synchronized (forms) {
                if (forms.size() >= count) return forms.get(count - 1);
            }
            idle();
            Thread.sleep(20);
        }
        throw new AssertionError("no stat post " + count);
    }

    /**
     * Takes the next intent the app started, checks that it targets PayViewActivity, and builds
     * the activity from it through setup to the resumed state.
     */
    private static ActivityController<PayViewActivity> openedPayView() {
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(PayViewActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PayViewActivity.class, started).setup();
    }

    private static WebView web(PayViewActivity activity) {
        return activity.findViewById(R.id.web_view_pay);
    }

    private static PostingWebView posted(PayViewActivity activity) {
        return PostingWebView.of(web(activity));
    }

    private static DorroNexPayJSBridge bridge(PayViewActivity activity) {
        // The bridge is found by the JavaScript name XBLmath under which the activity registers
        // it.
        return (DorroNexPayJSBridge) shadowOf(web(activity)).getJavascriptInterface("XBLmath");
    }

    @Test
    public void payViewOpensPostsReportsAndSendsOrder() throws Exception {
        launch(null);
        String page = "https://app.vendor.example/app/privacy";
        PayService.showPayView(page, "uid=7&grade=2");
        // Empty stat args are ignored, so no activity has started yet.
        DeviceService.DeliverDorronexStatArgs("");
        assertNull(shadowOf(app()).getNextStartedActivity());
        DeviceService.DeliverDorronexStatArgs("{\"id\":\"s1\",\"typ\":\"pay\",\"data\":\"d9\",\"appName\":\"xbl\",\"url\":\""
                + statServer() + "\",\"ext\":{\"eventId\":\"0\",\"label\":\"0\"}}");
        ActivityController<PayViewActivity> controller = openedPayView();
        PayViewActivity activity = controller.get();
        WebView webView = web(activity);

        assertEquals(page, posted(activity).postedUrl);
        // The post data is the given string followed by "&manufacturer=" and Build.MANUFACTURER.
        assertEquals("uid=7&grade=2&manufacturer=" + android.os.Build.MANUFACTURER, posted(activity).postedData);
        Map<String, String> open = awaitForm(1);
        // The open event keeps the given id, typ, data and appName, but its ext is replaced with
        // eventId 40001 and label 15.
        assertEquals("s1|pay|d9|xbl|{\"eventId\":\"40001\",\"label\":\"15\"}", open.get("id") + "|" + open.get("typ")
                + "|" + open.get("data") + "|" + open.get("appName") + "|" + open.get("ext"));

        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        // toHref, called after the page has finished loading, POSTs the new URL with its own data.
        bridge(activity).toHref("https://vendor.example/privacy.html", "step=2");
        idle();
        assertEquals("https://vendor.example/privacy.html", posted(activity).postedUrl);
        assertEquals("step=2", posted(activity).postedData);

        // Unparsable order JSON is ignored and the activity stays current. Valid JSON is sent to
        // Unity as "22$" plus the raw string, and the view finishes.
        bridge(activity).callPay("{order");
        idle();
        assertSame(activity, PayService.currentPayViewActivity);
        bridge(activity).callPay("{\"orderId\":\"o-5\",\"price\":30}");
        idle();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Closing the view reports label 17.
        assertEquals("{\"eventId\":\"40001\",\"label\":\"17\"}", awaitForm(2).get("ext"));
        // Worked sequence: 60$ on open, 23$ with the page, then 20 and 22$ with the order on pay,
        // and 21$0 when the view goes away.
        assertEquals(Arrays.asList("60$", "23$" + page, "20", "22${\"orderId\":\"o-5\",\"price\":30}", "21$0"), unity());
    }

    @Test
    public void oppoPayResultReachesPageOnOppoDevice() {
        // The realme manufacturer is reported as OPPO in the post data, as the assertion below
        // shows.
        ShadowBuild.setManufacturer("realme");
        launch(null);
        String page = "https://shop.example.net/pay";
        // showPayViewVerified posts this unlisted page at once, with no gate in front of it.
        PayService.showPayViewVerified(page, "sku=3");
        DeviceService.DeliverDorronexStatArgs("{\"id\":\"s2\"}");
        ActivityController<PayViewActivity> controller = openedPayView();
        PayViewActivity activity = controller.get();
        assertEquals(page, posted(activity).postedUrl);
        assertEquals("sku=3&manufacturer=OPPO", posted(activity).postedData);

        bridge(activity).startOppoPay("tok-1");
        idle();
        // Each startOppoPay answers the page by loading javascript:onOppoPayResult, with 0 before
        // setPaid(true) and 1 after.
        assertEquals("javascript:onOppoPayResult(0)", shadowOf(web(activity)).getLastLoadedUrl());
        OppoService.setPaid(true);
        bridge(activity).startOppoPay("tok-2");
        idle();
        assertEquals("javascript:onOppoPayResult(1)", shadowOf(web(activity)).getLastLoadedUrl());

        bridge(activity).closePayView();
        idle();
        controller.pause().stop().destroy();
        // Oppo pay sends nothing to Unity, and closePayView ends with 21$0.
        assertEquals(Arrays.asList("60$", "23$" + page, "21$0"), unity());
    }

    @Test
    public void closingWhileGateWaitsSends26() {
        launch(null);
        String page = "https://shop.example.net/offer";
        PayService.showPayView(page, "sku=4");
        DeviceService.DeliverDorronexStatArgs("{\"id\":\"s3\"}");
        ActivityController<PayViewActivity> controller = openedPayView();
        PayViewActivity activity = controller.get();
        // An unlisted page opened through showPayView waits on the gate, so nothing has been
        // posted yet.
        assertNull(posted(activity).postedUrl);

        activity.findViewById(R.id.btn_exit).performClick();
        controller.pause().stop().destroy();
        List<String> got = unity();
        // Four messages are expected: 60$, the gate request 24$ with its id, 26$ with the page on
        // exit, and 25$ with the same id when the waiting activity is destroyed.
        assertEquals(4, got.size());
        assertTrue(got.get(1).startsWith("24$"));
        // substring(3) drops the "24$" prefix, leaving the gate id that the 25$ message must
        // repeat.
        assertEquals(Arrays.asList("60$", "26$" + page, "25$" + got.get(1).substring(3)),
                Arrays.asList(got.get(0), got.get(2), got.get(3)));
    }

    @Test
    public void parseOppoPayResultMapsCodes() {
        List<String> got = new ArrayList<>();
        CallBackListener listener = new CallBackListener() {
            @Override
            public void onSuccess(String message) {
                got.add("ok " + message);
            }

            @Override
            public void onFail(String message) {
                got.add("fail " + message);
            }
        };
        // Worked mapping: errCode 1001 succeeds. 1002, 1004 (even when given as a string) and any
        // other number each fail with their own message. A missing response and an empty response
        // fail with the same message as each other.
        for (String response : new String[]{"{\"errCode\":1001}", "{\"errCode\":1002,\"msg\":\"dup\"}",
                "{\"errCode\":\"1004\"}", "{\"errCode\":7}", null, ""}) {
            Intent intent = new Intent("nearme.pay.response");
            if (response != null) intent.putExtra("response", response);
            PaymentManager.getInstance().parseOppoPayResult(app(), intent, listener);
        }
        // A null intent fails like a missing response. For unparsable JSON, the eighth answer,
        // only the fail prefix is checked.
        PaymentManager.getInstance().parseOppoPayResult(app(), null, listener);
        PaymentManager.getInstance().parseOppoPayResult(app(),
                new Intent().putExtra("response", "not json"), listener);
        assertEquals(Arrays.asList("ok 支付成功", "fail 订单号重复", "fail 支付取消", "fail 支付失败",
                "fail 支付异常", "fail 支付异常", "fail 支付异常"), got.subList(0, 7));
        assertTrue(got.size() == 8 && got.get(7).startsWith("fail "));
    }
}
