/*
 * Wraps the Umeng analytics calls. preInit runs first and registers the key and channel without
 * collecting data. init starts collection once the user has agreed. sendEvent reports a named
 * event with its attribute map.
 */
package com.dorronex.xblliteracy.util;

import android.content.Context;

import com.dorronex.xblliteracy.Settings;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

/**
 * 友盟统计
 */
public class UMInitSDKHelper {
    public static final String APP_KEY = "YOUR_UMENG_APP_KEY";

    // 预初始化（不采集数据）
    public static void preInit(Context context) {
        UMConfigure.preInit(context, APP_KEY, Settings.BaiduMobAd_CHANNEL);
    }

    // 用户同意隐私政策后正式初始化
    public static void init(Context context, String channel) {
        // The channel comes from the caller here, while preInit always uses
        // Settings.BaiduMobAd_CHANNEL.
        UMConfigure.init(context, APP_KEY, channel, UMConfigure.DEVICE_TYPE_PHONE, "");
    }

    public static void sendEvent(Context context, String eventId, Map<String, Object> map) {
        MobclickAgent.onEventObject(context, eventId, map);
    }
}
