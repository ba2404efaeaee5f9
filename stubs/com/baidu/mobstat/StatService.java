// Stand-in for Baidu Mobstat analytics' StatService: sends nothing, only records each call as a
// readable line in CALLS (e.g. "onEvent appinstallbypc apk_wifi_download 1").
package com.baidu.mobstat;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class StatService {
    /**
     * CALLS and reset exist only in this stub; Mobstat's StatService has neither.
     */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    private static void record(String line) {
        CALLS.add(line);
    }

    public static void setAuthorizedState(Context context, boolean authorized) {
        record("setAuthorizedState " + authorized);
    }

    public static void setOaid(Context context, String oaid) {
        record("setOaid " + oaid);
    }

    public static void setAppKey(String appKey) {
        record("setAppKey " + appKey);
    }

    public static void setAppChannel(Context context, String channel, boolean withActivity) {
        record("setAppChannel " + channel + " " + withActivity);
    }

    public static void start(Context context) {
        record("start");
    }

    public static void setDebugOn(boolean on) {
        record("setDebugOn " + on);
    }

    public static void onPause(Context context) {
        record("onPause " + (context == null ? "null" : context.getClass().getSimpleName()));
    }

    public static void onResume(Context context) {
        record("onResume " + (context == null ? "null" : context.getClass().getSimpleName()));
    }

    /**
     * The Context argument is ignored in this stub, as in every recording method except onPause
     * and onResume, which log only its simple class name; the Mobstat library itself uses the
     * context when it reports.
     */
    public static void onEvent(Context context, String eventId, String label) {
        record("onEvent " + eventId + " " + label);
    }

    public static void onEvent(Context context, String eventId, String label, int acc) {
        record("onEvent " + eventId + " " + label + " " + acc);
    }

    public static void onEvent(Context context, String eventId, String label, int acc, Map<String, String> attributes) {
        record("onEvent " + eventId + " " + label + " " + acc + " " + attributes);
    }

    public static void onEventStart(Context context, String eventId, String label) {
        record("onEventStart " + eventId + " " + label);
    }

    public static void onEventEnd(Context context, String eventId, String label) {
        record("onEventEnd " + eventId + " " + label);
    }

    public static void onEventDuration(Context context, String eventId, String label, long milliseconds) {
        record("onEventDuration " + eventId + " " + label + " " + milliseconds);
    }

    public static void reset() {
        CALLS.clear();
    }
}
