/*
 * Covers ParentShopNavigation, which holds back a SettingWebViewActivity page that isSafe rejects
 * until Unity answers. Opening such a page sends Unity a request with a gate id, brings
 * MyUnityPlayerActivity to the front and loads nothing. complete(id, true) loads the page and
 * brings the web view back, and complete(id, false) finishes it. Destroying the activity while it
 * waits sends 25 with the id. Only one request is held at a time, and a reply with any other id is
 * ignored.
 */
package com.dorronex.xblliteracy;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorronex.xblliteracy.activity.SettingWebViewActivity;
import com.dorronex.xblliteracy.service.ParentShopNavigation;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The parent gate (ParentShopNavigation) in front of off-list network pages. */
public class ParentShopNavigationTest extends WebActivityTest {

    /**
     * Opens a page the way Unity does, through sendOpenWebView, and returns the
     * SettingWebViewActivity that this started.
     */
    private static ActivityController<SettingWebViewActivity> open(String url) {
        MyUnityPlayerActivity.sendOpenWebView(url);
        return started(SettingWebViewActivity.class);
    }

    @Test
    public void offListPageWaitsForUnityThenLoadsOrCancels() {
        launch(null);
        ActivityController<SettingWebViewActivity> shop = open("https://example.org/shop");
        ShadowWebView web = shadowOf(webView(shop.get()));
        long id = gateId();
        // Nothing is loaded while the gate waits for Unity.
        assertNull(web.getLastLoadedUrl());
        Intent front = shadowOf(app()).getNextStartedActivity();
        assertEquals(MyUnityPlayerActivity.class.getName(), front.getComponent().getClassName());
        // REORDER_TO_FRONT brings the existing Unity activity forward instead of starting a new
        // copy.
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        ParentShopNavigation.complete(id, true);
        idle();
        assertEquals("https://example.org/shop", web.getLastLoadedUrl());
        Intent back = shadowOf(app()).getNextStartedActivity();
        assertEquals(SettingWebViewActivity.class.getName(), back.getComponent().getClassName());

        ActivityController<SettingWebViewActivity> toys = open("https://example.org/toys");
        ParentShopNavigation.complete(gateId(), false);
        idle();
        assertTrue(toys.get().isFinishing());
        assertNull(shadowOf(webView(toys.get())).getLastLoadedUrl());

        ActivityController<SettingWebViewActivity> games = open("https://example.org/games");
        long waiting = gateId();
        games.destroy();
        // Destroying the activity while the gate waits sends "25$" followed by the id that was
        // still waiting.
        assertEquals("25$" + waiting, lastUnity());
        shop.destroy();
        toys.destroy();
    }

    @Test
    public void isSafeAllowsLocalPagesAndListedVendorPathsOnly() {
        // isSafe accepts asset pages, about:blank, and listed page paths on vendor.example or any
        // of its subdomains. Host case, a query and a fragment do not affect the result.
        String[] safe = {"file:///android_asset/setting.html", "about:blank",
                "https://vendor.example/privacy.html", "http://app.vendor.example/App/UserAgreement?from=1",
                "https://VENDOR.example/xbl_xieyi1.php#top",
                "https://a.b.vendor.example/api-go/appstatic/page/studyReport.html"};
        for (String url : safe) {
            assertTrue(url, ParentShopNavigation.isSafe(url));
        }
        // Rejected: null, empty, unlisted paths, extra path segments, look-alike hosts, another
        // host placed after a userinfo @, other domains, about:blank with a fragment, javascript:,
        // and a backslash before @.
        String[] unsafe = {null, "", "https://vendor.example/shop", "https://vendor.example/",
                "https://vendor.example/privacy.html/more", "https://evilvendor.example/privacy.html",
                "https://vendor.example.evil.org/privacy.html", "https://vendor.example@evil.org/privacy.html",
                "https://example.org/privacy.html", "about:blank#x", "javascript:alert(1)",
                "https://evil.org\\@vendor.example/privacy.html"};
        for (String url : unsafe) {
            assertFalse(url, ParentShopNavigation.isSafe(url));
        }
    }

    @Test
    public void gateHoldsOneRequestIgnoresStrayRepliesAndAsksAgainAfterAllowedPage() {
        launch(null);
        ActivityController<SettingWebViewActivity> first = open("https://example.org/shop");
        long id = gateId();
        ActivityController<SettingWebViewActivity> second = open("https://example.org/other");
        // A second gated page opened while a request waits is finished at once, and Unity gets
        // nothing new, so the message count stays at 1.
        assertTrue(second.get().isFinishing());
        assertEquals(1, unity().size());

        WebView view = webView(first.get());
        // A reply with any other id is ignored and loads nothing.
        ParentShopNavigation.complete(id + 1, true);
        idle();
        assertNull(shadowOf(view).getLastLoadedUrl());
        ParentShopNavigation.complete(id, true);
        idle();
        assertEquals("https://example.org/shop", shadowOf(view).getLastLoadedUrl());

        WebViewClient client = shadowOf(view).getWebViewClient();
        // After approval, the approved page's next off-list navigation goes through once, and a
        // listed page also goes through. The next attempt at the off-list URL is intercepted and
        // asks the gate again with a new id.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.org/cart"));
        assertFalse(client.shouldOverrideUrlLoading(view, "https://www.vendor.example/privacy.html"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.org/cart"));
        long again = gateId();
        assertNotEquals(id, again);
        ParentShopNavigation.complete(again, false);
        idle();
        // Refusing a navigation from a page that is already loaded keeps that page and the
        // activity open, unlike the first refusal, which finishes the activity.
        assertEquals("https://example.org/shop", shadowOf(view).getLastLoadedUrl());
        assertFalse(first.get().isFinishing());
        first.destroy();
        second.destroy();

        // With no current Unity activity the gate cannot ask, so the page is finished at once; the
        // count staying at 2 shows that no request was sent.
        UnityPlayer.currentActivity = null;
        ActivityController<SettingWebViewActivity> alone = open("https://example.org/shop");
        assertTrue(alone.get().isFinishing());
        assertEquals(2, unity().size());
        alone.destroy();
    }
}
