/*
 * Base class for the Robolectric app tests. Before each test it clears the static state of
 * UnityPlayer and of the analytics, bot, identifier and payment classes. It then installs a
 * SecurityManager that records each System.exit status and throws ExitException. After the test,
 * the previous manager returns. Helpers launch the launcher activity, follow activities the app
 * starts, register launchable packages, drain the main looper and read what was sent to Unity.
 */
package com.dorronex.xblliteracy;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.baidu.duer.botsdk.BotSdk;
import com.baidu.mobstat.StatService;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.norvomex.main.Norvomex;
import com.norvomex.main.sdklibrary.oppo.OppoService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app tests: Robolectric plays the phone, the test plays Unity (it calls the bridge's
 * static methods and reads UnityPlayer.MESSAGES). Stand-ins are reset before each test, and
 * System.exit (which the app calls when it finishes) throws instead of ending the test JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** Thrown in place of System.exit; the exits the app asked for are counted in {@link #exits}. */
    public static final class ExitException extends SecurityException {
    }

    /**
     * Static and cleared before each test, so it holds only the current test's exit codes, in call
     * order.
     */
    protected static final List<Integer> exits = new ArrayList<>();
    private SecurityManager previous;

    @Before
    public void resetStandIns() {
        UnityPlayer.reset();
        StatService.reset();
        UMConfigure.reset();
        MobclickAgent.reset();
        BotSdk.reset();
        MdidSdkHelper.reset();
        OppoService.reset();
        Norvomex.reset();
        exits.clear();
        // Saved so restoreExit can put it back. The new manager allows every permission except
        // exit, so other checks never fail.
        previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                // Throwing is what stops the exit. The status is recorded first so a test can
                // assert on it even though the exception unwinds the app code.
                throw new ExitException();
            }
        });
    }

    @After
    public void restoreExit() {
        // @After runs even when the test fails, so the previous manager always comes back.
        System.setSecurityManager(previous);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity as the phone's launcher does. */
    protected static ActivityController<MyUnityPlayerActivity> launch(Intent extras) {
        // Uses the manifest's launcher intent, so the activity starts the way the phone's launcher
        // starts it.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (extras != null) {
            // putExtras does not carry the data URI, so it is copied too, letting one Intent
            // supply both.
            launch.putExtras(extras);
            launch.setData(extras.getData());
        }
        // setup drives the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(MyUnityPlayerActivity.class, launch).setup();
    }

    /** Builds the next activity of class cls that the app started, skipping other started intents. */
    protected static <T extends Activity> ActivityController<T> started(Class<T> cls) {
        Intent intent;
        do {
            // Each call consumes one started intent, so skipped intents are gone for later calls.
            // Running out fails with the class name.
            intent = shadowOf(app()).getNextStartedActivity();
            assertNotNull("no " + cls.getSimpleName() + " started", intent);
        } while (!cls.getName().equals(intent.getComponent().getClassName()));
        // Built from the captured intent, so its extras reach the new activity.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Installs pkg with a launcher activity. */
    protected static void installLaunchable(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        // Registers the component and a MAIN/LAUNCHER filter so that
        // getLaunchIntentForPackage(pkg) returns an intent for it.
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    protected static void idle() {
        // Runs every task due on the main looper, so work posted there finishes before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What Unity received, in order. */
    protected static List<String> unity() {
        // Idles first so messages posted to the main thread arrive. The copy is taken under the
        // list's lock, so later sends do not change the returned list.
        idle();
        synchronized (UnityPlayer.MESSAGES) {
            return new ArrayList<>(UnityPlayer.MESSAGES);
        }
    }
}
