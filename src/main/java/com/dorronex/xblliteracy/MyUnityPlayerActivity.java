/*
 * Unity host activity that doubles as a static bridge, since its static methods act on the single
 * instance saved in onCreate and need that instance to exist first. A launch intent whose data has
 * the ybszsc scheme is held until getUriDeepLink consumes it. Such a link arriving later restarts
 * the whole process with the link as launch data, so it flows through the held-link path again.
 * initSDK starts crash reporting and OAID lookup and then pushes the OAID and track id to the
 * Unity object "Main Camera". Other static methods overlay a privacy WebView on the window or open
 * SettingWebViewActivity with a URL, and finish ends the whole process.
 */
package com.dorronex.xblliteracy;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.baidu.mobstat.StatService;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.dorronex.xblliteracy.activity.SettingWebViewActivity;
import com.dorronex.xblliteracy.oaid.OAIDManager;
import com.dorronex.xblliteracy.service.ParentShopNavigation;
import com.dorronex.xblliteracy.service.XiaoDuService;
import com.dorronex.xblliteracy.util.LogUtil;
import com.dorronex.xblliteracy.util.UMInitSDKHelper;
import com.dorronex.xblliteracy.widget.AcceptPrivacyListener;
import com.dorronex.xblliteracy.widget.AcceptPrivacyWebView;
import com.dorronex.xblsdkapp.util.BaseUtil;

import java.util.HashMap;
import java.util.Map;

public class MyUnityPlayerActivity extends UnityPlayerActivity {
    /**
     * Latest created activity; every static method below reads it instead of taking a context.
     */
    public static MyUnityPlayerActivity instance = null;
    /**
     * Privacy overlay while it is attached; the finish callback sets it back to null after
     * removing it.
     */
    public static AcceptPrivacyWebView webView;
    /**
     * Deep link seen during onCreate, kept until getUriDeepLink returns it once.
     */
    private Uri deepLinkUri = null;
    private boolean isInit = false; //onnewintent调用时，确保unity初始化完成了

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        XiaoDuService.initXiaoDuParams(getIntent());
        // With isInit false, a launch-time link is stored rather than triggering a restart;
        // setting it true afterwards makes links from onNewIntent restart the app.
        isInit = false;
        parseDeepLink();
        isInit = true;

        // Adds the button only when LogUtil.DEBUG is true.
        addDebugSettingButton(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        //重置Intent
        setIntent(intent);
        // parseDeepLink reads getIntent(), so without setIntent above it would parse the old
        // launch intent's data again.
        parseDeepLink();
    }

    /**
     * Ignores intents without data or with another scheme; otherwise restarts with the link or
     * stores it, depending on isInit.
     */
    private void parseDeepLink() {
        Uri uri = getIntent().getData();

        if (uri == null) {
            LogUtil.i("projectshizi-bridge", "未收到uri");
            return;
        }

        LogUtil.i("projectshizi-bridge", "收到uri：" + uri);

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();

        if (TextUtils.isEmpty(scheme) || !"ybszsc".equals(scheme)) {
            return;
        }

        LogUtil.i("projectshizi-bridge", "收到Deeplink uri：" + uri + " isInit:" + isInit);

        if (isInit) {
            sendRestartApp(uri.toString());
        } else {
            deepLinkUri = uri;
        }
    }

    /**
     * Relaunches the activity in a fresh process carrying the given data, which the new onCreate
     * then stores for getUriDeepLink.
     */
    public void sendRestartApp(String data) {
        LogUtil.i("projectshizi-bridge", "MyUnityPlayerActivity sendRestartApp--->");
        // Calls super.finish rather than the override, because the override kills the process
        // before the relaunch intent below could be sent.
        super.finish();
        Intent intent = new Intent();
        if (!TextUtils.isEmpty(data)) {
            intent.setData(Uri.parse(data));
        }
        intent.setClass(this, MyUnityPlayerActivity.class);

        // The new-task flag is needed because the activity is started from the application
        // context, not from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);

        // The process is killed only after startActivity has handed the intent to the system, so
        // the relaunch still happens.
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.killBackgroundProcesses("com.dorronex.xblliteracy");
        Process.killProcess(Process.myPid());

        System.exit(0);
    }

    /**
     * One-shot read: the first call returns the stored URI string and clears it, so a second call
     * returns "". Each consumed link also sends a "UriDeepLink" event whose action and from values
     * are null when the query lacks them.
     */
    public static String getUriDeepLink() {
        Uri uri = instance.deepLinkUri;

        if (uri == null) {
            return "";
        }

        instance.deepLinkUri = null;

        //统计
        String action = uri.getQueryParameter("action");
        String from = uri.getQueryParameter("from");

        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put("action", action);
        valueMap.put("from", from);
        UMInitSDKHelper.sendEvent(instance, "UriDeepLink", valueMap);

        return uri.toString();
    }

