// Stand-in for the Unity engine's UnityPlayer: holds the current activity and records every
// message sent to the Unity side so a run or test can read what Unity received.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message string Unity received, in order (e.g. "74$abc^"). */
    public static final List<String> MESSAGES = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
        // Unity calls the named method; this stub only keeps the message text.
        MESSAGES.add(message);
    }

    public static void reset() {
        MESSAGES.clear();
        currentActivity = null;
    }
}
