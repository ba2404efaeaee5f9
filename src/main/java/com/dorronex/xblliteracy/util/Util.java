/*
 * Gathers helpers that the app calls through one class. Most delegate to the promotion library's
 * BaseUtil, CheckNet and FileServer, or to PaymentManager, and add no logic of their own. Only
 * bmpToByteArray does its own work.
 */
package com.dorronex.xblliteracy.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.dorronex.xblliteracy.Settings;
import com.dorronex.xblliteracy.payment.PaymentManager;
import com.dorronex.xblsdkapp.util.BaseUtil;
import com.dorronex.xblsdkapp.util.CheckNet;
import com.dorronex.xblsdkapp.util.FileServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

public class Util {

    public static boolean isAppInstalled(Context context, String packageName) {
        return BaseUtil.isAppInstalled(context, packageName);
    }

    public static void startAppWithPackageName(Context context, String packageName) {
        BaseUtil.startAppWithPackageName(context, packageName);
    }

    // 网络类型，无网络时为 ""
    public static String GetNetworkType(Context context) {
        return CheckNet.GetNetworkType(context);
    }

    public static String jsTryStr(String key, JSONObject js) {
        return PaymentManager.jsTryStr(key, js);
    }

    // 渠道号
    public static String getChannel() {
        return Settings.BaiduMobAd_CHANNEL;
    }

    /**
     * Encodes as PNG, which is lossless, so the quality of 100 has no effect. With needRecycle
     * set, the bitmap is recycled after encoding and must not be used again by the caller.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    // 网络图片的字节（微信分享缩略图），失败时为 null
    public static byte[] getHtmlByteArray(String url) {
        // Blocks on network I/O through FileServer, so call it off the main thread.
        return FileServer.getServerFilebytes(url);
    }
}
