/*
 * Gets a promoted app onto the device. If the app is already installed, it offers to open it.
 * Otherwise it tries to open the app's detail page in a device or third-party market, and failing
 * that it either loads a page URL in a WebView or fetches the APK itself. Direct APK fetches go
 * through getRemoteFileinfo, which learns the size, reuses an already complete file, downloads at
 * once on Wi-Fi and asks through a dialog otherwise. queueApkLoad keeps a static queue whose head
 * is the only running download; each task removes itself when it closes and starts the next,
 * publishing percent progress through a shared static field. Each decision is reported to
 * StatService under "appinstallbypc", or "appinstallbyad" when isfromad is set.
 */
package com.dorronex.xblsdkapp.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用推广事件统计工具
 */
public class AppPopularizeUtil {


    /**
     * Entry of the download queue. Equality uses the URL only, so lookups built with a size of 0
     * (in openApkbrowser and closeInner) still find entries that were queued with their real size.
     */
    static class RemoteFile {
        public String remoteUrl;
        
        /**
         * Expected size in bytes. 0 means unknown, and the download then falls back to the
         * response Content-Length.
         */
        public int totalBytes;
        
        public RemoteFile(String url,int bytes) {
            remoteUrl = url;
            totalBytes = bytes;
        }
        
        @Override
        public boolean equals(Object o) {
            RemoteFile remoteFile = null;
            if (o instanceof RemoteFile) {
                remoteFile = (RemoteFile) o;
                if (remoteFile != null) {
                    // totalBytes takes no part in the comparison.
                    return remoteUrl.equals(remoteFile.remoteUrl);
                }
            }
            return false;
        }
    }


    /**
     * Percent of the running download, 0 to 99. It is written by the download thread, read through
     * getCurrentProgress, and set back to 0 whenever a task closes or fails.
     */
    private static int currentProgress =0;

    /**
     * Guards popDownloadDialog so that only one download prompt is shown at a time. Every button
     * of that dialog clears it.
     */
    public  static boolean dialogShowing = false;
    
    /**
     * Package names probed by judgeDownBymarket to pick a market app. PKG_XIAOTIANCAI and
     * PKG_EEBBK hold the same value.
     */
    public static final String PKG_XIAOTIANCAI = "com.eebbk.bbkmiddlemarket" ;
    public static final String PKG_YINGYONGBAO = "com.tencent.android.qqdownloader";
    public static final String PKG_QIHOO360 = "com.qihoo.secstore";
    public static final String PKG_BAIDU = "com.baidu.appsearch";
    public static final String PKG_WANDOUJIA = "com.wandoujia.phoenix2";
    public static final String PKG_DUSHULANG = "cn.dream.android.appstore";
    public static final String PKG_HUAWEI = "com.huawei.appmarket";
    public static final String PKG_EEBBK = "com.eebbk.bbkmiddlemarket";
    public static final String PKG_OPPO = "com.oppo.market";
    /**
     * Checked together with PKG_OPPO. Either one being installed enables that market branch.
     */
    public static final String PKG_OPPO_NEW = "com.heytap.market";
    public static final String PKG_VIVO = "com.bbk.appstore";
    public static final String PKG_XIAOMI = "com.xiaomi.market";
    public static final String PKG_MEIZU = "com.meizu.mstore";
    public static final String PKG_SAMSUNG = "com.sec.android.app.samsungapps";
    public static final String PKG_HONOR = "com.hihonor.appmarket";

    /**
     * Queue of pending downloads, created lazily by queueApkLoad. The head entry is the one
     * downloading. It is changed under the class lock in queueApkLoad, cleanDownList and
     * closeInner.
     */
    private static List<RemoteFile> downUrlList;



    public static int getCurrentProgress() {
        return currentProgress;
    }


    public static void resetCurrentProgress() {
        currentProgress = 0;
    }


    /**
     * Empties the queue but does not stop a running thread. After a failed download this means
     * closeInner finds nothing to remove, so no queued download is started.
     */
    public static synchronized void cleanDownList() {
        if(downUrlList!= null && downUrlList.size()>0){
            downUrlList.clear();
        }
    }


