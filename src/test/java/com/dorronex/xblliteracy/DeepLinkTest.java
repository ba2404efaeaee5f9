/*
 * Checks how MyUnityPlayerActivity handles view intents that carry links. Only the ybszsc scheme
 * is stored, and the stored link is read once and reported once to MobclickAgent. A second such
 * link reaching the running activity makes it exit and relaunch itself with that link. The steps
 * run on one activity in a fixed order, and each relies on the static link state the previous step
 * left behind.
 */
package com.dorronex.xblliteracy;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeepLinkTest extends AppTest {

    /**
     * Builds an ACTION_VIEW intent whose data is the parsed URI, the same shape a link click
     * delivers.
     */
    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void launchLinkOnceOtherSchemeIgnoredLaterLinkRestarts() {
        launch(link("https://app.example/open?action=a&from=b"));
        // A link with another scheme leaves the stored link empty and sends no analytics event.
        assertEquals("", MyUnityPlayerActivity.getUriDeepLink());
        assertEquals(Collections.emptyList(), MobclickAgent.CALLS);

        String first = "ybszsc://open?action=read&from=push";
        ActivityController<MyUnityPlayerActivity> controller = launch(link(first));
        assertEquals(first, MyUnityPlayerActivity.getUriDeepLink());
        // The getter hands the link out only once and the second read returns empty, so a caller
        // must keep the first result.
        assertEquals("", MyUnityPlayerActivity.getUriDeepLink());
        assertEquals(1, MobclickAgent.CALLS.size());
        String event = MobclickAgent.CALLS.get(0);
        assertTrue(event, event.startsWith("onEventObject UriDeepLink {"));
        assertTrue(event, event.contains("action=read") && event.contains("from=push"));

        // A later link of another scheme changes nothing.
        controller.newIntent(link("https://app.example/other"));
        assertFalse(controller.get().isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());

        String later = "ybszsc://open?action=play&from=card";
        // A new matching link on the live activity ends in a RuntimeException from newIntent.
        // Before that, exits records a single 0, the activity is finishing and the process has
        // been killed. The next started activity is the relaunch, in a new task, with the later
        // link as its data.
        assertThrows(RuntimeException.class, () -> controller.newIntent(link(later)));
        assertEquals(Arrays.asList(0), exits);
        assertTrue(controller.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent restart = shadowOf(app()).getNextStartedActivity();
        assertEquals(new ComponentName(app(), MyUnityPlayerActivity.class), restart.getComponent());
        assertEquals(later, restart.getDataString());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
