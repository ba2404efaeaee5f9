/*
 * Device, package, file and window helpers for the promotion library, all static and stateless.
 * The device and package queries catch failures and return "", false or null instead of throwing,
 * so callers can branch without try blocks. Layout and text sizing read PopularizeConst.X_DENSITY
 * and Y_DENSITY, which must be set up first. Web caching chains three methods:
 * resolveRemoteFilename and resolveWebfileName map a URL to a stable file name under
 * PopularizeConst.WEB_PRIVATE_DIRECTORY, and getWebResponse serves that file when it exists.
 */
package com.dorronex.xblsdkapp.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;

import com.dorronex.xblliteracy.util.MD5;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLConnection;

/**
 * 推广库的通用工具：设备信息、应用安装与跳转、文件与窗口设置
 */
public class BaseUtil {

    /** 读书郎应用市场包名 */
    private static final String PKG_DUSHULANG_MARKET = "cn.dream.android.appstore";

    /** 设计稿主文字大小(1920x1080) */
    private static final int MAIN_TEXT_SIZE = 46;
    /** 设计稿标题文字大小(1920x1080) */
    private static final int TITLE_TEXT_SIZE = 56;

    /**
     * Scales the fixed pixel sizes and margins of the layout's descendants from the 1920x1080
     * design to this screen (X_DENSITY across, Y_DENSITY down). MATCH_PARENT / WRAP_CONTENT stay
     * as they are, and nothing changes before PopularizeConst.initScreenSize() has run.
     */
    public static void adaptationLayer(View layout) {
        float x = PopularizeConst.X_DENSITY, y = PopularizeConst.Y_DENSITY;
        // A view that is not a group has no children to walk. A zero or negative density means
        // sizes are not known yet, so nothing is scaled rather than everything collapsing to 0.
        if (!(layout instanceof ViewGroup) || x <= 0 || y <= 0) {
            return;
        }
        ViewGroup group = (ViewGroup) layout;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp != null) {
                // Only positive pixel sizes scale, because MATCH_PARENT (-1) and WRAP_CONTENT (-2)
                // are negative. At X_DENSITY 0.5, a width of 300 becomes 150, and because the cast
                // truncates, 301 also becomes 150.
                if (lp.width > 0) lp.width = (int) (lp.width * x);
                if (lp.height > 0) lp.height = (int) (lp.height * y);
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    // Margins scale even when 0 or negative, keeping their sign. Left and right
                    // use x, and top and bottom use y.
                    mlp.setMargins((int) (mlp.leftMargin * x), (int) (mlp.topMargin * y),
                            (int) (mlp.rightMargin * x), (int) (mlp.bottomMargin * y));
                }
                // Setting the params again makes the child lay out with the changed values.
                child.setLayoutParams(lp);
            }
            // Recurses into every child, which returns at once when the child is not a group.
            // Running this twice on the same tree scales the sizes twice.
            adaptationLayer(child);
        }
    }

    /** 返回同一颜色、指定透明度(0-255)的颜色值 */
    public static int changeAlpha(int color, int alpha) {
        // Clamps alpha first, so 300 becomes 255 and -5 becomes 0, then rebuilds the colour with
        // the original red, green and blue.
        alpha = Math.max(0, Math.min(255, alpha));
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /** 删除文件，或递归删除整个目录 */
    public static void clear(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            // listFiles is null when the directory cannot be read, and then only the directory
            // itself is tried.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    clear(child);
                }
            }
        }
        // Deletes after the children because only an empty directory can be deleted.
        file.delete();
    }

    public static String getAndroidId(Context context) {
        try {
            // Any failure, including a null context, gives "" just like a missing id, so callers
            // never see null.
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    /** 当前应用的版本名，取不到时为 "" */
    public static String getAppVersionName(Context context) {
        try {
            // A package that is not found, or a null context, lands in the catch and gives "".
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /** 设备号：仅在已授予 READ_PHONE_STATE 时读取，否则为 "" */
    @SuppressWarnings("deprecation")
    public static String getDeviceId(Context context) {
        try {
            // Checking the permission first lets the common no-permission case return before the
            // telephony service is touched.
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing service, a null id, a SecurityException or any other failure all give "".
            String id = tm == null ? null : tm.getDeviceId();
            return id == null ? "" : id;
        } catch (SecurityException e) {
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceManufacturer() {
        // Maps a null Build field to "", so callers never get null.
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    public static String getDeviceOsversion() {
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }

    /** 正文文字大小(px) */
    public static float getMainTextsize(Context context) {
        // Design size times the horizontal density: 46 at X_DENSITY 0.5 gives 23px. The result is
        // 0 while X_DENSITY is 0, and the context argument is not read.
        return MAIN_TEXT_SIZE * PopularizeConst.X_DENSITY;
    }

    /** 标题文字大小(px) */
    public static float getTitleTextsize(Context context) {
        // 56 at X_DENSITY 0.5 gives 28px, also scaled by the horizontal density only.
        return TITLE_TEXT_SIZE * PopularizeConst.X_DENSITY;
    }

    public static String getPackageName(Context context) {
        // A null context and a null package name both give "".
        String name = context == null ? null : context.getPackageName();
        return name == null ? "" : name;
    }

    /**
     * The copy of url kept under PopularizeConst.WEB_PRIVATE_DIRECTORY (named by
     * resolveWebfileName), or null when useCache is false or there is none, so the WebView loads
     * it itself.
     */
    public static WebResourceResponse getWebResponse(Context context, String url, boolean useCache) {
        if (!useCache || TextUtils.isEmpty(url) || TextUtils.isEmpty(PopularizeConst.WEB_PRIVATE_DIRECTORY)) {
            return null;
        }
        try {
            // The name comes from resolveWebfileName, so the same URL always maps to the same
            // file, whichever code saved it.
            File file = new File(PopularizeConst.WEB_PRIVATE_DIRECTORY, resolveWebfileName(url));
            if (!file.isFile()) {
                return null;
            }
            // The type is guessed from the extension that resolveWebfileName keeps, so .png gives
            // image/png. A name with no known extension falls back to a generic binary type.
            String mime = URLConnection.guessContentTypeFromName(file.getName());
            if (mime == null) {
                mime = "application/octet-stream";
            }
            // Only text types get a UTF-8 charset. The open stream is handed over inside the
            // response, so this method does not close it.
            return new WebResourceResponse(mime, mime.startsWith("text/") ? "utf-8" : null, new FileInputStream(file));
        } catch (Exception e) {
            // Failing to open the file also gives null, so the WebView loads the URL from the
            // network instead.
            return null;
        }
    }

    /** 打开三星应用商店的应用详情页 */
    public static boolean goToSamsungappsMarket(Context context, String packageName) {
        try {
            // Uses that store's own URI scheme. Any failure to start it, including no app handling
            // the scheme, returns false.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + packageName));
            // NEW_TASK lets a context that is not an Activity start the activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which is the false case.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isHonorDevice() {
        // These checks match substrings of the lower-cased manufacturer, so a missing manufacturer
        // ("") matches none and longer names containing the word still match.
        return manufacturer().contains("honor");
    }

    public static boolean isHuaweiDevice() {
        return manufacturer().contains("huawei");
    }

    public static boolean isOppoDevice() {
        String m = manufacturer();
        // Treats three manufacturer names as one family.
        return m.contains("oppo") || m.contains("oneplus") || m.contains("realme");
    }

    public static boolean isXiaomiDevice() {
        String m = manufacturer();
        return m.contains("xiaomi") || m.contains("redmi");
    }

    private static String manufacturer() {
        // Never null, since getDeviceManufacturer maps null to "".
        return getDeviceManufacturer().toLowerCase();
    }

    /**
     * 打开应用市场中 appPkg 的详情页；marketPkg 为空时由系统选择市场
     */
    public static boolean launchAppDetail(Context context, String appPkg, String marketPkg) {
        if (context == null || TextUtils.isEmpty(appPkg)) {
            return false;
        }
        try {
            // Generic store link; without a package set, the system resolves any app that handles
            // it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPkg));
            if (!TextUtils.isEmpty(marketPkg)) {
                // Pins the intent to one store app. If that app is not installed, startActivity
                // throws and the method returns false.
                intent.setPackage(marketPkg);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 打开读书郎应用市场的应用详情页 */
    public static boolean launchDushulangAppDetail(Context context, String packageName) {
        // Same as launchAppDetail pinned to PKG_DUSHULANG_MARKET, so it is false when that store
        // is absent.
        return launchAppDetail(context, packageName, PKG_DUSHULANG_MARKET);
    }

    /**
     * The file name at the end of url (query and fragment dropped), or "" when it does not end
     * with format, e.g. ("https://h/a/b.apk?x=1", ".apk") gives "b.apk".
     */
    public static String resolveRemoteFilename(String url, String format) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String path = url;
        // Strips the query and then the fragment, so both "b.apk?x=1" and "b.apk#top" end as
        // "b.apk".
        int cut = path.indexOf('?');
        if (cut > -1) path = path.substring(0, cut);
        cut = path.indexOf('#');
        if (cut > -1) path = path.substring(0, cut);
        // Takes the text after the last '/', or the whole string when there is none. A URL ending
        // in '/' gives "", which then fails any non-empty format.
        String name = path.substring(path.lastIndexOf('/') + 1);
        // The suffix test ignores case, so "B.APK" passes the format ".apk". A null or empty
        // format accepts any name, including "".
        if (!TextUtils.isEmpty(format) && !name.toLowerCase().endsWith(format.toLowerCase())) {
            return "";
        }
        return name;
    }

    /**
     * A file name for a web resource: the MD5 hex of the whole url plus the extension of its
     * last path segment, e.g. "…/p/a.png?v=2" gives "<md5>.png".
     */
    public static String resolveWebfileName(String url) {
        if (url == null) {
            // A null url is hashed as the empty string rather than throwing.
            url = "";
        }
        // A null format means no suffix filter, so every URL yields a name to take an extension
        // from.
        String name = resolveRemoteFilename(url, null);
        int dot = name.lastIndexOf('.');
        String ext = dot > -1 ? name.substring(dot) : "";
        // Keeps only a dot plus 1 to 5 letters or digits. "a.png" keeps ".png" and "a.tar.gz"
        // keeps ".gz", while "v1.0-beta" or a name with no dot gets none.
        if (!ext.matches("\\.[A-Za-z0-9]{1,5}")) {
            ext = "";
        }
        // The hash covers the whole URL, query included, so "a.png?v=1" and "a.png?v=2" get
        // different files that share the .png extension.
        return MD5.md5(url) + ext;
    }

    /** 刘海屏：内容延伸到短边的刘海区域(API 28+) */
    public static void setNotChView(Activity activity) {
        // Cutout modes exist from API 28, so older devices are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            // Setting the attributes again applies the changed copy to the window.
            activity.getWindow().setAttributes(lp);
        }
    }

    /** 沉浸式全屏 */
    public static void setWindowFlags(Activity activity) {
        // Hides the status and navigation bars and lays content out behind them; with the sticky
        // flag, a swipe shows the bars only briefly.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** 调起系统安装器安装 apk 文件 */
    public static void startAppInstall(Context context, String apkPath) {
        try {
            File apk = new File(apkPath);
            // A missing file returns without starting anything.
            if (!apk.exists()) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Passes a file URI and adds a read grant so the installer can open it.
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 按包名启动应用；没有启动入口时什么也不做 */
    public static void startAppWithPackageName(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return;
        }
        try {
            // This is null when the package is absent or has no launcher activity, and then the
            // method returns quietly.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                return;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
