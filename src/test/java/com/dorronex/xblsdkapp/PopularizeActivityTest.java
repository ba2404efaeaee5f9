/*
 * Exercises the promotion screens, PopularizeHActivity and PopularizeVActivity, through the
 * activity itself, which is also the page's "XBL" JavaScript interface. The tests cover the start
 * URL, title and close controls, the offline page and retry, and URL routing inside or outside the
 * page. They also cover app links that launch, ask, open a store or download an APK, the file
 * chooser, back navigation posted from another thread, and WeChat sharing. A local HttpServer
 * serves APK bytes and the share image and records each requested path. Download paths, the WeChat
 * API, the builder's start URL and AppPopularizeUtil state are all static, so tearDown puts every
 * one back before the next test.
 */
package com.dorronex.xblsdkapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dorronex.xblliteracy.AppTest;
import com.dorronex.xblsdkapp.util.AppPopularizeUtil;
import com.dorronex.xblsdkapp.util.PopularizeConst;
import com.dorronex.xblsdkapp.util.WxUtil;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.After;
import org.junit.Before;
import com.dorronex.xblliteracy.PostingWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The promotion screen, its JS controls, offline page and app links. */
@Config(shadows = PostingWebView.class)
public class PopularizeActivityTest extends AppTest {

    /**
     * Loaded when a screen is started without a start URL.
     */
    private static final String DEFAULT_URL = "https://wxxbl.dorronex.com/app/parent/satellite";
    /**
     * 120000 zero bytes. The length doubles as the size passed to openAppLink and as the expected
     * size of each downloaded file.
     */
    private static final byte[] APK = new byte[120_000];

    /**
     * Synchronized because server threads append paths while the test thread reads them.
     */
    private final List<String> requested = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private File downloads;

