/*
 * Drives WebViewService from a running host activity and checks what each call opens. The cases
 * are a titled or untitled CommonWebViewActivity, the JavaScript bridge the page registers, the
 * store intent its bridge starts, the page's reaction to load errors, and the recommend flow. The
 * recommend flow either launches an installed app or opens a gated page whose closing is reported
 * to Unity. Each test launches the host first, asks WebViewService for a page, then takes the
 * started CommonWebViewActivity from the base class and inspects its WebView through Robolectric
 * shadows.
 */
package com.dorronex.xblliteracy;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dorronex.xblliteracy.activity.CommonWebViewActivity;
import com.dorronex.xblliteracy.jsbridge.DorroNexPayJSBridge;
import com.dorronex.xblliteracy.service.WebViewService;
import com.dorronex.xblliteracyutil.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WebViewService pages in CommonWebViewActivity, their bridge, and the recommend page. */
public class WebViewServiceTest extends WebActivityTest {

    /**
     * Every check on the loaded URL, the WebViewClient or the bridge goes through this view, found
     * by its layout id.
     */
    private static WebView web(ActivityController<CommonWebViewActivity> page) {
        return page.get().findViewById(R.id.web_view_privacy);
    }

    @Test
    public void showWebViewOpensTitledPageWhoseBridgeClosesItAndOpensStore() throws Exception {
        // The host activity is launched before any WebViewService call, so the pages below are
        // started from a running app.
        launch(null);
        // The manufacturer string together with the installed store package decides where the
        // market intent goes; the assertions below expect it aimed at exactly the package
        // installed here.
        ShadowBuild.setManufacturer("OPPO");
        installLaunchable("com.oppo.market");
        // A non-empty title is shown in the page's title text, and the URL is loaded unchanged.
        WebViewService.showWebViewVerified("https://example.org/story", "Story time");
        ActivityController<CommonWebViewActivity> story = started(CommonWebViewActivity.class);
        assertEquals("Story time", ((TextView) story.get().findViewById(R.id.text_webview_title)).getText().toString());
        assertEquals("https://example.org/story", shadowOf(web(story)).getLastLoadedUrl());
        // The bridge object is registered under the name "XBLmath" and is a DorroNexPayJSBridge.
        DorroNexPayJSBridge bridge = (DorroNexPayJSBridge) shadowOf(web(story)).getJavascriptInterface("XBLmath");
        bridge.openAppLink("com.example.game", "Game", 21, "", "");
        // The store intent only shows up after the main looper has run, so it is idled before
        // being read.
        idle();
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.game", store.getDataString());
        assertEquals("com.oppo.market", store.getPackage());
        // finish() on the bridge closes the page that owns it.
        bridge.finish();
        assertTrue(story.get().isFinishing());

        // With an empty title the whole title bar is hidden (GONE) rather than shown blank.
        WebViewService.showWebView("file:///android_asset/protocol.html", "");
        ActivityController<CommonWebViewActivity> plain = started(CommonWebViewActivity.class);
        assertEquals(View.GONE, plain.get().findViewById(R.id.common_webview_title).getVisibility());
        assertEquals("file:///android_asset/protocol.html", shadowOf(web(plain)).getLastLoadedUrl());
        ((DorroNexPayJSBridge) shadowOf(web(plain)).getJavascriptInterface("XBLmath")).back();
        assertTrue(plain.get().isFinishing());
        // Neither page sent anything to Unity while it was open or closing.
        assertTrue(unity().isEmpty());
        story.destroy();
        plain.destroy();
    }

    /**
     * A dynamic proxy stands in for the interface: isForMainFrame returns the mainFrame flag, and
     * every other method, getUrl included, returns the parsed URL. So only those two answers mean
     * anything.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? (Object) mainFrame : Uri.parse(url));
    }

    /**
     * A failed sub-resource must not close the page, while a failed main document shows a toast
     * and finishes. In both cases the decision is made only when onPageFinished follows
     * onReceivedError.
     */
    @Test
    public void aFailedPictureKeepsThePageAFailedPageClosesIt() {
        launch(null);
        WebViewService.showWebView("https://example.org/story", "Story time");
        ActivityController<CommonWebViewActivity> page = started(CommonWebViewActivity.class);
        WebViewClient client = shadowOf(web(page)).getWebViewClient();
        // One host-lookup error object is reused for both the picture request and the main-frame
        // request; only the mainFrame flag differs.
        WebResourceError offline = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        // Sub-resource failure (mainFrame false), then the page finishes: the activity must stay
        // open.
        client.onReceivedError(web(page), request("https://cdn.example.org/cover.png", false), offline);
        client.onPageFinished(web(page), "https://example.org/story");
        assertFalse(page.get().isFinishing());
        // The same error on the main frame is remembered and acted on at the next onPageFinished.
        client.onReceivedError(web(page), request("https://example.org/story", true), offline);
        client.onPageFinished(web(page), "https://example.org/story");
        assertEquals("网络异常，加载失败", ShadowToast.getTextOfLatestToast());
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void recommendPageLaunchesInstalledAppElseOpensGatedPage() throws Exception {
        launch(null);
        // The package gets a launchable activity; the next assertion shows its class is the
        // package name plus ".Main".
        installLaunchable("com.example.reader");
        // For an installed package the recommend call launches the app itself and opens no web
        // page; the null check below proves exactly one activity was started.
        WebViewService.showRecommendPage("com.example.reader");
        Intent launched = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.example.reader.Main", launched.getComponent().getClassName());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // For a missing package a CommonWebViewActivity opens with the "Recommend" extra set to
        // true and an "XBL" bridge. No URL is loaded yet.
        WebViewService.showRecommendPage("com.example.missing");
        ActivityController<CommonWebViewActivity> page = started(CommonWebViewActivity.class);
        assertTrue(page.get().getIntent().getBooleanExtra("Recommend", false));
        assertNotNull(shadowOf(web(page)).getJavascriptInterface("XBL"));
        assertNull(shadowOf(web(page)).getLastLoadedUrl());
        // The gate id is read before destroy, because destroying the page sends "25$" followed by
        // that id to Unity.
        long id = gateId();
        page.destroy();
        assertEquals("25$" + id, lastUnity());
    }
}
