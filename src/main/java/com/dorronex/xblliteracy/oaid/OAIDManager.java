/*
 * Holds the app's identifier values in static fields and fills them at start-up. initMiitSdk loads
 * the cached OAID and support flag from SharedPreferences, then the attribution string, then the
 * msaoaidsec native library. Only when no OAID is cached does it ask OAIDHelper, whose callback
 * updates the fields, saves them and reports success. The listener is told onSuccess or onError,
 * except when OAIDHelper never calls back, in which case it hears nothing.
 */
package com.dorronex.xblliteracy.oaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorronex.xblliteracy.util.LogUtil;

public class OAIDManager {

    //本地存储使用的SharedPreferences名称
    public static final String SHARE_LOGIN_TAG = "MAP_SHARE_LOGIN_TAG";
    //MSA OAID参数
    public static final String KEY_MIIT_MSA_OAID = "KEY_MIIT_MSA_OAID";
    public static final String KEY_MIIT_MSA_SUPPORT = "KEY_MIIT_MSA_SUPPORT";

    public static final String KEY_HUAWEI_TRACKIDJSON = "KEY_HUAWEI_TRACKIDJSON";

    public static boolean supportMiit = false;
    public static String oaid = "";
    public static String vaid = "";
    public static String aaid = "";

    public static boolean needLoginAgan = false;

    /**
     * Filled by getTrackIdJson during initMiitSdk. It stays an empty string when neither the cache
     * nor the provider returns a value.
     */
    public static String trackIdJson = "";

    public static void initMiitSdk(Context context, OAIDManagerListener oaidManagerListener) {
        try {
            logd("OAID日志 - 初始化 - initMiitSdk ");
            // The cached OAID must be loaded first, because the isEmpty check below uses it to
            // decide whether the SDK is queried at all.
            getOAIDFromLocal(context);
            getTrackIdJson(context);
            // loadLibrary signals failure with UnsatisfiedLinkError, an Error that the catch
            // (Exception) below does not handle, so it propagates out of initMiitSdk.
            System.loadLibrary("msaoaidsec");
            // A cached OAID skips the SDK and reports success immediately, on the calling thread.
            if (TextUtils.isEmpty(oaid)) {
                OAIDHelper oaidHelper = new OAIDHelper(new OAIDHelper.AppIdsUpdater() {
                    @Override
                    public void onIdsValid(String sdkOaid, String sdkVaid, String sdkAaid, boolean isSupport, String idsJson) {
                        try {
                            logd("OAID日志 - initMiitSdk - onIdsValid 接口回调--->isSupported:" + isSupport + " oaid:" + sdkOaid);
                            supportMiit = isSupport;

                            // An empty OAID from the SDK keeps the current value, which on this
                            // path is the empty cached one. The support flag and the OAID are
                            // still saved.
                            if (!TextUtils.isEmpty(sdkOaid)) {
                                oaid = sdkOaid;
                            }
                            saveOAIDToLocal(context);

                            onBackSuccessRun(context, oaidManagerListener);
                        } catch (Exception exception) {
                            // Exceptions from saving or from the listener's onSuccess land here,
                            // so onError can follow onSuccess in the same callback.
                            logd("OAID日志 - initMiitSdk - onIdsValid 接口回调 -- 从移动联盟获取oaid失败 --->oaid:" + oaid + ",Exception2: " + exception.toString());
                            onBackErrorRun(oaidManagerListener);
                        }
                    }
                });
                oaidHelper.getDeviceIds(context);
            } else {
                onBackSuccessRun(context, oaidManagerListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onBackErrorRun(oaidManagerListener);
        }
    }

    private static void onBackSuccessRun(Context context, OAIDManagerListener oaidManagerListener) {
        if (oaidManagerListener != null) {
            oaidManagerListener.onSuccess();
        }
    }

    private static void onBackErrorRun(OAIDManagerListener oaidManagerListener) {
        if (oaidManagerListener != null) {
            oaidManagerListener.onError();
        }
    }

    /**
     * MSA OAID，从本地获取
     *
     */
    private static void getOAIDFromLocal(Context context) {
        if (context == null) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARE_LOGIN_TAG, Context.MODE_PRIVATE);
        //加载oaid
        oaid = sharedPreferences.getString(KEY_MIIT_MSA_OAID, "");
        // The flag is stored as the string form of a boolean. Only a case-insensitive "true"
        // counts, so a missing key reads as false.
        supportMiit = "true".equalsIgnoreCase(sharedPreferences.getString(KEY_MIIT_MSA_SUPPORT, ""));

        logi("OAID日志 - 初始化 - 从本地获取oaid --->" + "supportMiit:" + supportMiit + ",oaid:" + oaid);
    }

    /**
     * 华为应用商店归因 TRACKID：先取本地缓存，没有时向应用市场查询并缓存
     */
    private static void getTrackIdJson(Context context) {
        if (context == null) return;
        trackIdJson = HuaweiChannelAttributionCollector.getTrackIdFromLocal(context);
        // The provider is queried only when the cache is empty, and only a non-empty answer is
        // cached, so a device without the record queries it again on every start.
        if (TextUtils.isEmpty(trackIdJson)) {
            String fresh = HuaweiChannelAttributionCollector.getTrackIdJson(context, context.getPackageName());
            if (!TextUtils.isEmpty(fresh)) {
                trackIdJson = fresh;
                HuaweiChannelAttributionCollector.saveTrackIdToLocal(context, fresh);
            }
        }
    }

    /**
     * MSA OAID，本地存储
     *
     */
    private static void saveOAIDToLocal(Context context) {
        if (context == null) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARE_LOGIN_TAG, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_MIIT_MSA_OAID, oaid);
            editor.putString(KEY_MIIT_MSA_SUPPORT, String.valueOf(supportMiit)); // 将boolean转为String存储
            editor.apply();
        }
    }

    //日志
    private static void logi(String msg) {
        LogUtil.i("OAID_MANAGER", msg);
    }

    private static void logd(String msg) {
        LogUtil.d("OAID_MANAGER", msg);
    }

    private static void logw(String msg) {
        LogUtil.w("OAID_MANAGER", msg);
    }

    //回调监听
    public interface OAIDManagerListener {
        /**
         * Called either directly from initMiitSdk or from inside the OAIDHelper callback.
         */
        void onSuccess();
        void onError();
    }
}