    @Before
    public void setUp() throws Exception {
        // Downloads go to a fresh temp directory. The trailing slash is needed because a file
        // appears as downloads/<last path segment>.
        downloads = Files.createTempDirectory("popularize").toFile();
        PopularizeConst.SD_DOWNLOAD_PATH = downloads.getPath() + "/";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requested.add(ex.getRequestURI().getPath());
            // Like a server that compresses: the length is given only to a client that asks for identity.
            boolean identity = "identity".equals(ex.getRequestHeaders().getFirst("Accept-Encoding"));
            ex.sendResponseHeaders(200, identity ? APK.length : 0);
            ex.getResponseBody().write(APK);
            ex.close();
        });
        // A thread pool lets one held request run beside another. Any one-at-a-time order seen in
        // requested must therefore come from the client.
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
        PopularizeConst.WEB_PRIVATE_DIRECTORY = "";
        // The WeChat API is a static field that sharingTheSameImageAgainSharesItAgain replaces, so
        // it is cleared here.
        ReflectionHelpers.setStaticField(WxUtil.class, "wxapi", null);
        // Setting an empty start URL on a new builder clears the start URL a Builder-based start
        // left behind.
        PopularizeActivity.Builder.create().setStartUrl("");
        // The download list, the progress and the dialog flag are static in AppPopularizeUtil, so
        // an unfinished download or open dialog would carry over otherwise.
        AppPopularizeUtil.cleanDownList();
        AppPopularizeUtil.resetCurrentProgress();
        AppPopularizeUtil.dialogShowing = false;
    }

    @Test
    public void startsPageAndJsControlsTitleAndClose() {
        Activity host = launch(null).get();
        // The int-and-path overloads load DEFAULT_URL; the Builder overloads load the builder's
        // start URL.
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

        // The JavaScript interface registered as "XBL" is the activity itself, so its methods are
        // called directly.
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

        // Clicking the close view finishes the screen, just as finish() and back() from the script
        // do below.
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
        // With no active network the start URL is replaced by the bundled nonetpage.html, and the
        // title bar stays hidden.
        shadowOf(cm).setActiveNetworkInfo(null);
        PopularizeActivity page = open(new Intent(app(), PopularizeHActivity.class)
                .putExtra(PopularizeActivity.key_startUrl, "https://promo.example/p"), PopularizeHActivity.class);
        WebView web = web(page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals("file:///android_asset/nonetpage.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, page.findViewById(R.id.layout_title).getVisibility());

        // about:blank is loaded first, so that the no-network page must be loaded again to be
        // last.
        web.loadUrl("about:blank");
        // The retry link is always handled by the client. While still offline it loads the
        // no-network page again.
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///android_asset/nonetpage.html?network=refresh"));
        assertEquals("file:///android_asset/nonetpage.html", shadowOf(web).getLastLoadedUrl());

        // Once online, the same retry link loads the start URL instead.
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

        // An installed app gets a dialog, and only its right button launches the app's launch
        // activity.
        xbl.openAppLink("com.example.game", "快乐游戏", 21, "https://dl.example/game.apk", "");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_right_button).performClick();
        assertEquals(new ComponentName("com.example.game", "com.example.game.Main"),
                shadowOf(page).getNextStartedActivity().getComponent());

        // 99 is above the system version the test runs on, so only the too-low dialog appears and
        // nothing is started.
        xbl.openAppLink("com.example.new", "新应用", 99, "https://dl.example/new.apk", "");
        assertEquals("当前手机系统版本太低，不支持下载安装新应用",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_prompt_info)).getText().toString());
        assertNull(shadowOf(page).getNextStartedActivity());

        ShadowBuild.setManufacturer("Xiaomi");
        installLaunchable("com.xiaomi.market");
        // With this manufacturer's store installed, the link opens the store page instead of
        // downloading, even though a download URL and size are given.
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

        // Not on Wi-Fi, so a prompt appears first and no file exists until its right button is
        // clicked.
        xbl.openAppLink("com.example.mobile", "移动", 21, base + "mobile.apk", "", APK.length);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.tv_prompt_title));
        assertFalse(new File(downloads, "mobile.apk").exists());
        dialog.findViewById(R.id.tv_right_button).performClick();
        assertInstallStarted(page, new File(downloads, "mobile.apk"));

        // On Wi-Fi the APK downloads without a prompt, even though no size is passed.
        onWifi();
        xbl.openAppLink("com.example.wifi", "无线", 21, base + "wifi.apk", "");
        assertInstallStarted(page, new File(downloads, "wifi.apk"));

        // wechatShare is called with the static WeChat API unset and only has to return without
        // throwing.
        xbl.wechatShare(0, 1, "识字", "一起来识字", "https://promo.example/share");
    }

    @Test
    public void aSecondApkWaitsForTheFirstAndDownloadsOnce() throws Exception {
        // The /slow/ handler sends its headers at once but holds back the body until the latch
        // opens, so the first download stays in progress.
        CountDownLatch firstMayFinish = new CountDownLatch(1);
        server.createContext("/slow/", ex -> {
            requested.add(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(200, APK.length);
            try {
                firstMayFinish.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ex.getResponseBody().write(APK);
            ex.close();
        });
        onWifi();
        PopularizeActivity page = open(new Intent(app(), PopularizeHActivity.class), PopularizeHActivity.class);
        PopularizeActivity xbl = (PopularizeActivity) shadowOf(web(page)).getJavascriptInterface("XBL");
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        // Waits until the first request has reached the server, so the second link is made while
        // the first is mid-download.
        xbl.openAppLink("com.example.first", "第一", 21, base + "slow/first.apk", "", APK.length);
        for (int i = 0; i < 50 && !requested.contains("/slow/first.apk"); i++) {
            Thread.sleep(100);
        }
        xbl.openAppLink("com.example.second", "第二", 21, base + "second.apk", "", APK.length);
        // While the first download is held, a request for the second would have time to show up in
        // requested here.
        Thread.sleep(300);
        firstMayFinish.countDown();
        List<Uri> installed = new ArrayList<>();
        for (int i = 0; i < 50 && installed.size() < 2; i++) {
            // Install intents are started from the main looper, so it is idled and the next
            // started activity is checked repeatedly.
            idle();
            Thread.sleep(100);
            for (Intent install; (install = shadowOf(page).getNextStartedActivity()) != null; ) {
                installed.add(install.getData());
            }
        }
        // A further pause, so that a late duplicate request would still be caught by the exact
        // list below.
        Thread.sleep(300);
        assertEquals(new HashSet<>(Arrays.asList(Uri.fromFile(new File(downloads, "first.apk")),
                Uri.fromFile(new File(downloads, "second.apk")))), new HashSet<>(installed));
        // Each path was requested exactly once, the second only after the first, so the second
        // download waited instead of running in parallel.
        assertEquals(Arrays.asList("/slow/first.apk", "/second.apk"), requested);
    }

    @Test
    public void linksToOtherSitesOpenOutsideThePage() {
        PopularizeActivity page = open(new Intent(app(), PopularizeVActivity.class)
                .putExtra(PopularizeActivity.key_startUrl, "https://promo.example/p"), PopularizeVActivity.class);
        WebView web = web(page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The page WebView never loads mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        // A xbl_jump_url on the same host is loaded inside the page. PostingWebView records it as
        // postedUrl.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://promo.example/p?xbl_jump_url=https://promo.example/book?id=3"));
        assertEquals("https://promo.example/book?id=3", PostingWebView.of(web).postedUrl);
        // A jump URL to another host, and a direct link to one, both leave the page as VIEW
        // intents. postedUrl keeps the earlier value.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://promo.example/p?xbl_jump_url=https://shop.example/deal"));
        assertEquals(Uri.parse("https://shop.example/deal"), shadowOf(page).getNextStartedActivity().getData());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://shop.example/item"));
        assertEquals(Uri.parse("https://shop.example/item"), shadowOf(page).getNextStartedActivity().getData());
        assertEquals("https://promo.example/book?id=3", PostingWebView.of(web).postedUrl);

        // WeChat is not installed: the pay link opens nothing.
        shadowOf(app()).checkActivities(true);
        // The link is still reported as handled even though no activity can take it.
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://wap/pay?prepay=9"));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void backFromThePageScriptLoadsThePreviousPageOnTheMainThread() throws Exception {
        PopularizeActivity page = open(new Intent(app(), PopularizeHActivity.class)
                .putExtra(PopularizeActivity.key_startUrl, "https://promo.example/p"), PopularizeHActivity.class);
        WebView web = web(page);
        // Two finished pages and canGoBack true give the page a history, and postedUrl is cleared
        // so only what back() loads is seen.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://promo.example/p");
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://promo.example/next");
        shadowOf(web).setCanGoBack(true);
        PostingWebView.of(web).postedUrl = null;
        // back() is run on a plain thread to match a call coming from page script.
        Thread bridge = new Thread(((PopularizeActivity) shadowOf(web).getJavascriptInterface("XBL"))::back);
        bridge.start();
        bridge.join();
        // The load is posted, so the looper must run before postedUrl changes.
        idle();
        // back() loads the page finished before the current one, and posts that load on the main
        // thread.
        assertEquals("https://promo.example/p", PostingWebView.of(web).postedUrl);
        assertTrue(PostingWebView.of(web).postedOnMainThread);
    }

    @Test
    public void fileInputOfThePagePicksAnImageOrNothing() {
        PopularizeActivity page = open(new Intent(app(), PopularizeVActivity.class), PopularizeVActivity.class);
        List<Uri[]> picked = new ArrayList<>();
        ValueCallback<Uri[]> callback = picked::add;
        Uri image = Uri.parse("content://media/external/images/7");
        // Each file input returns true and starts a chooser intent for a result. The callback gets
        // the picked Uri in an array on RESULT_OK and null on cancel.
        assertTrue(shadowOf(web(page)).getWebChromeClient().onShowFileChooser(web(page), callback, null));
        ShadowActivity.IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertTrue(shadowOf(web(page)).getWebChromeClient().onShowFileChooser(web(page), callback, null));
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, picked.size());
        assertArrayEquals(new Uri[] {image}, picked.get(0));
        assertNull(picked.get(1));
    }

    @Test
    public void sharingTheSameImageAgainSharesItAgain() throws Exception {
        // A small solid-colour PNG served by the local server as the share image.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff22aa44);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.createContext("/share.png", ex -> {
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        List<Object> sent = Collections.synchronizedList(new ArrayList<>());
        // Every call on this IWXAPI proxy appends its first argument, so sent.size() counts the
        // API calls.
        ReflectionHelpers.setStaticField(WxUtil.class, "wxapi", Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[] {IWXAPI.class}, (proxy, method, args) -> sent.add(args[0])));
        // The share image is saved under this directory, a different one from the APK download
        // path.
        PopularizeConst.WEB_PRIVATE_DIRECTORY = downloads.getPath() + "/";
        PopularizeActivity page = open(new Intent(app(), PopularizeVActivity.class), PopularizeVActivity.class);
        PopularizeActivity xbl = (PopularizeActivity) shadowOf(web(page)).getJavascriptInterface("XBL");
        String img = "http://127.0.0.1:" + server.getAddress().getPort() + "/share.png";
        // The same image URL is shared twice, and each share must add exactly one API call, so the
        // second share is not skipped.
        for (int shares = 1; shares <= 2; shares++) {
            xbl.wechatShare(0, 0, "识字", "", img);
            for (int i = 0; i < 50 && sent.size() < shares; i++) {
                Thread.sleep(100);
            }
            assertEquals(shares, sent.size());
        }
    }

    private void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network info makes downloads start without the mobile-data prompt.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Polls up to 50 times, idling the looper each time, for the install intent. It must be a VIEW
     * of the file Uri with the APK MIME type, and the file must hold all 120000 bytes.
     */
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

    /**
     * Checks that the intent targets the expected class, then builds it through setup (create,
     * start, resume, visible).
     */
    private static <T extends PopularizeActivity> PopularizeActivity open(Intent started, Class<T> type) {
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /**
     * The page WebView has the layout id wbAliPay in both screens.
     */
    private static WebView web(Activity page) {
        return page.findViewById(R.id.wbAliPay);
    }
}
