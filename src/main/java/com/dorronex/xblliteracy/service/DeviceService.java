/*
 * Static device and UI helpers called from Unity, each reaching the system through
 * UnityPlayer.currentActivity, so a live Unity activity is needed. It derives a device UUID once
 * and caches it in memory and in a private prefs file. It also reads Android and telephony ids,
 * detects screen notches through vendor-specific checks, and moves text to and from the clipboard
 * on the UI thread. DeliverDorronexStatArgs keeps the parsed StateInfo in a public static field
 * and forwards the raw JSON to the callback set through setCallBack.
 */
package com.dorronex.xblliteracy.service;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;
import com.dorronex.xblliteracy.Setting;
import com.dorronex.xblliteracy.bean.StateInfo;
import com.dorronex.xblsdkapp.util.BaseUtil;
import com.dorronex.xblliteracy.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class DeviceService {
    protected static final String PREFS_FILE = "device_id.xml";
    protected static final String PREFS_DEVICE_ID = "device_id";
    /**
     * In-memory copy of the device UUID for this process; getDeviceUuid fills it at most once.
     */
    protected static UUID uuid;

    /**
     * Last StateInfo parsed by DeliverDorronexStatArgs; it stays null until a non-empty JSON
     * string arrives.
     */
    public static StateInfo stateInfo;
    /**
     * Receives the raw JSON after each parse. Only one can be held; a later setCallBack replaces
     * the earlier one.
     */
    private static PayService.StateInfoCallBack callBack;

    public static void setCallBack(PayService.StateInfoCallBack sCallBack) {
        callBack = sCallBack;
    }

    /**
     * Returns the same UUID string for as long as the prefs file lasts, taking it from memory
     * first, then from prefs. Otherwise it builds one from the Android ID, the telephony id or a
     * random value, and saves it. The second null check inside the lock stops a thread that waited
     * on the lock from recomputing a value another thread already set.
     */
    public static String getDeviceUuid() {
        if (uuid == null) {
            synchronized (DeviceService.class) {
                if (uuid == null) {
                    Context context = UnityPlayer.currentActivity.getApplicationContext();
                    final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                    final String id = prefs.getString(PREFS_DEVICE_ID, null);

                    // A stored value wins, so a later change in the Android ID or a random
                    // fallback never changes the returned id.
                    if (id != null) {
                        // Use the ids previously computed and stored in the
                        // prefs file
                        uuid = UUID.fromString(id);

                    } else {
                        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                        // Use the Android ID unless it's broken, in which case
                        // fallback on deviceId,
                        // unless it's not available, then fallback on a random
                        // number which we store
                        // to a prefs file
                        try {
                            // Any other Android ID becomes a name-based UUID from its UTF-8 bytes,
                            // so the same input always gives the same UUID.
                            if (!"9774d56d682e549c".equals(androidId)) {
                                uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            } else {

                                String deviceId = null;
                                // The telephony id is read only when READ_PHONE_STATE is granted.
                                // Without the permission, or on a null result, a random UUID is
                                // used, and it stays stable only because it is saved below.
                                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                                    deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                                }
                                uuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                            }
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }

                        // Write the value out to the prefs file
                        prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
                    }
                }
            }
        }

        return uuid.toString();
    }

    /**
     * Caches the Android ID in default shared preferences under Setting.KEY_UDID. A null, empty,
     * "0" or "null" entry counts as not cached and is read again. If reading throws, the result is
     * "0", which is not stored, so the next call tries again.
     */
    public static String getAndroidId() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String id = prefs.getString(Setting.KEY_UDID, null);
        if (null == id || id.equals("0") || id.equals("") || id.equals("null")) {
            try {
                id = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                prefs.edit().putString(Setting.KEY_UDID, id).commit();
            } catch (Exception e) {
                id = "0";
            }
        }
        return id;
    }

    /**
     * Returns the telephony device id when READ_PHONE_STATE is granted, else "0"; a null result
     * also becomes "0".
     */
    public static String getDeviceId() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        String deviceId = null;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }
        if (null == deviceId) {
            deviceId = "0";
        }
        return deviceId;
    }

    public static String getWlanMAC() {
        WifiManager manager = (WifiManager) UnityPlayer.currentActivity
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        return info.getMacAddress();
    }

    public static String getSerialNumber() {
        return android.os.Build.SERIAL;
    }

    public static void forceToOrientationLandscape() {
        UnityPlayer.currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Asks each vendor check in turn and returns true on the first hit. On a device without a
     * vendor's API, that check gives false rather than throwing.
     */
    public static boolean hasNotch() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        //华为
        if (hasNotchInHuawei(context)) {
            return true;
        }
        //oppo
        if (hasNotchInOppo(context)) {
            return true;
        }
        //vivo
        if (hasNotchInVivo(context)) {
            return true;
        }
        return false;
    }

    private static boolean hasNotchInOppo(Context context) {
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * Loads android.util.FtFeature by name and calls the first declared method named
     * isFeatureSupport, matched case-insensitively, with the flag 0x00000020. A missing class or
     * method leaves the result false.
     */
    private static boolean hasNotchInVivo(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class ftFeatureClass = cl.loadClass("android.util.FtFeature");
            Method[] methods = ftFeatureClass.getDeclaredMethods();
            if (methods != null) {
                for (int i = 0; i < methods.length; i++) {
                    Method method = methods[i];
                    if (method.getName().equalsIgnoreCase("isFeatureSupport")) {
                        ret = (boolean) method.invoke(ftFeatureClass, 0x00000020);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Calls HwNotchSizeUtil.hasNotchInScreen statically by reflection; any failure, such as the
     * class being absent, is printed and yields false.
     */
    private static boolean hasNotchInHuawei(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class cls = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method method = cls.getMethod("hasNotchInScreen");
            ret = (boolean) method.invoke(cls);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Posts the write to the UI thread and, unless it is already on that thread, returns at once,
     * so the clipboard may not yet hold the text.
     */
    public static void setClipboard(final String stringToSend) {

        final Activity activity = UnityPlayer.currentActivity;
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ClipData.Item item = new ClipData.Item(stringToSend);
                String[] mimeTypes = new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN};
                ClipData clipData = new ClipData(new ClipDescription("text_data", mimeTypes), item);

                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(clipData);
            }
        };

        activity.runOnUiThread(runnable);
    }

    /**
     * Runs the read on the UI thread and blocks the caller until it finishes. It returns "" when
     * there is no clip. A first item with no text throws inside the task; that error comes out of
     * get and also gives "".
     */
    public static String getClipboard() {
        final Activity activity = UnityPlayer.currentActivity;

        FutureTask<String> futureTask = new FutureTask<>(new Callable<String>() {
            public String call() throws Exception {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = clipboard.getPrimaryClip();
                if (clip != null) {
                    return clip.getItemAt(0).getText().toString();
                }
                return "";
            }
        });

        activity.runOnUiThread(futureTask);

        try {
            return futureTask.get();
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * Counts LARGE and XLARGE screens as a pad. The mask isolates the size bits of screenLayout,
     * and >= works because the size constants rise from small to xlarge, e.g. XLARGE 4 >= LARGE 3.
     */
    public static boolean isPad() {
        return (UnityPlayer.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void launchApp(String packageName) {
        Activity activity = UnityPlayer.currentActivity;
        BaseUtil.startAppWithPackageName(activity, packageName);
    }

    public static boolean isAppInstalled(String packageName) {
        return BaseUtil.isAppInstalled(UnityPlayer.currentActivity, packageName);
    }

    /**
     * Null or empty input is ignored. Otherwise stateInfo is replaced before the callback runs, so
     * the callback already sees the new value. Malformed JSON makes Gson throw to the caller
     * before the callback runs.
     */
    public static void DeliverDorronexStatArgs(String jsonStr) {
        LogUtil.e("json", jsonStr);
        if (!TextUtils.isEmpty(jsonStr)){
            stateInfo = new Gson().fromJson(jsonStr, StateInfo.class);
            if(callBack!=null)
                callBack.onState(jsonStr);
        }
    }

}