    /**
     * Asks before downloading on a non-Wi-Fi network. The prompt shows the file name, the save
     * path and the size text. Only the right button queues the download and, with needfinish,
     * closes the activity.
     */
    private static void popDownloadDialog(final Activity cxt,final String url,
                                          String filename,String sizeOfMB,
                                          final int totalBytes,
                                          final boolean isfromad,
                                          final boolean needfinish) {
        // A second request that arrives while a prompt is open is dropped, not queued.
        if(dialogShowing){
            return;
        }
        dialogShowing = true;
        DialogFactory.showDownloadfileDialog(cxt, new DialogAdapter() {

            @Override
            public void onCloseClick() {
                dialogShowing = false;
            }

            @Override
            public void onLeftClick() {
                dialogShowing =false;
            }

            @Override
            public void onRightClick() {
                dialogShowing = false;
                // The download is queued before the stat event and before the activity may finish,
                // so finishing cannot prevent the queueing.
                queueApkLoad(cxt, url, isfromad, totalBytes);
                String fromWhere = "appinstallbypc";
                if (isfromad) {
                    fromWhere = "appinstallbyad";
                }
                StatService.onEvent(cxt, fromWhere, "apk_local_download");
                if (needfinish) {
                    cxt.finish();
                }
            }

            @Override
            public void onDismissDialog() {
            }

        }
                .putParameter("closeEnabled", true)
                .putParameter("rightColor", Color.parseColor("#e33e0e"))
                .putParameter("leftCommand", "取消")
                .putParameter("rightCommand", "本地下载")
                .putParameter("isLandscape",PopularizeConst.isLandscapeScreen)
                .putParameter("prompt", "文件名:" + filename + "\n保存路径:内部存储/Downloads\n大小:"+sizeOfMB));
    }



    /**
     * If the fixed companion package is installed, offers to launch it. Otherwise a plain URL is
     * loaded into the WebView and an APK URL is sized and downloaded through the probing overload.
     * The stat event is sent on every path.
     */
    public static void openYdsbrowser(final Activity cxt,WebView webView,final String url) {
        if (BaseUtil.isAppInstalled(cxt, "com.dorronex.cloudtree")) {
            DialogFactory.showSimplePromptDialog(cxt, new DialogAdapter() {
                @Override
                public void onRightClick() {
                    BaseUtil.startAppWithPackageName(cxt, "com.dorronex.cloudtree");
                }
            }.putParameter("leftCommand", "取消")
                    .putParameter("rightCommand", "打开云朵树").putParameter("closeEnabled",
                    true).putParameter("prompt", "云朵树已安装,是否前往云朵树?"));
        } else {
            // Any URL that contains ".apk" anywhere, including in a query string, is treated as a
            // direct APK download.
            if (!url.contains(".apk")) {
                webView.loadUrl(url);
            } else {
                // Uses the network-probing overload with isfromad and needfinish both false.
                getRemoteFileinfo(cxt, url, ".apk", false, false);
            }
        }
        StatService.onEvent(cxt, "appinstallbypc", "xt_openbrowser");
    }

