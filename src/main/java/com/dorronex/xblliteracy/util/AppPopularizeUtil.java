/*
 * Decides how to get an app package onto the device and then runs the download itself. If the app
 * is already installed, a prompt offers to open it. If not, a vendor app market is tried first,
 * and only then a direct download. A direct download may need a size probe over HTTP, then a check
 * for an already-downloaded file, then either an immediate queued download on Wi-Fi or a
 * confirmation dialog. Downloads share one static queue guarded by the class lock: the head entry
 * is the one running, and each finished or failed task starts the next. Progress is published
 * through a static percentage.
 */
package com.dorronex.xblliteracy.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.dorronex.xblsdkapp.util.BaseUtil;
import com.dorronex.xblsdkapp.util.CheckNet;
import com.dorronex.xblsdkapp.util.DialogAdapter;
import com.dorronex.xblsdkapp.util.DialogFactory;
import com.dorronex.xblsdkapp.util.PopularizeConst;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppPopularizeUtil {

    /**
     * Written by the running download thread and read through getCurrentProgress; it holds 0 to 99
     * while bytes arrive and drops back to 0 when a task closes or fails, so 100 is never
     * reported.
     */
    private static int currentProgress;
    private static final String PKG_HUAWEI = "com.huawei.appmarket";
    private static final String PKG_XIAOMI = "com.xiaomi.market";
    private static final String PKG_OPPO = "com.oppo.market";
    private static final String PKG_VIVO = "com.bbk.appstore";
    private static final String PKG_SAMSUNG = "com.sec.android.app.samsungapps";
    private static final String PKG_MEIZU = "com.meizu.mstore";
    private static final String PKG_QIHOO360 = "com.qihoo.secstore";
    private static final String PKG_YINGYONGBAO = "com.tencent.android.qqdownloader";
    private static final String PKG_WANDOUJIA = "com.wandoujia.phoenix2";
    /**
     * Created lazily by queueApkLoad; entry 0 is the download currently running and later entries
     * wait their turn. All changes happen under the AppPopularizeUtil class lock.
     */
    private static List<RemoteFile> downUrlList;
    /**
     * Queue entry pairing a URL with the expected byte count; totalBytes is passed to the next
     * task when this entry reaches the head.
     */
    static class RemoteFile{
        public String remoteUrl;
        public int totalBytes;
        public RemoteFile(String remoteUrl,int totalBytes){
            this.remoteUrl = remoteUrl;
            this.totalBytes = totalBytes;
        }
        /**
         * Equality compares only remoteUrl, so a lookup or remove with totalBytes 0 still matches
         * an entry queued with its real size.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof RemoteFile){
                RemoteFile item = (RemoteFile)obj;
                if (item != null) {
                    return remoteUrl.equals(item.remoteUrl);
                }
            }
            return false;
        }
    }
    /**
     * Polled from outside the download thread to show progress; for example 1,000,000 of 2,000,000
     * bytes read yields 50.
     */
    public static int getCurrentProgress(){
        return currentProgress;
    }
    public static void resetCurrentProgress(){
        currentProgress = 0;
    }
    /**
     * Synchronized on the class, the same lock queueApkLoad and closeInner use, so clearing cannot
     * interleave with a head removal or an enqueue.
     */
    public static synchronized void cleanDownList(){
        if (downUrlList != null && downUrlList.size() > 0){
            downUrlList.clear();
        }
    }
    /**
     * Shows the confirmation used off Wi-Fi; choosing the right button queues the download and,
     * when needfinish is set, finishes the activity. The dialogShowing guard drops a second call
     * while one dialog is open.
     */
    private static void popDownloadDialog(final Activity cxt,final String url,String filename,String filesizeMb,final int totalBytes, final boolean isfromad,final boolean needfinish) {
        if (dialogShowing){
            return;
        }
        dialogShowing = true;
        DialogFactory.showDownloadfileDialog(cxt, new DialogAdapter() {
            @Override
            public void onCloseClick() {
                // The close, left and right clicks each reset the guard; onDismissDialog leaves it
                // unchanged.
                dialogShowing = false;
            }

            @Override
            public void onDismissDialog() {
            }

            @Override
            public void onLeftClick() {
                dialogShowing = false;
            }

            @Override
            public void onRightClick() {
                dialogShowing = false;
                queueApkLoad(cxt, url, isfromad, totalBytes);
                if (needfinish){
                    cxt.finish();
                }
            }

        }
                .putParameter("closeEnabled", true)
                .putParameter("rightColor", Color.parseColor("#e33e0e"))
                .putParameter("leftCommand", "取消")
                .putParameter("rightCommand", "本地下载")
                .putParameter("prompt",
                        "文件名:" + filename +
                                "\n保存路径:内部存储/Downloads\n大小:" +
                                filesizeMb));
    }

    /**
     * Guard shared by every call to popDownloadDialog across activities, since it is static.
     */
    public static boolean dialogShowing;
    /**
     *
     * 如果没有安装云朵树浏览器 ,则根据url跳转对应下载安装
     */
    public static void openYdsbrowser(final Activity cxt,WebView webView,final String url) {

        // When the package named here is installed, the user is only offered to open it, and
        // nothing is downloaded.
        if (BaseUtil.isAppInstalled(cxt,"com.dorronex.cloudtree")){
            /**
             * 弹出面板,提示是否打开云朵树
             */

            DialogFactory.showSimplePromptDialog(cxt, new DialogAdapter() {
                @Override
                public void onRightClick() {
                    BaseUtil.startAppWithPackageName(cxt,"com.dorronex.cloudtree");
                }

            }
                    .putParameter("leftCommand", "取消")
                    .putParameter("rightCommand", "打开云朵树")
                    .putParameter("closeEnabled", true)
                    .putParameter("prompt",
                            "云朵树已安装,是否前往云朵树?"));

        }else{
            // A URL without ".apk" is treated as a page and shown in the WebView. Otherwise the
            // size is probed asynchronously, with isfromad and needfinish both false.
            if (!url.contains(".apk")) {
                webView.loadUrl(url);
            }else{
                getRemoteFileinfo(cxt,url,".apk", false,false);
            }
        }
    }

    /**
     * 按已知的文件大小处理远程文件:已下载则安装,否则下载或弹出下载确认框
     */
    public static void getRemoteFileinfo(final Activity cxt, final String fileloadUrl, final String format,
                                         final int fileSizeInbytes, final boolean isfromad,final boolean needfinish) {
        // Used when the caller already knows the size, so no network probe is made and all the
        // work runs directly on the UI thread. The same decision sequence as the probing overload
        // follows: install an existing complete file, otherwise queue on Wi-Fi, otherwise ask.
        cxt.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                /**
                 * 取到文件大小后,再去取文件名
                 */
                String filename = BaseUtil.resolveRemoteFilename(fileloadUrl, format);
                // Rounds to two decimals in mebibytes: 1,500,000 bytes is 1.4305, times 100 rounds
                // to 143, so the text is "1.43M".
                String filesizeMb = (Math.round(fileSizeInbytes / 1024f / 1024f * 100) / 100f) + "M";

                /////判断是否刚装上的新安装文件被下载后未提示安装或者出错.如是,则提示安装
                boolean isAlreadyDown = false;
                boolean needInstall = false;
                // A file counts as already downloaded only if it sits at the final (non-.tmp) name
                // and its length equals the expected size exactly. A partial or stale file falls
                // through to a fresh download.
                if (!TextUtils.isEmpty(BaseUtil.resolveRemoteFilename(fileloadUrl, ".apk"))){
                    File dfile = new File(PopularizeConst.SD_DOWNLOAD_PATH + BaseUtil.resolveRemoteFilename(fileloadUrl, ".apk"));
                    isAlreadyDown = dfile.exists();
                    if (isAlreadyDown){
                       if (fileSizeInbytes == dfile.length()){
                           needInstall = true;
                       }
                    }
                }

                if (needInstall){
                    BaseUtil.startAppInstall(cxt,PopularizeConst.SD_DOWNLOAD_PATH + BaseUtil.resolveRemoteFilename(fileloadUrl, ".apk"));
                    if (needfinish) {
                        cxt.finish();
                    }
                }else {
                    // On Wi-Fi the download is queued with no prompt. On any other network type
                    // the user must confirm, and the dialog is skipped if the activity is already
                    // destroyed.
                    if (CheckNet.checkNet(cxt) == CheckNet.NET_WIFI) {
                        queueApkLoad(cxt, fileloadUrl, isfromad, fileSizeInbytes);
                        if (needfinish) {
                            cxt.finish();
                        }
                    } else {
                        if (!cxt.isDestroyed()) {
                            popDownloadDialog(cxt,fileloadUrl, filename, filesizeMb, fileSizeInbytes,isfromad,needfinish);
                        }
                    }
                }

            }});
    }
    /**
     * 异步取远程文件信息
     */
    public static void getRemoteFileinfo(final Activity cxt, final String fileloadUrl, final String format,final boolean isfromad,final boolean needfinish) {
        /**
         * 取得网络文件大小
         */
        new Thread(new Runnable() {

            public void run() {
                int remotesize;
                try {
                    // Runs on a new thread because it performs network I/O; every UI step is
                    // posted back with runOnUiThread.
                    URL url = new URL(fileloadUrl);
                    Log.i("Async", " doInBackground url========" + url);

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setAllowUserInteraction(true);
                    // Asking for the identity encoding keeps the reported length equal to the
                    // bytes that will be written to disk, so it can be compared with a local file
                    // length later.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.setRequestProperty("User-Agent","\u00A0Mozilla/5.0\u00A0(Windows\u00A0NT\u00A06.1;\u00A0WOW64)\u00A0AppleWebKit/537.36\u00A0(KHTML,\u00A0like\u00A0Gecko)\u00A0Chrome/37.0.2062.120\u00A0Safari/537.36");
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                    // getContentLength issues the request implicitly. Only the header is used, and
                    // the connection is dropped right after without reading the body.
                    remotesize = connection.getContentLength();
                    connection.disconnect();

                    // Anything under 100,000 bytes is abandoned silently, with no toast; this
                    // includes the -1 returned when the server sends no length.
                    if (remotesize < 100 * 1000) {
                        return;
                    }
                    /**
                     * 取到文件大小后,再去取文件名
                     */
                    final String filename = BaseUtil.resolveRemoteFilename(fileloadUrl, format);
                    // Computed on the background thread so the UI runnable only has to compare and
                    // decide; it becomes the dialog's size text.
                    final String filesizeMb = (Math.round(remotesize / 1024f / 1024f * 100) / 100f) + "M";
                        cxt.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                /////判断是否刚装上的新安装文件被下载后未提示安装或者出错.如是,则提示安装
                                boolean isAlreadyDown = false;
                                boolean needInstall = false;
                                if (!TextUtils.isEmpty(BaseUtil.resolveRemoteFilename(fileloadUrl, ".apk"))){
                                    File dfile = new File(PopularizeConst.SD_DOWNLOAD_PATH + BaseUtil.resolveRemoteFilename(fileloadUrl, ".apk"));
                                    isAlreadyDown = dfile.exists();
                                    if (isAlreadyDown){
                                        // Compares against the probed remote size, so a
                                        // server-side change in file size forces a new download
                                        // even if an older file with the same name exists.
                                        if (remotesize == dfile.length()){
                                            needInstall = true;
                                        }
                                    }
                                }

                                if (needInstall){
                                    BaseUtil.startAppInstall(cxt,PopularizeConst.SD_DOWNLOAD_PATH + BaseUtil.resolveRemoteFilename(fileloadUrl, ".apk"));
                                    if (needfinish) {
                                        cxt.finish();
                                    }
                                }else {
                                    if (CheckNet.checkNet(cxt) == CheckNet.NET_WIFI) {
                                        queueApkLoad(cxt, fileloadUrl, isfromad, remotesize);
                                        if (needfinish) {
                                            cxt.finish();
                                        }
                                    } else {
                                        if (!cxt.isDestroyed()) {
                                            popDownloadDialog(cxt, fileloadUrl, filename, filesizeMb, remotesize, isfromad, needfinish);
                                        }
                                    }
                                }
                            }
                        });

                } catch (Exception e) {
                    // Any failure while building the URL or probing, including a malformed URL,
                    // ends in this toast; nothing is queued.
                    cxt.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(cxt,"下载失败,请检查网络!",Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

        }).start();
    }

    /**
     * 应用市场优先
     */
    public static boolean judgeDownBymarket(Activity cxt,String packageName,boolean isfromad) {
        // Tries app markets before any direct download. The first branch whose manufacturer
        // matches and whose market package is installed is taken. If the manufacturer matches but
        // that market is missing, the chain falls through to the later branches, ending with the
        // generic stores tried in order.
        boolean openMarket = false;
        String market = "";
        //oppo
        if (!TextUtils.isEmpty(BaseUtil.getDeviceManufacturer()) && "oppo".equalsIgnoreCase(BaseUtil.getDeviceManufacturer()) &&
                BaseUtil.isAppInstalled(cxt, PKG_OPPO)) {
            // launchAppDetail's result decides the outcome. A matched market that fails to open
            // returns false here without trying the generic stores.
            openMarket = BaseUtil.launchAppDetail(cxt,packageName,PKG_OPPO);
           if (openMarket){
               market = "oppo";
           }
        } else if (!TextUtils.isEmpty(BaseUtil.getDeviceManufacturer()) && "huawei".equalsIgnoreCase(BaseUtil.getDeviceManufacturer()) &&
                BaseUtil.isAppInstalled(cxt, PKG_HUAWEI)) {
            openMarket = BaseUtil.launchAppDetail(cxt,packageName,PKG_HUAWEI);
            if (openMarket){
                market = "huawei";
            }
        } else if (!TextUtils.isEmpty(BaseUtil.getDeviceManufacturer()) && "vivo".equalsIgnoreCase(BaseUtil.getDeviceManufacturer()) &&
                BaseUtil.isAppInstalled(cxt, PKG_VIVO)) {
            openMarket = BaseUtil.launchAppDetail(cxt,packageName,PKG_VIVO);
            if (openMarket){
                market = "vivo";
            }
        } else if (!TextUtils.isEmpty(BaseUtil.getDeviceManufacturer()) && "xiaomi".equalsIgnoreCase(BaseUtil.getDeviceManufacturer()) &&
                BaseUtil.isAppInstalled(cxt, PKG_XIAOMI)) {
            openMarket = BaseUtil.launchAppDetail(cxt,packageName,PKG_XIAOMI);
            if (openMarket){
                market = "xiaomi";
            }
        } else if (!TextUtils.isEmpty(BaseUtil.getDeviceManufacturer()) && "samsung".equalsIgnoreCase(BaseUtil.getDeviceManufacturer()) &&
                BaseUtil.isAppInstalled(cxt, PKG_SAMSUNG)) {
            // This manufacturer uses a dedicated helper instead of launchAppDetail.
            openMarket = BaseUtil.goToSamsungappsMarket(cxt,packageName);
            if (openMarket){
                market = "samsung";
            }
        } else if (!TextUtils.isEmpty(BaseUtil.getDeviceManufacturer()) && "meizu".equalsIgnoreCase(BaseUtil.getDeviceManufacturer()) &&
                BaseUtil.isAppInstalled(cxt, PKG_MEIZU)) {
            openMarket = BaseUtil.launchAppDetail(cxt,packageName,PKG_MEIZU);
            if (openMarket){
                market = "meizu";
            }
        } else if (!TextUtils.isEmpty(BaseUtil.getDeviceManufacturer())) {
            if (BaseUtil.isAppInstalled(cxt, PKG_YINGYONGBAO)){
                openMarket =  BaseUtil.launchAppDetail(cxt,packageName,PKG_YINGYONGBAO);
                if (openMarket){
                    market = "yingyongbao";
                }
            }else if(BaseUtil.isAppInstalled(cxt, PKG_QIHOO360)) {
                openMarket = BaseUtil.launchAppDetail(cxt, packageName, PKG_QIHOO360);
                if (openMarket){
                    market = "360";
                }
            }else if(BaseUtil.isAppInstalled(cxt, PKG_WANDOUJIA)){
                openMarket =  BaseUtil.launchAppDetail(cxt,packageName,PKG_WANDOUJIA);
                if (openMarket){
                    market = "wandoujia";
                }
            }
        }
        // The map is built only on success and is not returned; the caller sees just the boolean.
        if (openMarket){
            Map<String,Object> paramMap = new HashMap<>();
            paramMap.put("market",market);
        }
        return openMarket;
    }

    /**
     *  打开apk安装包地址
     */
    public static void openApkbrowser(final Activity cxt, WebView webView,final String packageName, String appname, int min_sdk,final String url, final String hwurl,int apkTotalBytes,boolean isfromad,boolean needfinish) {

        /**
         * 如果sdk版本未满足最低版本,则拒绝安装
         */
        if (Build.VERSION.SDK_INT < min_sdk) {
            // Refuses below the required API level with a one-button dialog; nothing else runs,
            // not even the installed-app check.
            DialogFactory.showSimplePromptDialog(cxt, new DialogAdapter()
                    .putParameter("closeEnabled", true)
                    .putParameter("hideOneButton",true)
                    .putParameter("leftCommand", "确定")
                    .putParameter("prompt",
                            "当前手机系统版本太低，不支持下载安装" + appname));
            return;
        }

        /**
         * 如果未安装
         */
        if (!BaseUtil.isAppInstalled(cxt, packageName)) {
            /**
             * 取设备平台
             * 判断是否含有应用市场
             */
            boolean marketIn = judgeDownBymarket(cxt,packageName,isfromad);

            /**
             * 如果有应用市场,则实现跳转
             */
            if (marketIn) {
                return;
            }
            // Skips a URL already waiting or downloading in the queue. Because equality uses the
            // URL only, the size passed here does not affect the match.
            if (downUrlList != null && downUrlList.size() >0 && downUrlList.indexOf(new RemoteFile(url,apkTotalBytes)) != -1) {
                return;
            }

            /**
             * 没有应用市场,却有url
             */
            if (!url.contains(".apk")) {
                // Non-apk links open in the WebView. Apk links go to the overload that trusts
                // apkTotalBytes, so no size request is made.
                webView.loadUrl(url);
            } else {
                getRemoteFileinfo(cxt,url,".apk",apkTotalBytes,isfromad,needfinish);
            }
        } else {
            // The app name is cut to 6 characters before it appears in the button and prompt. A
            // name longer than 4 characters then gets button size 38 instead of 46.
            if (!TextUtils.isEmpty(appname) && appname.length() > 6){
            appname = appname.substring(0,6);
            }
            DialogFactory.showSimplePromptDialog(cxt, new DialogAdapter() {
                @Override
                public void onRightClick() {
                    BaseUtil.startAppWithPackageName(cxt, packageName);
                }

                @Override
                public void onDismissDialog() {
                }

            }
                    .putParameter("leftCommand", "取消")
                    .putParameter("rightCommand", "打开"+appname)
                    .putParameter("isLandscape",PopularizeConst.isLandscapeScreen)
                    .putParameter("rightButtonSize", !TextUtils.isEmpty(appname) && appname.length() > 4 ?38:46)
                    .putParameter("closeEnabled", true)
                    .putParameter("prompt",
                            appname+"已安装,是否前往"+appname+"?"));
        }
    }

    /**
     *  打开apk安装包地址
     */
    public static void openApkbrowser(final Activity cxt, WebView webView,final String packageName, String appname, int min_sdk,final String url, final String hwurl,boolean needfinish) {

        /**
         * 如果sdk版本未满足最低版本,则拒绝安装
         */
        if (Build.VERSION.SDK_INT < min_sdk) {
            // Same refusal as the other overload when the API level is too low.
            DialogFactory.showSimplePromptDialog(cxt, new DialogAdapter()
                    .putParameter("closeEnabled", true)
                    .putParameter("hideOneButton",true)
                    .putParameter("leftCommand", "确定")
                    .putParameter("prompt",
                            "当前手机系统版本太低，不支持下载安装" + appname));
            return;
        }

        /**
         * 如果未安装
         */
        if (!BaseUtil.isAppInstalled(cxt, packageName)) {
            /**
             * 取设备平台
             * 判断是否含有应用市场
             */
            boolean marketIn = judgeDownBymarket(cxt,packageName,false);

            /**
             * 如果有应用市场,则实现跳转
             */
            if (marketIn) {
                return;
            }
            // Probe with size 0 works because RemoteFile equality ignores totalBytes.
            if (downUrlList != null && downUrlList.size() >0 && downUrlList.indexOf(new RemoteFile(url,0)) != -1) {
                return;
            }

            /**
             * 没有应用市场,却有url
             */
            if (!url.contains(".apk")) {
                webView.loadUrl(url);
            } else {
                // No size is known here, so the asynchronous probe runs first. Files under 100,000
                // bytes or of unknown length are then dropped without notice.
                getRemoteFileinfo(cxt,url,".apk",false,needfinish);
            }
        } else {
            // Same 6-character truncation, but here a name over 5 characters gets button size 36.
            if (!TextUtils.isEmpty(appname) && appname.length() > 6){
                appname = appname.substring(0,6);
            }

                DialogFactory.showSimplePromptDialog(cxt, new DialogAdapter() {
                    @Override
                    public void onRightClick() {
                        BaseUtil.startAppWithPackageName(cxt, packageName);
                    }

                    @Override
                    public void onDismissDialog() {
                    }

                }
                        .putParameter("leftCommand", "取消")
                        .putParameter("rightCommand", "打开"+appname)
                        .putParameter("rightButtonSize", !TextUtils.isEmpty(appname) && appname.length() >5 ?36:46)
                        .putParameter("closeEnabled", true)
                        .putParameter("prompt",
                                appname+"已安装,是否前往"+appname+"?"));
        }
    }

    /**
     * 把下载加入队列:队列里只有这一个时开始下载,其余等前一个下载完成
     */
    private static synchronized void queueApkLoad(Activity cxt, String fileloadUrl, boolean isfromad, int totalbytes) {
        // Runs under the class lock. A download starts only when the list grows from empty to one
        // entry. For example, queuing A then B starts A; B waits until A's closeInner removes A
        // and starts the new head.
        if (downUrlList == null) {
            downUrlList = new ArrayList<>();
        }
        downUrlList.add(new RemoteFile(fileloadUrl, totalbytes));
        if (downUrlList.size() == 1) {
            startApkLoad(cxt, fileloadUrl, isfromad, totalbytes);
        }
    }

    /**
     * Each download gets its own thread; it is not joined or tracked, and the queue only knows
     * about it through its URL.
     */
    private static void startApkLoad(final Activity cxt, String fileloadUrl, boolean isfromad, int totalbytes) {
        FileLoadAsync downloadTask = new FileLoadAsync(cxt, fileloadUrl, isfromad,totalbytes);
        Thread th = new Thread(downloadTask);
        th.start();
    }

    /**
     * One download job. It reads the response into a .tmp file, tracks progress, and on success
     * renames the file and launches the installer. closeInner hands the queue on to the next
     * entry.
     */
    static class FileLoadAsync implements Runnable{

        private Activity cxt;
        private String mFilename;
        private int length;
        private static final int sleepTime = 2;
        private boolean finished = false;
        private boolean paused = false;
        private String fileloadUrl;
        private boolean isfromad;
        private int totalbytes;
        private File outFile;
        private int curSize;
        public boolean isPaused() {
            return paused;
        }

        /**
         * totalbytes of 0 means the length is taken from the response header in doInBackground.
         */
        FileLoadAsync(Activity cxt, String fileloadUrl, boolean isfromad, int totalbytes){
            this.cxt = cxt;
            this.fileloadUrl = fileloadUrl;
            this.isfromad = isfromad;
            this.totalbytes = totalbytes;
        }
        @Override
        public void run() {
            doInBackground();
        }

        HttpURLConnection httpURLConnection=null;
        InputStream inputStream=null;
        RandomAccessFile outputStream=null;
        int contentLength =0;

        /**
         * Drives the whole download: connect, pick a length, prepare the temp file, copy in 10 KB
         * chunks, then close and install. Failures clean up and toast, and the finally block
         * guarantees closeInner runs even if the copy throws.
         */
        protected void doInBackground() {
            try {
                int length = 0;
                URL url = new URL(fileloadUrl);
                Log.i("Async", " doInBackground url========" + url);

                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setAllowUserInteraction(true);
                cxt.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(cxt,"开始下载,请稍候...",Toast.LENGTH_LONG).show();
                    }
                });

                // 获得文件长度
                if (totalbytes == 0){
                    // A caller-supplied size wins over the header. This length is both the
                    // progress denominator and the completeness check in onPostExecute.
                    length = httpURLConnection.getContentLength();
                }else{
                    length = totalbytes;
                }
                contentLength = length;
                // Lengths below 10,000 bytes, including -1 for an unknown header, end the task at
                // once. closeInner still advances the queue.
                if (length < 10 * 1000) {
                    closeInner();
                    return;
                }

                inputStream = httpURLConnection.getInputStream();

                /**
                 * 生成本地文件
                 */
                mFilename = "downfile";
                if (!TextUtils.isEmpty(BaseUtil.resolveRemoteFilename(fileloadUrl, ".apk"))) {
                    mFilename = BaseUtil.resolveRemoteFilename(fileloadUrl, ".apk");
                }

                // Bytes go to a .tmp name first, so the final name only ever holds a file that
                // passed the length check in onPostExecute.
                outFile = new File(PopularizeConst.SD_DOWNLOAD_PATH + mFilename + ".tmp");

                // A leftover .tmp is renamed to a side name and then deleted. If the rename fails,
                // the old file is reused in place.
                if (outFile.exists()) {
                    /**
                     * 如果已存在,则改名为其他文件后删除
                     */
                    boolean clearReady = outFile.renameTo(new File(PopularizeConst.SD_DOWNLOAD_PATH + mFilename + ".laji"));
                    if (clearReady && new File(PopularizeConst.SD_DOWNLOAD_PATH + mFilename + ".laji").exists()) {
                        File laji = new File(PopularizeConst.SD_DOWNLOAD_PATH + mFilename + ".laji");
                        laji.delete();
                        outFile = new File(PopularizeConst.SD_DOWNLOAD_PATH + mFilename + ".tmp");
                    }
                }

                // The file is opened read-write and writing starts at offset 0, so new bytes
                // overwrite any existing content from the beginning.
                outputStream = new RandomAccessFile(outFile, "rw");
                outputStream.seek(0);

                //设置读入的缓冲的大小,这里是1024 * 10字节
                byte[] buffer = new byte[1024 * 10];
                int oneTimeReadLength = 0;
                curSize = 0;
                //循环取数据
                while (!this.finished) {
                    // A paused task sleeps in 500 ms steps without reading; nothing in this class
                    // sets paused.
                    while (paused) {
                        Thread.sleep(500);
                    }
                    // 读入到缓冲区
                    oneTimeReadLength = inputStream.read(buffer);
                    // End of stream ends the copy even when fewer bytes than the length arrived;
                    // onPostExecute then refuses to install.
                    if (oneTimeReadLength == -1) {
                        break;
                    }

                    // 写buffer中的数据到本地
                    outputStream.write(buffer, 0, oneTimeReadLength);

                    curSize += oneTimeReadLength;
                    // Percentage of the chosen length, capped at 99. For example, 2,048,000 of
                    // 2,048,000 bytes gives 100, stored as 99; the reset to 0 in closeInner
                    // follows.
                    int progress = (int)(curSize * 100.0f / length);
                    if (progress > 99){
                        progress = 99;
                    }
                    currentProgress = progress;
                    // Stops as soon as the expected count is reached exactly, without waiting for
                    // the stream to end.
                    if (curSize == length) {
                        break;
                    }
                    // A 2 ms pause between chunks throttles the copy loop.
                    Thread.sleep(sleepTime);
                }
                /**
                 * 下载完成
                 */
                closeInner();
                // closeInner has already removed this entry and may have started the next download
                // before the install step runs.
                onPostExecute();
            } catch (Exception e) {
                // On failure the partial file is deleted and the whole queue is cleared, so
                // downloads waiting behind this one are dropped. The later closeInner then finds
                // nothing to remove and starts nothing.
                currentProgress = 0;
                deleteDumpFile();
                e.printStackTrace();
                cxt.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(cxt,"下载失败,请检查网络!",Toast.LENGTH_LONG).show();
                    }
                });
            }finally {
                closeInner();
            }
        }

        /**
         * The file is deleted on a separate thread. cleanDownList runs immediately, even if there
         * was no file.
         */
        private void deleteDumpFile() {
            if (outFile != null){
                if (outFile.exists()){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            BaseUtil.clear(outFile);
                        }
                    }).start();
                }
            }
            cleanDownList();
        }

        /**
         * Installs only if the temp file holds at least contentLength bytes. For example,
         * 1,990,000 bytes against an expected 2,000,000 leaves 10,000 outstanding and returns
         * without installing.
         */
        protected void onPostExecute() {
            try {
                if (outFile == null) {
                    return;
                }
                // The cast and subtraction use int, matching the int length fields used
                // throughout.
                int lastSize = contentLength - (int) (outFile.length());
                if (lastSize > 0) {
                    return;
                }
                if (outFile != null && outFile.exists()) {
                    File dfile = new File(PopularizeConst.SD_DOWNLOAD_PATH + mFilename);
                    if (dfile.exists()) {
                        BaseUtil.clear(dfile);
                    }
                    // Any earlier file at the final name is cleared first so the rename can take
                    // its place. The installer is then pointed at that final path.
                    outFile.renameTo(new File(PopularizeConst.SD_DOWNLOAD_PATH + mFilename));
                }
                BaseUtil.startAppInstall(cxt, PopularizeConst.SD_DOWNLOAD_PATH + mFilename);

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

        }

        /**
         * Can run twice per task, once after the copy and again in finally. Setting finished first
         * also stops the copy loop if it is still running.
         */
        private void closeInner(){
            finished = true;
            if (inputStream != null) {
                try {
                    inputStream.close();
                    if (outputStream != null) {outputStream.close();}
                    inputStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (httpURLConnection != null) {httpURLConnection.disconnect();}
            currentProgress = 0;

            // 只在第一次调用(本任务还在队列里)时移除当前任务,并启动队列中的下一个下载
            synchronized (AppPopularizeUtil.class) {
                if (downUrlList != null){
                    // The first call removes this URL and, if entries remain, starts the new head.
                    // A repeat call finds the URL gone, so remove returns false and no extra
                    // download starts.
                    if (downUrlList.remove(new RemoteFile(fileloadUrl,0)) && downUrlList.size() > 0) {
                        startApkLoad(cxt,downUrlList.get(0).remoteUrl,isfromad ,downUrlList.get(0).totalBytes);
                    }
                }
            }
        }
        /**
         * 关闭线程
         */
        public void close() {
            // Only raises the finished flag. The loop exits at its next check, and doInBackground
            // still closes the streams and runs onPostExecute, which installs only if the file is
            // complete.
            finished = true;
        }
    }
}
