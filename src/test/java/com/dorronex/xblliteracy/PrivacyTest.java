/*
 * Exercises the consent WebView that Unity opens through MyUnityPlayerActivity.sendOpenPrivacy.
 * The test calls its bridge methods as the page would. openPrivacy starts SettingWebViewActivity
 * with a policy URL. finish detaches and destroys the view and sends Unity "73". exitApp finishes
 * the activity and records exit code 0 without messaging Unity again. PostingWebView is installed
 * so its debugging flag can be read.
 */
package com.dorronex.xblliteracy;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.dorronex.xblliteracy.activity.SettingWebViewActivity;
import com.dorronex.xblliteracy.widget.AcceptPrivacyWebView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = PostingWebView.class)
public class PrivacyTest extends AppTest {

    /** Opens the consent view as Unity does and checks it covers the window with protocol.html. */
    private static AcceptPrivacyWebView open(MyUnityPlayerActivity activity) {
        // Idling runs the queued main-thread work, so the view exists and is attached before it is
        // checked.
        MyUnityPlayerActivity.sendOpenPrivacy();
        idle();
        AcceptPrivacyWebView view = MyUnityPlayerActivity.webView;
        assertSame(activity.getWindow().getDecorView(), view.getParent());
        assertEquals(View.VISIBLE, view.getVisibility());
        ShadowWebView shadow = shadowOf(view);
        // The URL is also the assertion message, so a failure shows what was loaded.
        assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().startsWith("file:///android_asset/protocol.html?app=19&"));
        // The page's window.XBL is the view itself.
        assertSame(view, shadow.getJavascriptInterface("XBL"));
        return view;
    }

    /**
     * The activity is started from the application context, so it is read from the app's shadow.
     * Returns the page URL it was given.
     */
    private static String openedPolicy(AcceptPrivacyWebView view, int type) {
        view.openPrivacy(type);
        idle();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(new ComponentName(app(), SettingWebViewActivity.class), started.getComponent());
        return started.getStringExtra("webUrl");
    }

    @Test
    public void consentViewAgreeRefuseAndPolicyLinks() {
        // The flag is static, so it is reset first; staying false then shows nothing switched
        // debugging on.
        PostingWebView.debuggingEnabled = false;
        MyUnityPlayerActivity activity = launch(null).get();
        AcceptPrivacyWebView view = open(activity);
        // A release build keeps its pages closed to remote debugging.
        assertFalse(PostingWebView.debuggingEnabled);

        // Type 2 maps to category=2 and type 0 to category=1, so the type is not passed through
        // unchanged. Neither call sends Unity anything.
        assertTrue(openedPolicy(view, 2).contains("/privacy?category=2&app=19&"));
        assertTrue(openedPolicy(view, 0).contains("/privacy?category=1&app=19&"));
        assertEquals(Collections.emptyList(), unity());

        // Agreeing sends "73" once, detaches the view, clears the static webView field and
        // destroys the view, while the activity stays open.
        view.finish();
        idle();
        assertEquals(Arrays.asList("73"), unity());
        assertNull(view.getParent());
        assertNull(MyUnityPlayerActivity.webView);
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertFalse(activity.isFinishing());

        // Reopening gives a fresh view. exitApp finishes the activity and records exit code 0, and
        // Unity still holds only the earlier "73".
        open(activity).exitApp();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList(0), exits);
        assertEquals(Arrays.asList("73"), unity());
    }
}
