/*
 * Static bridge from Unity to Baidu Mobile Statistics, always working through the current Unity
 * activity or its application context. start has to run before the rest. It marks collection as
 * authorized, sets the app key and channel, starts the service, and also initializes
 * UMInitSDKHelper with the same channel. onPause and onResume pass the activity itself, while
 * every event call uses the application context. onEventStart and onEventEnd are matched by the
 * same event id and value.
 */
package com.dorronex.xblliteracy.service;

import android.util.Log;

import com.baidu.mobstat.StatService;
import com.unity3d.player.UnityPlayer;
import com.dorronex.xblliteracy.util.UMInitSDKHelper;

public class BaiduStatService {
    public static void start(String statAppKey,String appChannel) {
        Log.i("shizi-bridge", "BaiduStatService start--->appChannel:"+appChannel);
        StatService.setAuthorizedState(UnityPlayer.currentActivity.getApplicationContext(), true);
        StatService.setAppKey(statAppKey);
        StatService.setAppChannel(UnityPlayer.currentActivity.getApplicationContext(), appChannel, true);
        StatService.start(UnityPlayer.currentActivity.getApplicationContext());
        UMInitSDKHelper.init(UnityPlayer.currentActivity.getApplicationContext(), appChannel);
    }

    public static void setDebugOn(boolean isOn) {
        StatService.setDebugOn(isOn);
    }

    public static void onPause() {
        StatService.onPause(UnityPlayer.currentActivity);
    }

    public static void onResume() {
        StatService.onResume(UnityPlayer.currentActivity);
    }

    public static void onEvent(String eventId, String eventValue, int counter) {
        Log.v("onEvent", eventId + ", " + eventValue);
        StatService.onEvent(UnityPlayer.currentActivity.getApplicationContext(), eventId, eventValue, counter);
    }

    public static void onEventStart(String eventId, String eventValue) {
        StatService.onEventStart(UnityPlayer.currentActivity.getApplicationContext(), eventId, eventValue);
    }

    public static void onEventEnd(String eventId, String eventValue) {
        StatService.onEventEnd(UnityPlayer.currentActivity.getApplicationContext(), eventId, eventValue);
    }

    public static void onEventDuration(String eventId, String eventValue, long duration) {
        StatService.onEventDuration(UnityPlayer.currentActivity.getApplicationContext(), eventId, eventValue, duration);
    }

}
