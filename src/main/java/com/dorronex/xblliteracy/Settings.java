/*
 * Groups process-wide values in static fields: preference keys, channel and account values, device
 * description fields and channel flags. It also caches date formatters keyed by pattern. Most
 * fields are non-final, so any code can overwrite them at runtime, and readers see whatever was
 * assigned last.
 */
package com.dorronex.xblliteracy;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class Settings {

    public static String KEY_ENV_SETTING="KEY_ENV_SETTING";
    public static final String KEY_ENVS="KEY_ENVS";

    public static final String KEY_IS_READ_YINSI_XIEYI = "KEY_IS_READ_YINSI_XIEYI";

    public static String WeChatAppId;
    public static String Url = "url";
    public static String KeyWeChatAppId = "weChatAppId";
    public static String Title = "title";
    public static String Query = "query";
    public static String Deviceid = "";
    /**
     * MyUnityPlayerActivity reads this for the crash reporter channel and for the settings and
     * privacy URLs, so it must be assigned before those reads.
     */
    public static String BaiduMobAd_CHANNEL = "";
    public static String APK_INNER_CHANNEL = "";
    public static String WEIXIN_APPID = "";
    public static String  WEIXIN_APPSECRET= "";
    public static String  WEIXIN_TEMPLET_ID= "";
    public static String env_secret= "";

    //描述设备的信息配置
    public static String deviceManufacturer= ""; // 设备生产商 例：HUAWEI
    public static String  deviceBrand="";        // 手机品牌 例：HUAWEI
    public static String  deviceModel= "";        // 手机型号 例：HUAWEI1-A6
    public static String  osVersion= "";        // 手机系统版本 例：10
    /**
     * Starts at -1; code reading it should treat that as "no version set".
     */
    public static float  emuiVersion = -1;        // emui版本，非华为手机-1

    public static boolean isHwchannel = false;
    public static boolean isHonorChannel = false;

    public static final String KEY_UDID = "udid";


    /**
     * Cache from pattern string to a formatter, filled lazily by getFormatter.
     */
    private static Map<String, SimpleDateFormat> formatEngines = new HashMap<String, SimpleDateFormat>();

    /**
     * Returns the cached formatter for a pattern, creating and storing one on first request. For
     * example, two calls with "yyyy-MM-dd" return the same instance, so callers share its state.
     * An invalid pattern makes the SimpleDateFormat constructor throw IllegalArgumentException,
     * and nothing is cached.
     */
    public static SimpleDateFormat getFormatter(String format) {
        if (Settings.formatEngines == null)
            Settings.formatEngines = new HashMap<String, SimpleDateFormat>();
        if (Settings.formatEngines.containsKey(format))
            return Settings.formatEngines.get(format);
        else {
            SimpleDateFormat formatter = new SimpleDateFormat(format);
            Settings.formatEngines.put(format, formatter);
            return formatter;
        }
    }
}
