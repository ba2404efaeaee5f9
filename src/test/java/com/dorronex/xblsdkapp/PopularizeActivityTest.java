package com.dorronex.xblsdkapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dorronex.xblliteracy.AppTest;
import com.dorronex.xblsdkapp.util.AppPopularizeUtil;
import com.dorronex.xblsdkapp.util.PopularizeConst;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import com.dorronex.xblliteracy.PostingWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: the promotion screen, its JS controls, offline page and app links. */
@Config(shadows = PostingWebView.class)
public class PopularizeActivityTest extends AppTest {

    private static final String DEFAULT_URL = "https://wxxbl.dorronex.com/app/parent/satellite";
    private static final byte[] APK = new byte[120_000];

    private HttpServer server;
    private File downloads;

    @Before
    public void setUp() throws Exception {
        downloads = Files.createTempDirectory("popularize").toFile();
        PopularizeConst.SD_DOWNLOAD_PATH = downloads.getPath() + "/";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, APK.length);
            ex.getResponseBody().write(APK);
            ex.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        for (File f : downloads.listFiles()) {
            f.delete();
        }
        downloads.delete();
        PopularizeConst.SD_DOWNLOAD_PATH = "";
        PopularizeActivity.Builder.create().setStartUrl("");
        AppPopularizeUtil.cleanDownList();
        AppPopularizeUtil.resetCurrentProgress();
        AppPopularizeUtil.dialogShowing = false;
    }

    @Test
    public void startsPageAndJsControlsTitleAndClose() {
        Activity host = launch(null).get();
        PopularizeHActivity.start(host, 7, "/sdcard/xbl");
        PopularizeActivity h = open(shadowOf(host).getNextStartedActivity(), PopularizeHActivity.class);
        PopularizeVActivity.start(host, 8, "/sdcard/xbl");
        PopularizeActivity v = open(shadowOf(host).getNextStartedActivity(), PopularizeVActivity.class);
        PopularizeHActivity.start(host, PopularizeActivity.Builder.create().setStartUrl("https://promo.example/h?id=1"));
        PopularizeActivity hUrl = open(shadowOf(host).getNextStartedActivity(), PopularizeHActivity.class);
        PopularizeVActivity.start(host, PopularizeActivity.Builder.create().setStartUrl("https://promo.example/v?id=2"));
        PopularizeActivity vUrl = open(shadowOf(host).getNextStartedActivity(), PopularizeVActivity.class);
        assertEquals(DEFAULT_URL, shadowOf(web(h)).getLastLoadedUrl());
        assertEquals(DEFAULT_URL, shadowOf(web(v)).getLastLoadedUrl());
        assertEquals("https://promo.example/h?id=1", shadowOf(web(hUrl)).getLastLoadedUrl());
        assertEquals("https://promo.example/v?id=2", shadowOf(web(vUrl)).getLastLoadedUrl());

        PopularizeActivity xbl = (PopularizeActivity) shadowOf(web(h)).getJavascriptInterface("XBL");
        xbl.showTitle("识字乐园");
        assertEquals(View.VISIBLE, h.findViewById(R.id.layout_title).getVisibility());
        assertEquals("识字乐园", ((TextView) h.findViewById(R.id.tv_title_text)).getText().toString());
        xbl.hideTitle();
        assertEquals(View.GONE, h.findViewById(R.id.layout_title).getVisibility());
        xbl.showCloseBtn();
        assertEquals(View.VISIBLE, h.findViewById(R.id.view_close).getVisibility());
        xbl.hideCloseBtn();
        assertEquals(View.GONE, h.findViewById(R.id.view_close).getVisibility());

        h.findViewById(R.id.view_close).performClick();
        assertTrue(h.isFinishing());
        ((PopularizeActivity) shadowOf(web(v)).getJavascriptInterface("XBL")).finish();
        assertTrue(v.isFinishing());
        ((PopularizeActivity) shadowOf(web(hUrl)).getJavascriptInterface("XBL")).back();
        assertTrue(hUrl.isFinishing());
    }

    @Test
    public void offlineShowsNoNetworkPageAndRetryReloads() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        PopularizeActivity page = open(new Intent(app(), PopularizeHActivity.class)
                .putExtra(PopularizeActivity.key_startUrl, "https://promo.example/p"), PopularizeHActivity.class);
        WebView web = web(page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals("file:///android_asset/nonetpage.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, page.findViewById(R.id.layout_title).getVisibility());

        web.loadUrl("about:blank");
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///android_asset/nonetpage.html?network=refresh"));
        assertEquals("file:///android_asset/nonetpage.html", shadowOf(web).getLastLoadedUrl());

        shadowOf(cm).setActiveNetworkInfo(online);
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///android_asset/nonetpage.html?network=refresh"));
        assertEquals("https://promo.example/p", shadowOf(web).getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(web, "https://promo.example/next"));
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://wap/pay?prepay=9"));
        assertEquals(Uri.parse("weixin://wap/pay?prepay=9"), shadowOf(page).getNextStartedActivity().getData());
    }

    @Test
    public void openAppLinkPromptsInstalledAppOrOpensStore() throws Exception {
        PopularizeActivity page = open(new Intent(app(), PopularizeVActivity.class), PopularizeVActivity.class);
        PopularizeActivity xbl = (PopularizeActivity) shadowOf(web(page)).getJavascriptInterface("XBL");
        installLaunchable("com.example.game");

        xbl.openAppLink("com.example.game", "快乐游戏", 21, "https://dl.example/game.apk", "");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_right_button).performClick();
        assertEquals(new ComponentName("com.example.game", "com.example.game.Main"),
                shadowOf(page).getNextStartedActivity().getComponent());

        xbl.openAppLink("com.example.new", "新应用", 99, "https://dl.example/new.apk", "");
        assertEquals("当前手机系统版本太低，不支持下载安装新应用",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_prompt_info)).getText().toString());
        assertNull(shadowOf(page).getNextStartedActivity());

        ShadowBuild.setManufacturer("Xiaomi");
        installLaunchable("com.xiaomi.market");
        xbl.openAppLink("com.example.new", "新应用", 21, "https://dl.example/new.apk", "", 120000);
        Intent store = shadowOf(page).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.example.new"), store.getData());
        assertEquals("com.xiaomi.market", store.getPackage());
    }

    @Test
    public void apkDownloadsOnWifiAndAfterDialogOnMobile() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        PopularizeActivity page = open(new Intent(app(), PopularizeHActivity.class), PopularizeHActivity.class);
        PopularizeActivity xbl = (PopularizeActivity) shadowOf(web(page)).getJavascriptInterface("XBL");
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        xbl.openAppLink("com.example.mobile", "移动", 21, base + "mobile.apk", "", APK.length);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.tv_prompt_title));
        assertFalse(new File(downloads, "mobile.apk").exists());
        dialog.findViewById(R.id.tv_right_button).performClick();
        assertInstallStarted(page, new File(downloads, "mobile.apk"));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        xbl.openAppLink("com.example.wifi", "无线", 21, base + "wifi.apk", "");
        assertInstallStarted(page, new File(downloads, "wifi.apk"));

        xbl.wechatShare(0, 1, "识字", "一起来识字", "https://promo.example/share");
    }

    private static void assertInstallStarted(Activity page, File apk) throws InterruptedException {
        Intent install = null;
        for (int i = 0; i < 50 && install == null; i++) {
            idle();
            Thread.sleep(100);
            install = shadowOf(page).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(APK.length, apk.length());
    }

    private static <T extends PopularizeActivity> PopularizeActivity open(Intent started, Class<T> type) {
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private static WebView web(Activity page) {
        return page.findViewById(R.id.wbAliPay);
    }
}