    /**
     * Bugly starts synchronously, then OAID lookup runs; both callbacks end in
     * sendOAIDAndTrackIdToUnity, so Unity gets the message whether the lookup succeeds or fails.
     */
    public static void initSDK() {
        LogUtil.i("projectshizi-bridge", "initSDK");

        instance.initBugly();

        OAIDManager.initMiitSdk(BaseApplication.getApplication(), new OAIDManager.OAIDManagerListener() {
            @Override
            public void onSuccess() {
                LogUtil.i("OAID_MANAGER", "OAID日志 - initMiitSdk - onSuccess接口回调---> oaid:" + OAIDManager.oaid);
                // The OAID goes to StatService only when it is non-empty; Unity is told in either
                // case.
                if (!TextUtils.isEmpty(OAIDManager.oaid)) {
                    StatService.setOaid(BaseApplication.getApplication(), OAIDManager.oaid);
                }
                sendOAIDAndTrackIdToUnity();
            }

            @Override
            public void onError() {
                LogUtil.i("OAID_MANAGER", "OAID日志 - initMiitSdk - onError接口回调---> oaid:" + OAIDManager.oaid);
                sendOAIDAndTrackIdToUnity();
            }
        });
    }


    public static void sendOAIDAndTrackIdToUnity() {
        LogUtil.i("projectshizi-bridge", "MyUnityPlayerActivity sendOAIDAndTrackIdToUnity 发送 Oaid和TrackId给unity--->");
        // Payload is "74$" + oaid + "^" + trackIdJson, so oaid "abc" and trackIdJson "{}" give
        // "74$abc^{}"; a null oaid appears as the text "null".
        UnityPlayer.UnitySendMessage("Main Camera", "NativeSendMessage", "74$" + OAIDManager.oaid + "^" + OAIDManager.trackIdJson);
    }

    /**
     * Converts the id to decimal text for the crash reporter, so 1024 becomes "1024".
     */
    public static void setUid(long uid) {
        String uidStr = String.valueOf(uid);
        LogUtil.i("projectshizi-bridge", "setUid, uidStr=" + uidStr);
        CrashReport.setUserId(uidStr);
    }

    public static void reportError(String briefMessage, String detailMessage) {
        CrashReport.postException(6, briefMessage, "", detailMessage, null);
    }


    /**
     * Reports are delayed by 10000 ms, i.e. 10 seconds, and are tagged with
     * Settings.BaiduMobAd_CHANNEL, which therefore has to be set before initSDK runs.
     */
    private void initBugly() {
        CrashReport.UserStrategy userStrategy = new CrashReport.UserStrategy(this);
        userStrategy.setAppReportDelay(10000);
        userStrategy.setAppChannel(Settings.BaiduMobAd_CHANNEL);

        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            userStrategy.setAppVersion(pi.versionName); // App的版本

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        userStrategy.setUploadProcess(true);
        userStrategy.setBuglyLogUpload(true);

        // Passes LogUtil.DEBUG as the SDK's debug flag, tying reporter verbosity to the app's log
        // switch.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", LogUtil.DEBUG, userStrategy);
    }

