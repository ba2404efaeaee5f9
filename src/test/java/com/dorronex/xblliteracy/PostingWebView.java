package com.dorronex.xblliteracy;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/** Robolectric's WebView drops postUrl: this shadow records the posted page and body, and loads the page. */
@Implements(WebView.class)
public class PostingWebView extends ShadowWebView {
    public String postedUrl;
    public String postedData;

    @Implementation
    protected void postUrl(String url, byte[] data) {
        postedUrl = url;
        postedData = new String(data, StandardCharsets.UTF_8);
        loadUrl(url);
    }

    public static PostingWebView of(WebView webView) {
        return Shadow.extract(webView);
    }
}
