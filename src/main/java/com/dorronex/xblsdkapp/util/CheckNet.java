/*
 * Classifies the active, connected network two ways, both built on activeNetwork: GetNetworkType
 * gives a name and checkNet gives a three-way code. checkNet derives its code from the name, so
 * the two always agree. WIFI and ETHERNET count as NET_WIFI, any other non-empty name counts as
 * NET_MOBILE, and "" counts as NET_NONE.
 */
package com.dorronex.xblsdkapp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 网络状态检查
 */
public class CheckNet {

    /** 无网络 */
    public static final int NET_NONE = 0;
    /** 移动网络 */
    public static final int NET_MOBILE = 1;
    /** Wi-Fi(有线网络同样按不计流量处理) */
    public static final int NET_WIFI = 2;

    /**
     * The connected network's name: "WIFI", "ETHERNET", "4G"/"5G" or "MOBILE" for other mobile
     * data, and "" when offline.
     */
    @SuppressWarnings("deprecation")
    public static String GetNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null) {
            return "";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ETHERNET";
            case ConnectivityManager.TYPE_MOBILE:
                // NR is checked before LTE. A 5G subtype gives "5G", LTE gives "4G", and every
                // other mobile subtype gives "MOBILE".
                if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_NR) return "5G";
                if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE) return "4G";
                return "MOBILE";
            default:
                // Other types, a VPN for example, use their upper-cased type name, which checkNet
                // then counts as mobile.
                return info.getTypeName() == null ? "MOBILE" : info.getTypeName().toUpperCase();
        }
    }

    /**
     * 0 无网络，1 移动网络，2 Wi-Fi(或有线)
     */
    public static int checkNet(Context context) {
        String type = GetNetworkType(context);
        if (type.isEmpty()) {
            return NET_NONE;
        }
        return "WIFI".equals(type) || "ETHERNET".equals(type) ? NET_WIFI : NET_MOBILE;
    }

    /** 已连接的当前网络，没有或无权限时为 null */
    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // A network that exists but is not connected yet counts as none. A missing permission
            // or a null context lands in the catch and also gives null.
            return info != null && info.isConnected() ? info : null;
        } catch (Exception e) {
            return null;
        }
    }
}
