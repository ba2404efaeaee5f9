/*
 * Checks the two deep-link trampoline activities. When given a usable link, each starts Unity
 * through the UnityPlayerActivity alias and finishes. Without one it stays open and starts
 * nothing. After the static SetupXiaoDuDeeplink call, Unity holds the accepted link twice with
 * prefix 52$. In the Oppo case a rejected link does not replace the one accepted before it.
 */
package com.dorronex.xblliteracy;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.dorronex.xblliteracy.activity.PlayTypeActivity;
import com.dorronex.xblliteracy.activity.PlayTypeOppoActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayTypeTest extends AppTest {

    /**
     * setup() takes the activity through create, start and resume, so everything onCreate does has
     * happened before the checks.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The trampoline started the Unity activity by its alias, which resolves to MyUnityPlayerActivity. */
    private static void assertStartedUnity(Activity trampoline) {
        // The component must name the alias, and the package manager must resolve that alias's
        // targetActivity to MyUnityPlayerActivity. Renaming either side in the manifest makes this
        // fail.
        Intent started = shadowOf(trampoline).getNextStartedActivity();
        assertEquals("com.dorronex.xblliteracy.UnityPlayerActivity", started.getComponent().getClassName());
        ActivityInfo target = app().getPackageManager().resolveActivity(started, 0).activityInfo;
        assertEquals(MyUnityPlayerActivity.class.getName(), target.targetActivity);
        assertTrue(trampoline.isFinishing());
    }

    private static void assertStayedOpen(Activity trampoline) {
        assertNull(shadowOf(trampoline).getNextStartedActivity());
        assertFalse(trampoline.isFinishing());
    }

    @Test
    public void trampolinesStartUnitySendTheLinkAndResendIt() {
        assertStartedUnity(start(PlayTypeActivity.class, new Intent().putExtra("url", "lesson-7")));
        PlayTypeActivity.SetupXiaoDuDeeplink();
        assertEquals(Arrays.asList("52$lesson-7", "52$lesson-7"), unity());

        // Cleared so the next list holds only what the failed starts send, which must be nothing.
        UnityPlayer.MESSAGES.clear();
        // An empty "url" extra and no extra at all both count as no link.
        assertStayedOpen(start(PlayTypeActivity.class, new Intent().putExtra("url", "")));
        assertStayedOpen(start(PlayTypeActivity.class, new Intent()));
        assertEquals(Collections.emptyList(), unity());

        Intent detail = new Intent(Intent.ACTION_VIEW, Uri.parse("xblshizi://detail/book-3"));
        assertStartedUnity(start(PlayTypeOppoActivity.class, detail));
        // Only a "detail" path is accepted. A "list" path leaves the trampoline open, and Unity
        // still gets book-3 rather than book-4.
        assertStayedOpen(start(PlayTypeOppoActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("xblshizi://list/book-4"))));
        assertStayedOpen(start(PlayTypeOppoActivity.class, new Intent()));
        PlayTypeOppoActivity.SetupXiaoDuDeeplink();
        assertEquals(Arrays.asList("52$book-3", "52$book-3"), unity());
    }
}
