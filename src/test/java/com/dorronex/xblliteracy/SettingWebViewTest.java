/*
 * Checks SettingWebViewActivity as started by Unity's bridge calls. The setting page is a packaged
 * asset, so it loads even offline, and the activity exposes itself to that page as XBL. Its
 * openSetting, openBrowsers and finish methods open the app-details screen, open a browser view
 * and close the page. Network pages load their webUrl when online and nonetwork.html when offline.
 * A refresh loads the real URL once the network is back, and an empty or absent webUrl loads
 * nothing.
 */
package com.dorronex.xblliteracy;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import com.dorronex.xblliteracy.activity.SettingWebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SettingWebViewActivity opened by Unity's sendOpenSetting / sendOpenWebView(Verified). */
public class SettingWebViewTest extends WebActivityTest {
    /**
     * What a network page shows while offline.
     */
    private static final String NO_NETWORK = "file:///android_asset/nonetwork.html";

    /**
     * null means no active network; passing a saved NetworkInfo brings the network back.
     */
    private static void network(NetworkInfo info) {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    @Test
    public void settingPageLoadsOfflineAndItsBridgeActs() {
        launch(null);
        network(null);
        MyUnityPlayerActivity.sendOpenSetting();
        SettingWebViewActivity page = started(SettingWebViewActivity.class).get();
        String url = page.getIntent().getStringExtra("webUrl");
        assertTrue(url, url.startsWith("file:///android_asset/setting.html?app=19&"));
        ShadowWebView web = shadowOf(webView(page));
        assertEquals(url, web.getLastLoadedUrl());
        SettingWebViewActivity xbl = (SettingWebViewActivity) web.getJavascriptInterface("XBL");
        assertSame(page, xbl);

        // Registers a settings activity for this app's details intent, so the package manager
        // resolves that intent.
        Uri self = Uri.fromParts("package", app().getPackageName(), null);
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "com.android.settings.AppDetails";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, self), settingsApp);
        // Only the action and the package URI of the started intent are checked, not the "camera"
        // argument.
        xbl.openSetting("camera");
        Intent details = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(self, details.getData());

        // The URL must reach the ACTION_VIEW intent unchanged as its data.
        xbl.openBrowsers("https://example.org/help?id=3");
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/help?id=3", browser.getDataString());

        xbl.finish();
        assertTrue(page.isFinishing());
    }

    @Test
    public void networkPagesNeedANetworkRefreshRetriesAndNoUrlStaysBlank() {
        launch(null);
        // Saves the default online NetworkInfo so it can be restored after going offline.
        NetworkInfo online = app().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        MyUnityPlayerActivity.sendOpenWebViewVerified("https://example.org/news");
        assertEquals("https://example.org/news",
                shadowOf(webView(started(SettingWebViewActivity.class).get())).getLastLoadedUrl());

        network(null);
        MyUnityPlayerActivity.sendOpenWebViewVerified("https://example.org/story");
        SettingWebViewActivity story = started(SettingWebViewActivity.class).get();
        ShadowWebView web = shadowOf(webView(story));
        assertEquals(NO_NETWORK, web.getLastLoadedUrl());
        network(online);
        // Back online, refresh replaces nonetwork.html with the story URL. A later offline refresh
        // does not return to nonetwork.html.
        story.refresh();
        assertEquals("https://example.org/story", web.getLastLoadedUrl());
        network(null);
        story.refresh();
        assertEquals("https://example.org/story", web.getLastLoadedUrl());
        // None of these page actions sends Unity anything.
        assertTrue(unity().isEmpty());

        // An empty URL loads nothing and keeps the activity open, and so does an intent with no
        // webUrl extra.
        MyUnityPlayerActivity.sendOpenWebView("");
        SettingWebViewActivity empty = started(SettingWebViewActivity.class).get();
        assertNull(shadowOf(webView(empty)).getLastLoadedUrl());
        assertFalse(empty.isFinishing());
        SettingWebViewActivity missing = Robolectric.buildActivity(SettingWebViewActivity.class,
                new Intent(app(), SettingWebViewActivity.class)).setup().get();
        assertNull(shadowOf(webView(missing)).getLastLoadedUrl());
    }
}
