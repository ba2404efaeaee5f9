/*
 * Installed only by classes that list it in @Config(shadows = ...). Tests read the recorded fields
 * through of(webView) after the code under test posts a page.
 */
package com.dorronex.xblliteracy;

import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/**
 * Robolectric's WebView drops postUrl: this shadow records the posted page and body, and loads the page.
 * It also records whether the page was posted on the main thread, and whether remote debugging of
 * web pages was last switched on.
 */
@Implements(WebView.class)
public class PostingWebView extends ShadowWebView {
    /**
     * Static, so the value is shared by all WebViews and lasts across tests. A test must reset it
     * before relying on it, as PrivacyTest sets it false.
     */
    public static boolean debuggingEnabled;
    public String postedUrl;
    public String postedData;
    public boolean postedOnMainThread;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debuggingEnabled = enabled;
    }

    @Implementation
    protected void postUrl(String url, byte[] data) {
        postedUrl = url;
        // Decoded as UTF-8 so tests can compare it with the plain form string. A null body would
        // throw here.
        postedData = new String(data, StandardCharsets.UTF_8);
        // False when the post came from a thread other than the main looper's.
        postedOnMainThread = Looper.myLooper() == Looper.getMainLooper();
        // Loading the URL too makes getLastLoadedUrl report the posted page, as other shadow
        // checks expect.
        loadUrl(url);
    }

    /**
     * Returns the shadow Robolectric attached to this WebView. The assignment only works when this
     * class is the configured shadow.
     */
    public static PostingWebView of(WebView webView) {
        return Shadow.extract(webView);
    }
}