    /**
     * Variant used when the size is already known: it does no network work and runs entirely on
     * the UI thread. The steps are: reuse a complete local APK, otherwise download on Wi-Fi,
     * otherwise prompt.
     */
    public static void getRemoteFileinfo(final Activity cxt,final String fileloadUrl,final String format,final int fileSizeInbytes,final boolean isfromad,final boolean needfinish){
        cxt.runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      // filename, built with the requested format, only appears in
                                      // the dialog. apkName, always built with ".apk", names the
                                      // file on disk that downloads write to.
                                      String filename = BaseUtil.resolveRemoteFilename(fileloadUrl, format);
                                      float sizeOfMB = fileSizeInbytes/(1024*1024f);
                                      // Rounds to two decimals. For example, 5,347,737 bytes /
                                      // 1,048,576 = 5.09999…, ×100 rounds to 510, giving "5.1M".
                                      sizeOfMB = Math.round(sizeOfMB * 100) / 100f;
                                      String sizeOfMBstr = sizeOfMB+"M";
                                      String apkName = BaseUtil.resolveRemoteFilename(fileloadUrl, ".apk");
                                      boolean isDownLoaded = false;
                                      if (!TextUtils.isEmpty(apkName)) {
                                          File apkFile = new File(PopularizeConst.SD_DOWNLOAD_PATH +apkName);
                                          // A file counts as downloaded only when its length
                                          // equals the expected size exactly. A shorter or
                                          // different file leads to a fresh download.
                                          if (apkFile.exists() && fileSizeInbytes == apkFile.length()) {
                                              isDownLoaded = true;
                                          }
                                      }
                                      if (isDownLoaded) {
                                          BaseUtil.startAppInstall(cxt, PopularizeConst.SD_DOWNLOAD_PATH +apkName);
                                          String fromWhere = "appinstallbypc";
                                          if (isfromad) {
                                              fromWhere = "appinstallbyad";
                                          }
                                          StatService.onEvent(cxt, fromWhere, "apk_exist_install");
                                          if (needfinish) {
                                              cxt.finish();
                                          }
                                      } else {
                                          // On Wi-Fi the download starts without asking. Any other
                                          // network result goes to the confirmation dialog.
                                          if (CheckNet.checkNet(cxt) == CheckNet.NET_WIFI) {
                                              queueApkLoad(cxt, fileloadUrl, isfromad, fileSizeInbytes);

                                              String fromWhere = "appinstallbypc";
                                              if (isfromad) {
                                                  fromWhere = "appinstallbyad";
                                              }
                                              StatService.onEvent(cxt, fromWhere, "apk_wifi_download");
                                              if (needfinish) {
                                                  cxt.finish();
                                              }
                                          } else {
                                              // A destroyed activity cannot host the dialog, so
                                              // the request ends without a prompt.
                                              if (cxt.isDestroyed()) {
                                                  return;
                                              }
                                              popDownloadDialog(cxt,fileloadUrl,filename,sizeOfMBstr, fileSizeInbytes,isfromad,needfinish);
                                          }
                                      }
                                  }
                              });
    }

    /**
     * Variant used when the size is unknown. A background thread opens a GET connection only to
     * read Content-Length, then disconnects. The same decisions as the sized overload then run on
     * the UI thread with that size.
     */
    public static void getRemoteFileinfo(final Activity cxt,final String fileloadUrl,final String format,
                                         final boolean isfromad,final boolean needfinish){
        Thread asyncThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    URL url = new URL(fileloadUrl);
                    Log.i("Async", " doInBackground url========" + url);
                    HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                    urlConn.setAllowUserInteraction(true);

                    // Asks for an uncompressed body so that Content-Length matches the bytes later
                    // written to disk and compared with the local file length.
                    urlConn.setRequestProperty("Accept-Encoding", "identity");
                    urlConn.setRequestProperty("User-Agent", "\u00a0Mozilla/5.0\u00a0(Windows\u00a0NT\u00a06.1;\u00a0WOW64)\u00a0AppleWebKit/537.36\u00a0" +
                            "(KHTML,\u00a0like\u00a0Gecko)\u00a0Chrome/37.0.2062.120\u00a0Safari/537.36");
                    urlConn.setRequestMethod("GET");
                    urlConn.setDoInput(true);
                    // getContentLength reads the response headers, which sends the request. It is
                    // -1 when the server gives no length.
                    final int remotesize = urlConn.getContentLength();
                    urlConn.disconnect();
                    // Responses under 100000 bytes, including an unknown length of -1, end the
                    // call silently: no toast, no dialog and no stat event.
                    if(remotesize<100000){
                        return;
                    }
                    final String filename = BaseUtil.resolveRemoteFilename(fileloadUrl, format);
                    float sizeOfMB = remotesize/(1024*1024f);
                    sizeOfMB = Math.round(sizeOfMB * 100) / 100f;
                    final String sizeOfMBstr = sizeOfMB+"M";
                    cxt.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String apkName = BaseUtil.resolveRemoteFilename(fileloadUrl, ".apk");
                            boolean isDownLoaded = false;
                            if (!TextUtils.isEmpty(apkName)) {
                                File apkFile = new File(PopularizeConst.SD_DOWNLOAD_PATH +apkName);
                                if (apkFile.exists() && remotesize == apkFile.length()) {
                                    isDownLoaded = true;
                                }
                            }
                            if (isDownLoaded) {
                                BaseUtil.startAppInstall(cxt, PopularizeConst.SD_DOWNLOAD_PATH +apkName);
                                String fromWhere = "appinstallbypc";
                                if (isfromad) {
                                    fromWhere = "appinstallbyad";
                                }
                                StatService.onEvent(cxt, fromWhere, "apk_exist_install");
                                if (needfinish) {
                                    cxt.finish();
                                }
                            } else {
                                if (CheckNet.checkNet(cxt) == CheckNet.NET_WIFI) {
                                    queueApkLoad(cxt, fileloadUrl, isfromad, remotesize);
                                    String fromWhere = "appinstallbypc";
                                    if (isfromad) {
                                        fromWhere = "appinstallbyad";
                                    }
                                    StatService.onEvent(cxt, fromWhere, "apk_wifi_download");
                                    if (needfinish) {
                                        cxt.finish();
                                    }
                                } else {
                                    if (cxt.isDestroyed()) {
                                        return;
                                    }
                                    popDownloadDialog(cxt,fileloadUrl,filename,sizeOfMBstr, remotesize,isfromad,needfinish);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure here, such as a malformed URL or an I/O error, shows a failure
                    // toast on the UI thread. Nothing is queued.
                    cxt.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(cxt, "下载失败,请检查网络!", Toast.LENGTH_LONG).show();
                        }});
                }
            }
        });
        asyncThread.start();
    }

    /**
     * Tries to open packageName in one market app and returns whether the launch succeeded. Only
     * the first matching branch is tried, even if its launch fails. Device-specific markets come
     * first, then third-party markets in a fixed priority order. Nothing is tried when the
     * manufacturer string is empty.
     */
    private static boolean judgeDownBymarket(Activity cxt,String packageName,boolean isfromad){
        String marketValue = "";
        boolean openMarket = false;
        Log.i("projectmath-bridge","AppPopularizeUtil judgeDownBymarket--->packageName:"+packageName+",cxt.Name:"+(cxt!=null?cxt.getComponentName():"null"));
        if (!TextUtils.isEmpty(BaseUtil.getDeviceManufacturer())) {
            if (BaseUtil.isOppoDevice()
                    && (BaseUtil.isAppInstalled(cxt, PKG_OPPO) || BaseUtil.isAppInstalled(cxt, PKG_OPPO_NEW))) {
                marketValue = "oppo";
                // When both package names are installed, the one in PKG_OPPO wins.
                if (BaseUtil.isAppInstalled(cxt, PKG_OPPO)) {
                    openMarket = BaseUtil.launchAppDetail(cxt, packageName, PKG_OPPO);
                } else {
                    openMarket = BaseUtil.launchAppDetail(cxt, packageName, PKG_OPPO_NEW);
                }
            } else if (BaseUtil.isHuaweiDevice() && BaseUtil.isAppInstalled(cxt, PKG_HUAWEI)) {
                marketValue = "huawei";
                openMarket = BaseUtil.launchAppDetail(cxt, packageName, PKG_HUAWEI);
            } else if (BaseUtil.isHonorDevice() && BaseUtil.isAppInstalled(cxt, PKG_HONOR)) {
                marketValue = "honor";
                openMarket = BaseUtil.launchAppDetail(cxt, packageName, PKG_HONOR);
            } else if ("vivo".equalsIgnoreCase(BaseUtil.getDeviceManufacturer())
                    && BaseUtil.isAppInstalled(cxt, PKG_VIVO)) {
                marketValue = "vivo";
                openMarket = BaseUtil.launchAppDetail(cxt, packageName, PKG_VIVO);
            } else if (BaseUtil.isXiaomiDevice() && BaseUtil.isAppInstalled(cxt, PKG_XIAOMI)) {
                marketValue = "xiaomi";
                openMarket = BaseUtil.launchAppDetail(cxt, packageName, PKG_XIAOMI);
            } else if ("samsung".equalsIgnoreCase(BaseUtil.getDeviceManufacturer())
                    && BaseUtil.isAppInstalled(cxt, PKG_SAMSUNG)) {
                marketValue = "samsung";
                // This market goes through its own helper instead of launchAppDetail.
                openMarket = BaseUtil.goToSamsungappsMarket(cxt, packageName);
            } else if ("meizu".equalsIgnoreCase(BaseUtil.getDeviceManufacturer())
                    && BaseUtil.isAppInstalled(cxt, PKG_MEIZU)) {
                marketValue = "meizu";
                openMarket = BaseUtil.launchAppDetail(cxt, packageName, PKG_MEIZU);
            } else if ("eebbk".equalsIgnoreCase(BaseUtil.getDeviceManufacturer())
                    && BaseUtil.isAppInstalled(cxt, PKG_EEBBK)) {
                marketValue = "eebbk";
                openMarket = BaseUtil.launchAppDetail(cxt, packageName, PKG_EEBBK);
            } else if (BaseUtil.isAppInstalled(cxt, PKG_DUSHULANG)) {
                marketValue = "dushulang";
                openMarket = BaseUtil.launchDushulangAppDetail(cxt, packageName);
            } else if (BaseUtil.isAppInstalled(cxt, PKG_YINGYONGBAO)) {
                marketValue = "yingyongbao";
                openMarket = BaseUtil.launchAppDetail(cxt, packageName, PKG_YINGYONGBAO);
            } else if (BaseUtil.isAppInstalled(cxt, PKG_QIHOO360)) {
                marketValue = "360";
                openMarket = BaseUtil.launchAppDetail(cxt, packageName, PKG_QIHOO360);
            } else if (BaseUtil.isAppInstalled(cxt, PKG_WANDOUJIA)) {
                marketValue = "wandoujia";
                openMarket = BaseUtil.launchAppDetail(cxt, packageName, PKG_WANDOUJIA);
            } else if (BaseUtil.isAppInstalled(cxt, PKG_BAIDU)) {
                marketValue = "baidu";
                openMarket = BaseUtil.launchAppDetail(cxt, packageName, PKG_BAIDU);
            }
            // A stat event is sent only for a successful launch. It carries the chosen market
            // label as an attribute.
            if (openMarket) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("market", marketValue);
                String fromWhere = "appinstallbypc";
                if (isfromad) {
                    fromWhere = "appinstallbyad";
                }
                StatService.onEvent(cxt, fromWhere, "down_by_market", 1, map);
            }
        }
        return openMarket;
    }

    /**
     * Entry point for an app offer with a known APK size. Too-old systems get a notice. An
     * installed app gets an "open it" prompt. Otherwise a market is tried, then the WebView or a
     * direct download. The stat source follows isfromad throughout.
     */
    public static void openApkbrowser(final Activity cxt,WebView webView,final String packageName,String appName,int  min_sdk,
                                      final String url,final String hwurl,final int apkTotalBytes,final boolean isfromad,final boolean needfinish){
        // min_sdk is compared with the running API level. For example, min_sdk 24 on API 23 shows
        // the notice, sends "app_unsupport_run" and stops.
        if (Build.VERSION.SDK_INT < min_sdk) {
            DialogFactory.showSimplePromptDialog(cxt, new DialogAdapter()
                    .putParameter("closeEnabled", true)
                    .putParameter("hideOneButton", true)
                    .putParameter("leftCommand", "确定")
                    .putParameter("prompt", "当前手机系统版本太低，不支持下载安装" + appName));
            String fromWhere = "appinstallbypc";
            if (isfromad) {
                fromWhere = "appinstallbyad";
            }
            StatService.onEvent(cxt, fromWhere, "app_unsupport_run");
            return;
        }
        if (BaseUtil.isAppInstalled(cxt, packageName)) {
            // Cuts the name to 6 characters for the button and prompt text. The button text size
            // is then 38 for names longer than 4 characters and 46 otherwise.
            if (!TextUtils.isEmpty(appName) && appName.length() > 6) {
                appName = appName.substring(0, 6);
            }
            final String appNameTmp = appName;
            DialogFactory.showSimplePromptDialog(cxt, new DialogAdapter() {
                @Override
                public void onRightClick() {
                    BaseUtil.startAppWithPackageName(cxt, packageName);
                }

                @Override
                public void onDismissDialog() {
                }
            }.putParameter("leftCommand", "取消")
                    .putParameter("rightCommand", "打开" + appNameTmp)
                    .putParameter("isLandscape",PopularizeConst.isLandscapeScreen)
                    .putParameter("rightButtonSize", !TextUtils.isEmpty(appNameTmp) && appNameTmp.length() > 4 ? 38 : 46)
                    .putParameter("closeEnabled", true)
                    .putParameter("prompt", appNameTmp + "已安装,是否前往" + appNameTmp + "?"));
            String fromWhere = "appinstallbypc";
            if (isfromad) {
                fromWhere = "appinstallbyad";
            }
            StatService.onEvent(cxt, fromWhere, "app_already_install");
        } else {
            //前去应用市场下载
            boolean done = judgeDownBymarket(cxt,packageName,isfromad);
            // Falls through only when no market was opened and the URL is not already queued.
            // Equality ignores the size, so the apkTotalBytes in the probe does not matter.
            if(!done&&(downUrlList == null || downUrlList.size() == 0 || downUrlList.indexOf(new RemoteFile(url,apkTotalBytes)) == -1)){
                if (!url.contains(".apk")) {
                    webView.loadUrl(url);
                } else {
                    // Passes the caller's size, so no network probe happens. A size of 0 still
                    // downloads, because the download then uses Content-Length.
                    getRemoteFileinfo(cxt, url, ".apk", apkTotalBytes, isfromad, needfinish);
                }
            }
        }
    }

    /**
     * Variant without a size or an isfromad flag. Its stat events always use "appinstallbypc", and
     * APKs are sized by the network-probing overload. The button size threshold here is 5
     * characters, giving sizes 36 or 46.
     */
    public static void openApkbrowser(final Activity cxt,WebView webView,final String packageName,String appName,int  min_sdk,
                                      final String url,final String hwurl,final boolean needfinish){
        if (Build.VERSION.SDK_INT < min_sdk) {
            DialogFactory.showSimplePromptDialog(cxt, new DialogAdapter()
                    .putParameter("closeEnabled", true)
                    .putParameter("hideOneButton", true)
                    .putParameter("leftCommand", "确定")
                    .putParameter("prompt", "当前手机系统版本太低，不支持下载安装" + appName));
            StatService.onEvent(cxt, "appinstallbypc", "app_unsupport_run");
            return;
        }
        if (BaseUtil.isAppInstalled(cxt, packageName)) {
            if (!TextUtils.isEmpty(appName) && appName.length() > 6) {
                appName = appName.substring(0, 6);
            }
            final String appNameTmp = appName;
            DialogFactory.showSimplePromptDialog(cxt, new DialogAdapter() {
                @Override
                public void onRightClick() {
                    BaseUtil.startAppWithPackageName(cxt, packageName);
                }

                @Override
                public void onDismissDialog() {
                }
            }.putParameter("leftCommand", "取消")
                    .putParameter("rightCommand", "打开" + appNameTmp)
                    .putParameter("rightButtonSize", !TextUtils.isEmpty(appNameTmp) && appNameTmp.length() > 5 ? 36 : 46)
                    .putParameter("closeEnabled", true)
                    .putParameter("prompt", appNameTmp + "已安装,是否前往" + appNameTmp + "?"));
            StatService.onEvent(cxt, "appinstallbypc", "app_already_install");
        } else {
            //前去应用市场下载
            boolean done = judgeDownBymarket(cxt,packageName,false);
            // A size of 0 is enough for this lookup because RemoteFile equality compares URLs
            // only.
            if(!done&&(downUrlList == null || downUrlList.size() == 0 || downUrlList.indexOf(new RemoteFile(url,0)) == -1)){
                if (!url.contains(".apk")) {
                    webView.loadUrl(url);
                } else {
                    getRemoteFileinfo(cxt, url, ".apk", false, needfinish);
                }
            }
        }
    }


    /**
     * 把下载加入队列:队列里只有这一个时开始下载,其余等前一个下载完成
     */
    private static synchronized void queueApkLoad(Activity cxt, String fileloadUrl, boolean isfromad, int totalbytes) {
        if (downUrlList == null) {
            downUrlList = new ArrayList<>();
        }
        // No duplicate check is made here. openApkbrowser filters out URLs that are already queued
        // before calling.
        downUrlList.add(new RemoteFile(fileloadUrl, totalbytes));
        // A size of 1 means the queue was empty, so nothing is running and this entry starts now.
        // Any other entry waits until the running task's closeInner starts it.
        if (downUrlList.size() == 1) {
            startApkLoad(cxt, fileloadUrl, isfromad, totalbytes);
        }
    }

    /**
     * Starts one download on its own thread. It is called under the class lock from queueApkLoad
     * and closeInner, but the transfer itself runs outside that lock.
     */
    private static void startApkLoad(final Activity cxt,final String fileloadUrl,final boolean isfromad,final int totalbytes){
        // Local Runnable that captures the URL, isfromad and the expected size from the enclosing
        // call.
        class FileLoadAsync implements Runnable {



            private String mFilename;

            /**
             * Stops the read loop before the next chunk. It is set by close() and by closeInner.
             */
            private boolean finished = false;

            /**
             * While true, the read loop waits in 500 ms steps before reading the next chunk.
             */
            private boolean paused = false;

            /**
             * Milliseconds slept after each chunk, which throttles the transfer.
             */
            private static final int sleepTime = 2;

            private File outFile;

            private int curSize = 0;

            /**
             * Expected total bytes. Taken from totalbytes, or from Content-Length when that is 0.
             */
            private int length = 0;

            public boolean isPaused() {
                return paused;
            }

            public FileLoadAsync() {

            }

            /**
             * Stopping this way leaves a short .tmp file, which onPostExecute then neither renames
             * nor installs.
             */
            public void close() {
                finished = true;
            }

            @Override
            public void run() {

                doInBackground();

            }

            private void doInBackground() {

                HttpURLConnection urlConn = null;
                InputStream in = null;
                RandomAccessFile output = null;
                try {
                    URL url = new URL(fileloadUrl);
                    Log.i("Async", " doInBackground url========" + url);
                    urlConn = (HttpURLConnection) url.openConnection();
                    urlConn.setAllowUserInteraction(true);
                    // The "starting" toast is shown before the size check, so it also appears for
                    // downloads that end early.
                    cxt.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(cxt, "开始下载,请稍候...", Toast.LENGTH_LONG).show();
                        }});
                    length = totalbytes;
                    if(length == 0) {
                        length = urlConn.getContentLength();
                    }
                    // Bodies under 10000 bytes, including a Content-Length of -1, end without a
                    // message. The finally block still runs closeInner, so the queue moves on.
                    if (length < 10000) {
                        return;
                    }

                    in = urlConn.getInputStream();

                    // Default name used when no file name can be taken from the URL.
                    mFilename = "downfile";

                    String tmpfilename = BaseUtil.resolveRemoteFilename(fileloadUrl, ".apk");
                    mFilename = TextUtils.isEmpty(tmpfilename) ? mFilename : tmpfilename;

                    // Data goes to a ".tmp" name, so getRemoteFileinfo never sees a partial file
                    // under the final name.
                    outFile = new File(PopularizeConst.SD_DOWNLOAD_PATH +mFilename + ".tmp");

                    //处理上次可能保存不成功的文件
                    if (outFile.exists()) {
                        // A leftover .tmp from an earlier attempt is renamed and deleted so the
                        // download starts from a new file. If the rename fails, the old file is
                        // reopened in place and written from offset 0.
                        File tmpFile = new File(PopularizeConst.SD_DOWNLOAD_PATH +mFilename + ".laji");
                        if (outFile.renameTo(tmpFile)) {
                            if (tmpFile.exists()) {
                                tmpFile.delete();
                            }
                            outFile = new File(PopularizeConst.SD_DOWNLOAD_PATH +mFilename + ".tmp");
                        }
                    }
                    // "rw" creates the file if it is missing. seek(0) makes writing start at the
                    // beginning.
                    output = new RandomAccessFile(outFile, "rw");
                    output.seek(0);
                    byte[] buffer = new byte[10 * 1024];

                    int oneTimeReadLength = 0;
                    curSize = 0;
                    while (!finished) {
                        while (paused) {
                            Thread.sleep(500);
                        }
                        oneTimeReadLength = in.read(buffer);

                        if (oneTimeReadLength == -1)
                            break;
                        output.write(buffer, 0, oneTimeReadLength);
                        curSize += oneTimeReadLength;
                        // For example, 5,120,000 of 10,240,000 bytes gives 50. The cap at 99 means
                        // the loop never reports 100; completion shows up instead as the reset to
                        // 0 in closeInner.
                        int   progress=(int) (curSize * 100.0f / length);
                        if(progress>99){
                            progress = 99;
                        }
                        currentProgress = progress;

                        // Stops as soon as exactly length bytes have been read, without waiting
                        // for end of stream.
                        if (curSize == length) { // 收到一个完成
                            break;
                        }

                        Thread.sleep(sleepTime);
                    }

                    // Closing first releases the file handle before onPostExecute renames it. It
                    // also dequeues this entry and starts the next download before the install
                    // prompt.
                    closeInner(in, output, urlConn);
                    onPostExecute();

                } catch (Exception e) {
                    // On failure, the progress resets, the partial file is deleted, the queue is
                    // emptied and the user is told.
                    currentProgress = 0;
                    deleteDumpFile();
                    e.printStackTrace();
                    cxt.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(cxt, "下载失败,请检查网络!", Toast.LENGTH_LONG).show();
                        }});

                } finally {
                    // This runs on every path, including the early return for small bodies. When
                    // closeInner already ran, this second call finds its entry gone and starts
                    // nothing.
                    closeInner(in, output, urlConn);
                }
            }

            /**
             * Deletes the partial .tmp on a separate thread and empties the whole queue. Queued
             * downloads after a failure are therefore dropped, not started.
             */
            private void deleteDumpFile() {
                if (outFile != null && outFile.exists()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            BaseUtil.clear(outFile);
                        }
                    }).start();
                }
                cleanDownList();
            }

            /**
             * Completes a finished download: checks the size, moves .tmp to the final name, then
             * launches installation and reports it.
             */
            protected void onPostExecute() {
                try {



                    if(outFile == null){
                        return;
                    }

                    // A file shorter than the expected length is left as .tmp and not installed.
                    // For example, 10,000,000 written of 10,240,000 gives 240,000 > 0, so it
                    // returns.
                    if (length - (int) (outFile.length()) > 0) {
                        return;
                    }
                    if (outFile != null && outFile.exists()) {
                        File dfile = new File(PopularizeConst.SD_DOWNLOAD_PATH +mFilename);
                        // An existing file with the final name is removed first so that the rename
                        // can take its place.
                        if (dfile.exists()) {
                            BaseUtil.clear(dfile);
                        }
                        outFile.renameTo(new File(PopularizeConst.SD_DOWNLOAD_PATH +mFilename));
                    }

                    // Installation is launched from the final name, which is the same path
                    // getRemoteFileinfo later checks to reuse a complete file.
                    BaseUtil.startAppInstall(cxt, PopularizeConst.SD_DOWNLOAD_PATH +mFilename);

                    String fromWhere = "appinstallbypc";
                    if (isfromad) {
                        fromWhere = "appinstallbyad";
                    }

                    StatService.onEvent(cxt, fromWhere, "apk_start_install");


                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            /**
             * 关闭输入输出流,断开http连接
             *
             * @param in
             * @param output
             * @param urlConn
             */
            private void closeInner(InputStream in, RandomAccessFile output, HttpURLConnection urlConn) {
                // Marks the task finished so that the read loop cannot continue after its streams
                // are closed.
                finished = true;
                if (in != null) {
                    try {
                        // The output is opened only after the input stream, so a null input also
                        // means there is no output to close.
                        if (output != null) {
                            output.close();
                        }
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                if (urlConn != null) {
                    urlConn.disconnect();
                }
                // The progress goes back to 0 after both success and failure. Pollers see 0, not
                // 100, when a task ends.
                currentProgress = 0;
                // 只在第一次调用(本任务还在队列里)时移除它并启动队列中的下一个下载
                synchronized (AppPopularizeUtil.class) {
                    if(downUrlList != null) {
                        // The next entry is started with this task's isfromad value, while its URL
                        // and size come from the queue head.
                        if (downUrlList.remove(new RemoteFile(fileloadUrl, 0)) && downUrlList.size() > 0) {
                            startApkLoad(cxt, downUrlList.get(0).remoteUrl, isfromad,downUrlList.get(0).totalBytes);
                        }
                    }
                }
            }
        }
        // Each download gets a fresh thread. Only the queue logic keeps two downloads from running
        // together.
        FileLoadAsync fAsync = new FileLoadAsync();
        Thread asyncThread = new Thread(fAsync);
        asyncThread.start();
    }



    /**
     * Writes data to fileName inside path, creating the directory when needed. A separator is
     * added only when path lacks one, so "/a/b" and "/a/b/" both give "/a/b/x". Any exception is
     * caught and ignored, so a failed write gives no sign to the caller.
     */
    public static void saveFile(byte[] data, String path, String fileName) {
        try {
            File filedir = new File(path);
            if (!filedir.exists()) {
                filedir.mkdirs();
            }
            File file = new File(path + (path.endsWith(File.separator) ? "" : File.separator) + fileName);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(data);
            }
        } catch (Exception e) {
        }
    }

}
