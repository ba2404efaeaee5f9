/*
 * Holds public static string fields; only KEY_UDID is final, so every other field can be
 * reassigned at runtime, and WeChatAppId starts null.
 */
package com.dorronex.xblliteracy;

public class Setting {
    public static final String KEY_UDID = "udid";
    public static String WeChatAppId;
    public static String KeyWeChatAppId = "weChatAppId";
    public static String Title = "title";
    public static String Url = "url";
    public static String Query = "query";
    public static String Recommend = "Recommend";
    public static String Deviceid = "";
    public static String PackageName = "PackageName";
}
