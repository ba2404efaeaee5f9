/*
 * Clears ParentShopNavigation's pending state before each test and gives subclasses readers for
 * the page's WebView and for the last message Unity received.
 */
package com.dorronex.xblliteracy;

import android.app.Activity;
import android.webkit.WebView;

import com.dorronex.xblliteracy.service.ParentShopNavigation;

import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertTrue;

/** Base of the web page tests: starts the activity the app asked for, reads its WebView. */
abstract class WebActivityTest extends AppTest {

    @Before
    public void noPendingGate() {
        // The field is static and would otherwise carry a pending value from one test into the
        // next.
        ReflectionHelpers.setStaticField(ParentShopNavigation.class, "pending", null);
    }

    protected static WebView webView(Activity activity) {
        // Assumes the WebView is the first child of the content view. Any other layout gives a
        // ClassCastException or null.
        return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The id of the last "24$id" parent-gate request Unity received. */
    protected static long gateId() {
        // Needs at least one message, and the last must start with "24$". For "24$17" it returns
        // 17. A non-numeric id throws NumberFormatException.
        List<String> messages = unity();
        String last = messages.get(messages.size() - 1);
        assertTrue(last, last.startsWith("24$"));
        return Long.parseLong(last.substring(3));
    }

    protected static String lastUnity() {
        List<String> messages = unity();
        // Returns null instead of throwing when Unity has received nothing.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }
}