    // 在界面上展开用户协议弹窗
    public static void sendOpenPrivacy() {
        LogUtil.i("XBLSHIZI_SETTING", "MyUnityPlayerActivity sendOpenPrivacy 收到展开用户协议指令--->");
        // Does nothing when no activity has been created yet.
        if (instance == null)
            return;

        // The view is built on the UI thread because the caller's thread is not known here.
        instance.runOnUiThread(() -> {
            webView = new AcceptPrivacyWebView(instance);
            webView.setListener(new AcceptPrivacyListener() {
                @Override
                public void exitApp() {
                    if (instance != null) {
                        // Goes through the overridden finish, so exiting from the dialog ends the
                        // process.
                        instance.finish();
                    }
                }

                @Override
                public void back() {
                }

                @Override
                public void finish() {
                    //关闭用户协议弹窗，发消息给unity
                    sendAcceptPrivacyToUni();

                    // The teardown is posted to the UI thread because this callback's thread is
                    // not guaranteed. After it clears webView, a later sendOpenPrivacy builds a
                    // fresh overlay.
                    if (instance != null) {
                        instance.runOnUiThread(() -> {
                            if (webView != null) {
                                webView.destroy();
                                webView.setVisibility(View.GONE);
                                ViewGroup parent = (ViewGroup) webView.getParent();
                                if (parent != null) {
                                    parent.removeView(webView);
                                }
                                webView = null;
                            }
                        });
                    }
                }

                @Override
                public void openlink(int type) {
                }

                @Override
                public void openPrivacy(int type) {
                    //跳转隐私指令
                    if (instance == null) {
                        return;
                    }

                    // Opens the privacy page in SettingWebViewActivity without closing the
                    // overlay.
                    instance.runOnUiThread(() -> {
                        Intent privacyWeb = new Intent();
                        privacyWeb.setClass(instance, SettingWebViewActivity.class);
                        // Debug builds use the http test host; other builds use https.
                        String privacyUrl = LogUtil.DEBUG ? "http://test." : "https://";
                        privacyUrl += "app.example/app/privacy?category=";

                        // 类型为0时按1处理
                        int category = type == 0 ? 1 : type;

                        String url = privacyUrl + category + "&app=19" + "&device=1" + "&channel=" + Settings.BaiduMobAd_CHANNEL + "&version=" + BaseUtil.getAppVersionName(BaseApplication.getApplication()) + "&showFinish=1";
                        LogUtil.i("XBLSHIZI_SETTING", "开屏界面 -- 构建跳转链接 -- type:" + type + " url:" + url);
                        privacyWeb.putExtra("webUrl", url);
                        // Checks instance again, since the runnable runs later than the check
                        // above.
                        if (instance != null) {
                            instance.startActivity(privacyWeb);
                        }
                    });
                }

            });

            // Full-size layout added to the decor view, so the overlay covers the whole Unity
            // window.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ViewGroup rootView = (ViewGroup) instance.getWindow().getDecorView();
            if (rootView != null) {
                rootView.addView(webView, layoutParams);
            }
            webView.setVisibility(View.VISIBLE);
        });
    }

    // 通知unity用户已同意协议
    public static void sendAcceptPrivacyToUni() {
        LogUtil.i("projectshizi-bridge", "MyUnityPlayerActivity sendAcceptPrivacyToUni 发送 用户已经同意给uni--->");
        UnityPlayer.UnitySendMessage("Main Camera", "NativeSendMessage", "73");
    }

    // 打开设置页
    public static void sendOpenSetting() {
        LogUtil.i("XBLSHIZI_SETTING", "MyUnityPlayerActivity sendOpenSetting 收到打开设置页指令--->");
        Intent intent = new Intent(instance, SettingWebViewActivity.class);

        // Loads the bundled setting.html asset with the same app, device, channel and version
        // query values as the privacy URL.
        String url = "file:///android_asset/setting.html?app=19" + "&device=1" + "&channel=" + Settings.BaiduMobAd_CHANNEL + "&version=" + BaseUtil.getAppVersionName(BaseApplication.getApplication());
        intent.putExtra("webUrl", url);
        if (instance != null) {
            instance.startActivity(intent);
        }
    }

    /**
     * Opens the URL with the ParentShopNavigation.VERIFIED extra set to false.
     */
    public static void sendOpenWebView(String url) {
        sendOpenWebView(url, false);
    }

    /**
     * Same as sendOpenWebView, but with the VERIFIED extra set to true.
     */
    public static void sendOpenWebViewVerified(String url) {
        sendOpenWebView(url, true);
    }

    private static void sendOpenWebView(String url, boolean parentShopVerified) {
        Intent intent = new Intent(instance, SettingWebViewActivity.class);

        intent.putExtra("webUrl", url);
        intent.putExtra(ParentShopNavigation.VERIFIED, parentShopVerified);

        if (instance != null) {
            instance.startActivity(intent);
        }
    }

    /**
     * Closing this activity ends the whole process: the package's background processes and the
     * current pid are killed, then the VM exits, and any exception on the way is only printed.
     */
    @Override
    public void finish() {

        LogUtil.i("shizi-bridge", "MyUnityPlayerActivity finish--->killProcess!");
        super.finish();
        try {
            ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.killBackgroundProcesses("com.dorronex.xblliteracy");
            Process.killProcess(Process.myPid());
            System.exit(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The debug button goes straight onto the decor view with default layout and opens the
     * settings page when tapped.
     */
    private void addDebugSettingButton(Activity mainActivity) {
        if (!LogUtil.DEBUG)
            return;
        Button btn = new Button(mainActivity);
        btn.setText("打开设置页");
        btn.setOnClickListener(view -> sendOpenSetting());

        ViewGroup rootView = (ViewGroup) mainActivity.getWindow().getDecorView();
        rootView.addView(btn);
    }
}
