/*
 * Runs the app as a one-off program on Robolectric: nothing is asserted and all output goes to
 * standard out. The bridge calls run in the order a real start uses: initSDK, then the consent
 * view, then agreeing to it. The main looper is idled after the last two steps so queued work runs
 * before the next one.
 */
package com.dorronex.xblliteracy;

import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: Robolectric plays the phone, this class plays Unity. It starts the
 * manifest's launcher activity, calls a few bridge methods as the Unity scripts do, and prints
 * each message Unity received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        // The intent is read from the manifest's launcher entry, but the class passed to
        // buildActivity decides which activity is built.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Robolectric.buildActivity(MyUnityPlayerActivity.class, launch).setup();
        // Throws NullPointerException if setup left UnityPlayer.currentActivity unset.
        System.out.println("Started: " + UnityPlayer.currentActivity.getClass().getName());

        MyUnityPlayerActivity.initSDK();
        MyUnityPlayerActivity.sendOpenPrivacy();
        // Runs queued main-thread work so MyUnityPlayerActivity.webView exists before finish is
        // called on it.
        shadowOf(Looper.getMainLooper()).idle();
        // The consent page's "agree" button calls window.XBL.finish().
        MyUnityPlayerActivity.webView.finish();
        shadowOf(Looper.getMainLooper()).idle();

        // MESSAGES is static, so this prints everything recorded in this run.
        for (String message : UnityPlayer.MESSAGES) {
            System.out.println("Unity received: " + message);
        }
    }
}
