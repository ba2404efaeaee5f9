/*
 * Opens QrcodeLoginActivity through WeChatService.qrcodeLogin and checks the page it shows. The
 * login URL is posted with the given form body and the title appears. The page's WebViewClient
 * takes a code only from the login URL, sends it to Unity as "30$" plus the code, and finishes.
 * With no active network nothing is posted, a toast appears and the activity finishes.
 * PostingWebView records the post.
 */
package com.dorronex.xblliteracy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dorronex.xblliteracy.activity.QrcodeLoginActivity;
import com.dorronex.xblliteracy.service.WeChatService;
import com.dorronex.xblliteracyutil.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WeChat QR login through QrcodeLoginActivity's page. */
@Config(shadows = PostingWebView.class)
public class QrcodeLoginTest extends AppTest {
    /**
     * Codes are accepted only from URLs under this address.
     */
    private static final String URL = "https://login.example.com/wx/qr";


    /**
     * Launches a Unity activity first; the bridge call must then have started QrcodeLoginActivity,
     * which started() returns.
     */
    private static QrcodeLoginActivity open(String title) {
        launch(null);
        WeChatService.qrcodeLogin("wx-app-1", URL, "appid=wx-app-1&scope=snsapi_login", title);
        return started(QrcodeLoginActivity.class).get();
    }

    private static PostingWebView page(QrcodeLoginActivity activity) {
        return PostingWebView.of(activity.findViewById(R.id.web_view_qrcode_login));
    }

    private static WebViewClient client(QrcodeLoginActivity activity) {
        return page(activity).getWebViewClient();
    }

    @Test
    public void qrLoginPostsThePageAndSendsTheCode() {
        QrcodeLoginActivity activity = open("扫码登录");
        assertEquals(URL, page(activity).postedUrl);
        assertEquals("appid=wx-app-1&scope=snsapi_login", page(activity).postedData);
        assertEquals("扫码登录", ((TextView) activity.findViewById(R.id.text_qrcode_login_title)).getText().toString());
        WebView page = activity.findViewById(R.id.web_view_qrcode_login);
        // Plain-http parts of the https login page are not loaded.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        // Returning true stops the WebView from following the code URL. Code "abc" is sent and the
        // activity finishes.
        assertTrue(client(activity).shouldOverrideUrlLoading(page, URL + "?code=abc&state=x"));
        assertEquals(Collections.singletonList("30$abc"), unity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineShowsAnErrorAndFinishes() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        QrcodeLoginActivity activity = open("扫码登录");
        assertNull(page(activity).postedUrl);
        assertEquals("网络异常，加载失败", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void codeIsTakenOnlyFromTheLoginUrl() {
        QrcodeLoginActivity activity = open("");
        WebViewClient client = client(activity);
        WebView page = activity.findViewById(R.id.web_view_qrcode_login);
        // None of these counts: an empty code, a value starting with "=" ("=b"), and codes from
        // another host, whether seen by onLoadResource or shouldOverrideUrlLoading. Nothing is
        // sent and the activity stays open.
        client.onLoadResource(page, URL + "?code=");
        client.onLoadResource(page, URL + "?code==b");
        client.onLoadResource(page, "https://other.example.com/?code=z");
        client.shouldOverrideUrlLoading(page, "https://other.example.com/wx/qr?code=y");
        assertTrue(unity().isEmpty());
        assertFalse(activity.isFinishing());
        // "?code=&CODE=x" yields x, so the name matches regardless of case and an empty value does
        // not end the search. "?code=a=b" yields a, so the value stops at the next "=".
        client.onLoadResource(page, URL + "?code=&CODE=x");
        client.onLoadResource(page, URL + "?code=a=b");
        assertEquals(Arrays.asList("30$x", "30$a"), unity());
    }
}
