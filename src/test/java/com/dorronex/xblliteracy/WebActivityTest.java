package com.dorronex.xblliteracy;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import com.dorronex.xblliteracy.service.ParentShopNavigation;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the web page tests (jobs 6–8): starts the activity the app asked for, reads its WebView. */
abstract class WebActivityTest extends AppTest {

    @Before
    public void noPendingGate() {
        ReflectionHelpers.setStaticField(ParentShopNavigation.class, "pending", null);
    }

    /** Builds the next activity of class cls that the app started, skipping other started intents. */
    protected static <T extends Activity> ActivityController<T> started(Class<T> cls) {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedActivity();
            assertNotNull("no " + cls.getSimpleName() + " started", intent);
        } while (!cls.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(cls, intent).setup();
    }

    protected static WebView webView(Activity activity) {
        return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The id of the last "24$id" parent-gate request Unity received. */
    protected static long gateId() {
        List<String> messages = unity();
        String last = messages.get(messages.size() - 1);
        assertTrue(last, last.startsWith("24$"));
        return Long.parseLong(last.substring(3));
    }

    protected static String lastUnity() {
        List<String> messages = unity();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Installs pkg with a launcher activity. */
    protected static void install(String pkg) throws Exception {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }
}
