/*
 * Hosts a full-screen WebView that posts user and device fields to a start page, shows a progress
 * bar that is faked first and then driven by real progress, and lets the page control the title
 * bar and app actions through a JavaScript bridge named XBL. onCreate reads shared PopularizeConst
 * settings, which the nested Builder fills in, configures the WebView and then calls
 * initXuetangLogin. That same post path also serves refresh, in-site jumps and back navigation.
 * Links to other hosts or unknown schemes are handed to the system instead of being loaded here.
 * Load state lives in fields shared by the chrome client, the view client and mHandler. A
 * 15-second timeout check swaps in a bundled offline page, and finished URLs feed the back button.
 */
package com.dorronex.xblsdkapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.dorronex.xblsdkapp.util.AppPopularizeUtil;
import com.dorronex.xblsdkapp.util.BaseUtil;
import com.dorronex.xblsdkapp.util.CheckNet;
import com.dorronex.xblsdkapp.util.FileServer;
import com.dorronex.xblsdkapp.util.PopularizeConst;
import com.dorronex.xblsdkapp.util.WxUtil;
import com.dorronex.xblsdkapp.view.ListenScrollWebview;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PopularizeActivity extends Activity implements OnClickListener {

    public static final String EXTRA_RESULT = "intent.extra.RESULT";

    /**
     * 应用 APP 的标识
     */
    public static final String key_appFlag = "key_appFlag";
    /**
     * sd卡目录
     */
    public static final String key_sdPath = "key_sdPath";
    /**
     * 用户 id 标识
     */
    public static final String key_uid    = "key_uid";

    /**
     * 起始 URL 地址
     */
    public static final String      key_startUrl        = "key_starturl";
    /**
     * &lt;input type=file&gt; 标记的请求码，用于上传文件
     */
    public static final int         REQUEST_SELECT_FILE = 201;

    /**
     * Serves the single-Uri openFileChooser variants, while REQUEST_SELECT_FILE serves
     * onShowFileChooser, whose callback takes Uri[]. onActivityResult uses the request code to
     * tell the two apart.
     */
    private static final int        FILECHOOSER_RESULTCODE = 202;

    private RelativeLayout     rl_container;

    private ListenScrollWebview webView;

    /**
     * Copied from PopularizeConst.uid in initData, so Builder.setUserId must run before the
     * activity starts; it is sent as the uid field of every post.
     */
    private int                uid;

    /**
     * Network type string from CheckNet. An empty value means no connection, and initXuetangLogin
     * then skips the request.
     */
    private String             nettype           = "";

    private TextView           tv_title_text;

    /**
     * True between pauseWebview and resumeWebview, so WebView.onResume is only called after a
     * matching onPause.
     */
    private boolean            isOnPause;

    private Toast              toast;

    /**
     * Default landing page, replaced in initData by a non-empty key_starturl extra. Its scheme and
     * authority decide which links isStartSite keeps inside this WebView.
     */
    private String             startUrl          = PopularizeConst.H5_PROTOCOL + "://wxxbl.dorronex.com/app/parent/satellite";

    private ProgressBar        pb_waiting;

    private ProgressBar        pb_waiting_new;

    /**
     * Distinct URLs whose pages finished loading, oldest first; goBack pops the last one and
     * reloads the one before it.
     */
    private ArrayList<String>  loadHistoryUrls   = new ArrayList<String>();

    private InputMethodManager mInputMethodManager;

    private List<String>       alreadyPayList    = new ArrayList<String>();

    /**
     * Progress target queued while an animation is running; -1 means nothing is queued.
     */
    private int                nextwishProgress  = -1;
    /**
     * Counts onProgressChanged calls since the last setCountDown. Once it passes 1 the fake ticker
     * stops, and a value under 2 at the timeout check marks the load as failed.
     */
    private int                progressChangeTick         = 0;
    /**
     * Last value the progress bar reached. Animations start from it, and it only moves forward
     * within one load.
     */
    private int                currentProgress   = 0;
    /**
     * True while a progress animation runs; refreshWebviewProgress queues new targets instead of
     * starting a second animation.
     */
    private boolean            isAnimStart       = false;
    /**
     * Compared with WebView.getProgress(), which ranges from 0 to 100. A load still below 16 at an
     * error or at the 15-second check counts as failed.
     */
    public static final int    loadurlTimeout    = 16;
    private boolean            isnetAbnormal     = false;

    private static final int   MSG_CANCEL_MODEL  = 1;

    private static final int   MSG_CHECK_TIMEOUT = 2;

    private static final int   MSG_REFRESH_PROGRESS = 3;
    
    private static final int   MSG_COUNT_DOWN = 4;
    
    private static final int   MSG_CANCELSYNC_MODEL = 5;

    /**
     * Set by the page's refresh() call. With no network, initXuetangLogin then shows a toast and
     * keeps the current page instead of loading the offline page.
     */
    private boolean            isJsRefresh       = false;

    private boolean            isSyncuserSuccess = false, isStartSyncuser = false;

    /**
     * Only the first outcome of a load is reported. Whichever of statXturlVisitSucc or
     * statXturlVisitFail runs first sets its flag and blocks the other, until refresh() clears
     * both.
     */
    private boolean isPageLoadsuccOnce = false, isPageLoadfailOnce = false;

    private int payResultShowstep = 0;

    private int oppoPayShowstep = 0;

    private boolean isBdconnectSucc = false;

    private boolean isActivityDestroyed = false;

    /**
     * When true, which fixedTitleStyle(1) sets, scrolling no longer fades the title bar.
     */
    private boolean fixTitleStyle = false;

    private RelativeLayout   layout_title;

    private ImageView  view_back, view_exit;

    private View view_close;

    private int                titleHeight    = 0;

    /**
     * appflag comes from the package name and is sent both in the post body and in the user agent;
     * channel is sent as-is in the post body.
     */
    private String channel = "", appflag = "";

    /**
     * Order matters here. Screen size must be known before initViews sizes the title bar, and
     * initData must set appflag and nettype before setupWebview builds the user agent. The WebView
     * must also be configured before startBrowseUrl posts the first request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PopularizeConst.initScreenSize(this);
        setWindowFlags();
        setContentView(R.layout.activity_popularize);
        initData();
        initViews();
        initEvent();
        setupWebview();
        registerBroadcast();
        startBrowseUrl();
        BaseUtil.setNotChView(this);
        BaseUtil.setWindowFlags(this);
    }

    /**
     * Hides the status and navigation bars using the immersive system UI flag.
     */
    private void setWindowFlags() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }
    
    /**
     * The first package-name match wins, so a name containing both xblpy and xblhd gets xblpy; a
     * name that matches none leaves appflag empty. The download and WebView cache directories are
     * created here, and wechatShare later writes into the cache directory.
     */
    private void initData() {
        PopularizeConst.isLandscapeScreen = false;
        uid = PopularizeConst.uid;
        String packname = BaseUtil.getPackageName(this);
        if(packname.contains("xblpy")) {
            appflag = "xblpy";
        } else if(packname.contains("ProjectMath")) {
            appflag = "xblmath";
        } else if(packname.contains("xbltv")) {	//live
            appflag = "xbllive";
        } else if(packname.contains("xblenglish")) {
            appflag = "xblenglish";
        } else if(packname.contains("xblwjk")) {
            appflag = "xblwjk";
        } else if(packname.contains("xblhd")) {
            appflag = "xblhd";
        } else if(packname.contains("xwk")) {
            appflag = "xwk";
        }
        // 初始化下载目录
        File dirfile = new File(PopularizeConst.SD_DOWNLOAD_PATH);
        if (!dirfile.exists()) {
            dirfile.mkdirs();
        }
        // 初始化webview 缓存目录
        File webdirfile = new File(PopularizeConst.WEB_PRIVATE_DIRECTORY);
        if (!webdirfile.exists()) {
            webdirfile.mkdirs();
        }
        // Read once here for the user agent that setupWebview builds; initXuetangLogin reads it
        // again before each load.
        nettype = CheckNet.GetNetworkType(this);
        AppPopularizeUtil.dialogShowing = false;
        getTitleHeight();
        // An extra that is present but empty keeps the default start URL.
        if(getIntent().hasExtra(key_startUrl)) {
            String startStr = getIntent().getStringExtra(key_startUrl);
            startUrl = TextUtils.isEmpty(startStr) ? startUrl : startStr; 
        }
    }
    
    private void initDataV1() {
    	PopularizeConst.isLandscapeScreen = false;
        Intent intent = getIntent();
        uid = intent.getIntExtra(key_uid, 100);
        if (intent.hasExtra(key_appFlag)) {
            appflag = intent.getStringExtra(key_appFlag);
        } else {
            String packname = BaseUtil.getPackageName(this);
            if(packname.contains("xblpy")) {
                appflag = "xblpy";
            } else if(packname.contains("ProjectMath")) {
                appflag = "xblmath";
            } else if(packname.contains("xbltv")) {	//live
                appflag = "xbllive";
            } else if(packname.contains("xblenglish")) {
                appflag = "xblenglish";
            } else if(packname.contains("xblwjk")) {
                appflag = "xblwjk";
            } else if(packname.contains("xblhd")) {
                appflag = "xblhd";
            }
        }
        
        // 下载目录
        if (TextUtils.isEmpty(PopularizeConst.SD_DOWNLOAD_PATH)) {
            String sdPath = intent.getStringExtra(key_sdPath);
            if (!TextUtils.isEmpty(sdPath)) {
                sdPath = sdPath.endsWith("/") ? sdPath : sdPath + "/";
                PopularizeConst.SD_DOWNLOAD_PATH = sdPath + "downloads/";
            }
        }
        // 初始化下载目录
        File dirfile = new File(PopularizeConst.SD_DOWNLOAD_PATH);
        if (!dirfile.exists()) {
            dirfile.mkdirs();
        }
        nettype = CheckNet.GetNetworkType(this);
        AppPopularizeUtil.dialogShowing = false;
        getTitleHeight();
    }

    /**
     * Title bar height, square button size and the title text's side margins all use one value:
     * 180 px in landscape and 140 px otherwise, so the text stays centred between the two buttons.
     * Landscape is decided by comparing the PopularizeConst screen sizes, which onCreate sets
     * first.
     */
    private void initViews() {
        rl_container = (RelativeLayout) findViewById(R.id.rl_container);
        view_close = findViewById(R.id.view_close);
        view_exit = (ImageView) findViewById(R.id.view_exit);
        view_back = (ImageView) findViewById(R.id.view_back);
        layout_title = (RelativeLayout) findViewById(R.id.layout_title);
        tv_title_text = (TextView) findViewById(R.id.tv_title_text);
        tv_title_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, BaseUtil.getTitleTextsize(this));
        webView = (ListenScrollWebview) findViewById(R.id.wbAliPay);
        pb_waiting = (ProgressBar) findViewById(R.id.pb_waiting);
        pb_waiting_new = (ProgressBar) findViewById(R.id.pb_waiting_new);
        boolean isLandscape = PopularizeConst.SCREEN_WIDTH > PopularizeConst.SCREEN_HEIGHT;
        layout_title.getLayoutParams().height = isLandscape ? 180 : 140;
        view_back.getLayoutParams().width = view_back.getLayoutParams().height = isLandscape ? 180 : 140;
        view_exit.getLayoutParams().width = view_exit.getLayoutParams().height = isLandscape ? 180 : 140;
        ((ViewGroup.MarginLayoutParams) tv_title_text.getLayoutParams()).rightMargin = ((ViewGroup.MarginLayoutParams) tv_title_text
                .getLayoutParams()).leftMargin = isLandscape ? 180 : 140;
        BaseUtil.adaptationLayer(rl_container);
    }

    /**
     * Starts the first load through the same post path used by refresh and back.
     */
    private void startBrowseUrl() {
    	initXuetangLogin(startUrl);
    }

    private void initEvent() {
        view_exit.setOnClickListener(this);
        view_close.setOnClickListener(this);
        view_back.setOnClickListener(this);
        webView.setListener(new ListenScrollWebview.OnScrollListener() {

            // True while the buttons show their own backgrounds. It lets the past-halfway branch
            // apply the opaque-title look once per crossing instead of on every scroll event.
            private boolean backBtnDefaultbg = true;

            @Override
            public void onScrollUp() {
            	Log.i("popularize", "onScrollUp--->");
            }

            @Override
            public void onScrollDown() {
            	Log.i("popularize", "onScrollDown--->");
            }

            // Maps the scroll height h to f = h / 450, clamped to 0..1. Below half, button
            // backgrounds fade as 255 - 510 * f and the title text fades in as 510 * f; for h =
            // 90, f = 0.2 gives button alpha 153 and text alpha 102. The title background alpha is
            // f * 255, so h = 225 gives 127, and any h of 450 or more is fully opaque.
            @Override
            public void scrollHeight(int h) {
                if(fixTitleStyle) return;
            	float fraction = (h + 0.0f) / 450;
                fraction = fraction > 1 ? 1 : fraction;
                fraction = fraction < 0 ? 0 : fraction;
                try {
                    if (fraction < 0.5f) {
                        int alpha = (int) (255 - 510 * fraction);
                        view_back.getBackground().setAlpha(alpha);
                        view_exit.getBackground().setAlpha(alpha);
                        tv_title_text.setTextColor(BaseUtil.changeAlpha(getResources().getColor(R.color.white),
                                (int) (510 * fraction)));
                        if (!backBtnDefaultbg) {
                            backBtnDefaultbg = true;
                        }
                    } else {
                        if (backBtnDefaultbg) {
                            backBtnDefaultbg = false;
                            view_back.getBackground().setAlpha(0);
                            view_exit.getBackground().setAlpha(0);
                            tv_title_text.setTextColor(getResources().getColor(R.color.white));
                        }
                    }

                    int titleAlpha = (int) (fraction * 255);
                    Log.i("popularize", "scrollHeight--->h:" + h + ",alpha:" + titleAlpha + ",f:" + fraction);
                    layout_title.setBackgroundColor(BaseUtil.changeAlpha(getResources().getColor(R.color.titlebg_v665),
                            titleAlpha));
                } catch (Exception e) {
                }

            }
        });
    }

    /**
     * Close and exit both end the activity with RESULT_OK; back walks the visited-URL history
     * through goBack.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.view_close || id == R.id.view_exit) {
            setResult(RESULT_OK);
            finish();
        } else if (id == R.id.view_back) {
        	goBack();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(payResultShowstep == 1) {
            payResultShowstep = 2;
        }
        pauseWebview();
    }

    /**
     * WebView errors are printed and ignored, and isOnPause is only set when a WebView exists.
     */
    private void pauseWebview() {
        try {
            if (webView != null) {
                webView.onPause();
                isOnPause = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the resume when no pause was recorded, and clears the flag even if the WebView is
     * already gone.
     */
    private void resumeWebview() {
        try {
            if (isOnPause) {
                if (webView != null) {
                    webView.onResume();
                }
                isOnPause = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeWebview();
    }

    /**
     * Resets progress state for a new load and shows both bars. The 300 ms ticker fakes progress
     * until real callbacks take over. MSG_COUNT_DOWN hides the bars after 15 or 20 seconds, chosen
     * at random; onPageFinished and reaching 100 cancel it.
     */
    private void setCountDown() {
        isAnimStart = false;
        currentProgress = 0;
        nextwishProgress = -1;
        progressChangeTick = 0;
        pb_waiting_new.setProgress(0);
        pb_waiting_new.setVisibility(View.VISIBLE);
        pb_waiting.setVisibility(View.VISIBLE);
        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_PROGRESS, 300);
        mHandler.sendEmptyMessageDelayed(MSG_COUNT_DOWN, (new Random().nextBoolean() ? 15 : 20) * 1000);
    }

    /**
     * 获得queryStr
     */
    private String getQueryStr() {
        // Builds a form-style body of key=value pairs joined by &, carrying user, device, app,
        // screen and OS fields. titleHeight comes from getTitleHeight, the same value the page can
        // query through the bridge.
        return "uid="+uid+"&udid="+BaseUtil.getAndroidId(this)+"&deviceid="+BaseUtil.getDeviceId(this)
                +"&device=1&appname="+appflag+"&channel="+channel+"&titleHeight="+getTitleHeight()
                +"&screenWidth="+PopularizeConst.SCREEN_WIDTH+"&screenHeight="+PopularizeConst.SCREEN_HEIGHT
                +"&version="+BaseUtil.getAppVersionName(this)+"&os="+BaseUtil.getDeviceOsversion()
                +"&maker="+BaseUtil.getDeviceManufacturer()+"&model="+BaseUtil.getDeviceModel();
    }
    
    /**
     * 加载默认url
     */
    private void loadDefaultUrl() {
    	// Shows the bundled offline page from the app's assets, counts the load as failed for the
    	// statistics, and hides the native title bar.
    	String nettip = "file:///android_asset/nonetpage.html";
    	if(!TextUtils.isEmpty(nettip) && webView != null) {
    		webView.loadUrl(nettip);
    	}
    	statXturlVisitFail();
    	layout_title.setVisibility(View.GONE);
    }

    /**
     * 加载url耗时不达预期(页面加载超时)统计
     */
    private void statXturlVisitFail() {
        // Sends two StatService events under showneedbuy: one whose label depends on
        // isBdconnectSucc, and one counted xturlfail event.
        if (!isPageLoadfailOnce && !isPageLoadsuccOnce) {
            isPageLoadfailOnce = true;
            StatService.onEvent(this, "showneedbuy", isBdconnectSucc ? "bSurlF" : "bFurlF");
            StatService.onEvent(this, "showneedbuy", "xturlfail", 1);
        }
    }

    /**
     * 加载url耗时达到预期(页面加载成功)统计
     */
    private void statXturlVisitSucc() {
        // Mirrors statXturlVisitFail with success labels, under the same first-outcome-wins rule.
        if (!isPageLoadsuccOnce && !isPageLoadfailOnce) {
            isPageLoadsuccOnce = true;
            StatService.onEvent(this, "showneedbuy", isBdconnectSucc ? "bSurlS" : "bFurlS");
            StatService.onEvent(this, "showneedbuy", "xturlscuess", 1);
        }
    }

    /**
     * 提交post data到服务端并加载页面
     */
    private void initXuetangLogin(String loadUrl) {
        // With no network, no request is sent: a page-triggered refresh only shows a toast, and
        // anything else swaps in the offline page. Otherwise the progress state is reset, the
        // title bar is set from markers in the URL, the query string is posted to loadUrl, and a
        // timeout check is scheduled. Any exception is swallowed.
        try {
            nettype = CheckNet.GetNetworkType(this);
            if (TextUtils.isEmpty(nettype)) {
                isnetAbnormal = true;
                if (isJsRefresh) {
                    Toast.makeText(this, "当前无网络,请检查网络设置!", Toast.LENGTH_SHORT).show();
                    isJsRefresh = false;
                } else {
                    loadDefaultUrl();
                }
                return;
            }
            // Cleared here so a later load that finds no network, and was not started by the page,
            // shows the offline page.
            isJsRefresh = false;
            isnetAbnormal = false;
        	String postData = getQueryStr();
            setCountDown();
            refreshTopviewVisible(loadUrl);
            // Every load through this path is a POST, including back navigation and in-site jumps,
            // so the page receives the current fields each time.
            webView.postUrl(loadUrl, EncodingUtils.getBytes(postData, "BASE64"));
            // onPageFinished and onReceivedError both cancel this check. If it fires first, the
            // handler judges the load by callback count and WebView progress.
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT, 15000);
        } catch (Exception e) {
        }
    }
    
    private boolean paylistContains(final String bdata) {
        return alreadyPayList != null && !TextUtils.isEmpty(bdata) && (alreadyPayList.indexOf(bdata) > -1);
    }

    private void paylistAdd(final String bdata) {
        if (alreadyPayList == null) {
            alreadyPayList = new ArrayList<String>();
        }
        if (!TextUtils.isEmpty(bdata)) {
            alreadyPayList.add(bdata);
        }
    }

    private void setToast(Context context, String msg) {
        toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        // 设置Toast的位置
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(5);
        LinearLayout toastLayout = (LinearLayout) toast.getView();
        toastLayout.setPadding(50, 30, 50, 30);
        toastLayout.setBackgroundResource(R.color.transparent);
        TextView textView = (TextView) toastLayout.findViewById(android.R.id.message);
        if (textView != null) {
            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BaseUtil.getMainTextsize(this));
        }
        toast.show();
    }

    /**
     * 关闭activity时关闭WebView
     */
    private void destroyWebview() {
        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
            webView.removeAllViews();
            webView.setVisibility(View.GONE);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        isOnPause = false;
    }

    @Override
    protected void onDestroy() {
        try {
            mHandler.removeCallbacksAndMessages(null);
            webView.loadUrl("about:blank");
            isActivityDestroyed = true;
            destroyWebview();
            super.onDestroy();
        } catch (Exception e) {
            super.onDestroy();
        }
    }

    /**
     * Posts to the UI thread because the bridge methods that call this run on a WebView thread.
     */
    private void setTitleVisibility(final int visibility) {
        if (layout_title != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layout_title.setVisibility(visibility);
                }
            });
        }
    }

    /**
     * Posted to the UI thread for the same reason as setTitleVisibility.
     */
    private void setTitleText(final String title) {
        if (tv_title_text != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_title_text.setText(title);
                }
            });
        }
    }

    /**
     * 记录已访问的url
     * @param url
     */
    private void visitedUrlAdd(String url) {
        // Duplicates are ignored, so visiting A, then B, then A again leaves [A, B]. The exit
        // button is shown only when there is more than one entry, meaning there is somewhere to go
        // back to.
        try{
            if(loadHistoryUrls.indexOf(url) == -1) {
                loadHistoryUrls.add(url);
            }
            Log.i("popularize", "vistedUrlAdd url:"+url+",loadHistoryUrls.size():"+loadHistoryUrls.size());
            if(view_exit != null) {
                view_exit.setVisibility(loadHistoryUrls.size() > 1 ? View.VISIBLE : View.GONE);
            }
        } catch(Exception e) {}
    }
    
    /**
     * 刷新顶部按钮、显隐、背景透明状态
     */
    private void refreshTopviewVisible(String url) {
        // Reads UI markers from the URL text itself. hideTitleUi=1 hides the title bar; otherwise
        // the bar is reset to the top-of-page look (transparent bar, opaque button backgrounds,
        // transparent title text) that scrollHeight then fades. showCloseBtnUi=1 shows the close
        // view, and its absence hides it. A null url throws at the first check and changes
        // nothing.
        try {
            if (url.contains("hideTitleUi=1")) {
                layout_title.setVisibility(View.GONE);
            } else {
                layout_title.setVisibility(View.VISIBLE);
                view_back.setVisibility(View.VISIBLE);
                layout_title.setBackgroundColor(BaseUtil.changeAlpha(getResources().getColor(R.color.titlebg_v665), 0));
                view_back.getBackground().setAlpha(255);
                view_exit.getBackground().setAlpha(255);
                tv_title_text.setTextColor(getResources().getColor(R.color.transparent));
            }
            if (url.contains("showCloseBtnUi=1")) {
                view_close.setVisibility(View.VISIBLE);
            } else {
                view_close.setVisibility(View.GONE);
            }
        } catch (Exception e) {}
    }

    /**
     * @param : urlHitCache 是否是资源请求
     * @param : url
     * @return : true : url request intercept by java.just return true; false: url request need loading by webview.return false;
     */
    private boolean interceptUrlRequest(boolean urlHitCache, String urlStr) {
        // Returns true when the WebView must not load the URL itself. An empty URL is dropped,
        // network=refresh reloads the start page by post, and xbl_jump_url posts in-site targets
        // and hands other targets to the system. Other URLs, when urlHitCache is false, stay in
        // the WebView only if isStartSite accepts them, after the title and progress are reset.
        // With urlHitCache true and no marker, the URL is also blocked.
        if (TextUtils.isEmpty(urlStr)) {
            return true;
        }
        isStartSyncuser = false;
        if (urlStr.indexOf("network=refresh") > -1) { // callback for refresh
        	initXuetangLogin(startUrl);
        } else if (urlStr.indexOf("xbl_jump_url=") > -1) {
            String[] urls = urlStr.substring(urlStr.indexOf("xbl_jump_url=") + 1).split("=", 2);
            if (urls != null && urls.length > 1) {
                if (isStartSite(urls[1])) {
                    initXuetangLogin(urls[1]);
                } else {
                    startViewActivity(urls[1]);
                }
            }
        } else if(!urlHitCache) {
            if (!isStartSite(urlStr)) {
                startViewActivity(urlStr);
                return true;
            }
            refreshTopviewVisible(urlStr);
            setCountDown();
            return false;
        }
        return true;
    }

    /**
     * 网络地址与起始页同协议同主机时为 true;其他网站不在本页(带 XBL 接口和用户标识)打开
     */
    private boolean isStartSite(String url) {
        Uri uri = Uri.parse(url);
        Uri start = Uri.parse(startUrl);
        return !URLUtil.isNetworkUrl(url) || (TextUtils.equals(uri.getScheme(), start.getScheme())
                && TextUtils.equals(uri.getAuthority(), start.getAuthority()));
    }

    /**
     * 交给系统打开 url(浏览器、微信支付等),没有能打开的应用时不处理
     */
    private void startViewActivity(String url) {
        // When no app can handle the URL, only the stack trace is printed; callers still treat the
        // URL as handled.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Animates the bar from currentProgress to the target, capped at 100, over 300 ms. Reaching
     * 100 hides both bars and cancels the countdown; otherwise a higher target that arrived during
     * the run is chained straight in. Example: while animating to 40, onProgressChanged reports
     * 70, which is queued, and the end of the first run starts 40 to 70. Synchronised with
     * refreshWebviewProgress so a target queued during a run is not lost.
     */
    private synchronized void startProgressAnimation(final int newProgress) {
        isAnimStart = true;
        // Clearing the queue here means only targets that arrive after this animation starts can
        // be chained.
        nextwishProgress = -1;
        ObjectAnimator anim = ObjectAnimator.ofInt(pb_waiting_new, "progress", currentProgress,
                newProgress < 100 ? newProgress : 100);
        anim.setDuration(300);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (currentProgress < newProgress) {
                    // Only moves forward, so a late, smaller target never moves back the start
                    // point of the next animation.
                    currentProgress = newProgress;
                }
                if (newProgress >= 100) {
                	mHandler.removeMessages(MSG_COUNT_DOWN);
                	pb_waiting_new.setVisibility(View.GONE);
                    pb_waiting.setVisibility(View.GONE);
                } else {
                    synchronized (PopularizeActivity.this) {
                        isAnimStart = false;
                        if (newProgress < nextwishProgress) {
                            Log.i("popularize","self call--->startProgressAnimation:" + nextwishProgress+",currentProgress:" + currentProgress);
                            if (!isAnimStart) {
                            	startProgressAnimation(nextwishProgress);
                            }
                        }
                    }
                }
            }
        });
        anim.start();
    }

    /**
     * 初始化WebView
     */
    private void setupWebview() {
        // Enables JavaScript, DOM storage and file access, appends app fields to the user agent,
        // and installs two clients. The chrome client handles the title, progress and file
        // choosers; the view client handles request interception, URL routing and the load
        // outcome.
        WebSettings mWebSettings = webView.getSettings();
        mWebSettings.setSupportZoom(false);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setDefaultTextEncodingName("utf-8");

        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setLoadsImagesAutomatically(true);
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setAllowFileAccess(true);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebSettings.setTextZoom(100);
        String userAgent = mWebSettings.getUserAgentString();
        // With appflag xblpy, the appended tail reads
        // ;Browser=xblpy;VERSION/<version>_END;xblpyNETTYPE/<nettype>_END. nettype is captured
        // once here and is not updated on later loads.
        userAgent += ";Browser=" + appflag + ";VERSION/" + BaseUtil.getAppVersionName(this) + "_END;" + appflag
                + "NETTYPE/" + nettype + "_END";
        mWebSettings.setUserAgentString(userAgent);
        // 不加载 Mixed Content(https 页面里的 http 资源)
        mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        
        // Pages reach this activity's public @JavascriptInterface methods as window.XBL.
        webView.addJavascriptInterface(this, "XBL");
        
        webView.setWebChromeClient(new WebChromeClient() {
        	
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (tv_title_text != null) {
                    tv_title_text.setText(title);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressChangeTick++;
                if (progressChangeTick > 1) {
                	mHandler.removeMessages(MSG_REFRESH_PROGRESS);
                }
                if (pb_waiting_new.getVisibility() == View.VISIBLE) {
                    int curProgress = pb_waiting_new.getProgress();
                    if (currentProgress < curProgress) {
                        currentProgress = curProgress;
                    }
                    Log.i("popularize", "onProgressChanged --->currentProgress:" + currentProgress+",newProgress:"+newProgress);
                    if (currentProgress < newProgress) {
                    	refreshWebviewProgress(newProgress);
                    }
                }
            }
			
            protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            	mUploadMessage = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg,
            		String acceptType, String capture) {
            	mUploadMessage = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            // Same flow as the variants above. The requested accept type is ignored by all of
            // them, which always ask for images.
            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
            	mUploadMessage = uploadMsg;
            	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            	intent.addCategory(Intent.CATEGORY_OPENABLE);
            	intent.setType("image/*");
            	startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                uploadMessage = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "File Chooser"), REQUEST_SELECT_FILE);
                return true;
            }
        });
        
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
                try{
                    if(url.toLowerCase().startsWith("http")) {
                        WebResourceResponse webResourceResponse = BaseUtil.getWebResponse(PopularizeActivity.this,url,true);
                        if(webResourceResponse != null) return webResourceResponse;
                    }
                    return super.shouldInterceptRequest(view, url);
                }catch(Exception e){
                    return super.shouldInterceptRequest(view, url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	Log.i("popularize", "shouldOverrideUrlLoading --->" + url);
                boolean intercept = false;
                if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:")) {
                    intercept = interceptUrlRequest(false, url);
                } else {
                    if (url.startsWith("weixin://wap/pay?")) { // 微信支付
                        startViewActivity(url);
                    }
                    // 其他协议一律拦截
                    intercept = true;
                }
                return intercept ? true : super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancels on any certificate error, so the request is refused and the user is
                // offered no way to proceed.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("popularize", "onPageFinished --->" + url);
                mHandler.removeMessages(MSG_CHECK_TIMEOUT);
                mHandler.removeMessages(MSG_COUNT_DOWN);
                statXturlVisitSucc();
                visitedUrlAdd(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                int progress = view.getProgress();
                if (progress < loadurlTimeout) {
                    isnetAbnormal = true;
                    loadDefaultUrl();
                }
                mHandler.removeMessages(MSG_CHECK_TIMEOUT);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        	if (isFinishing()) {
        		return super.onKeyDown(keyCode, event);
        	}
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Requires both WebView history and at least two recorded URLs. It drops the newest entry and
     * re-posts the one before it: with [A, B, C] it reloads B by post and leaves [A, B]. Otherwise
     * the activity ends with RESULT_OK.
     */
    private void goBack() {
        if (webView.canGoBack() && loadHistoryUrls.size() > 1) {
        	loadHistoryUrls.remove(loadHistoryUrls.get(loadHistoryUrls.size()-1));
        	initXuetangLogin(loadHistoryUrls.get(loadHistoryUrls.size()-1));
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Starts an animation when none is running; otherwise it replaces the queued target, so only
     * the latest value is kept.
     */
    private void refreshWebviewProgress(int newProgress) {
        if (!isAnimStart) {
        	startProgressAnimation(newProgress);
        } else {
            // animation playing,change next progress.
            synchronized (this) {
                nextwishProgress = newProgress;
            }
        }
    }

    /**
     * Pending Uri[] callback from onShowFileChooser, while mUploadMessage holds the single-Uri one
     * from openFileChooser. Each is set to null once answered.
     */
    public ValueCallback<Uri[]> uploadMessage;
    private ValueCallback<Uri> mUploadMessage;

    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == FILECHOOSER_RESULTCODE) {
        	if (null == mUploadMessage)
        		return;
        	Uri result = null;

        	if (intent != null && resultCode == RESULT_OK) {
				result = intent.getData();
			}
        	mUploadMessage.onReceiveValue(result);
        	mUploadMessage = null;
        } else if (requestCode == REQUEST_SELECT_FILE) {
            if (null == uploadMessage)
                return;
            Uri result = intent != null && resultCode == RESULT_OK ? intent.getData() : null;
            // A missing Uri is passed as null rather than as an empty array.
            uploadMessage.onReceiveValue(result == null ? null : new Uri[] { result });
            uploadMessage = null;
        }
	}


    @JavascriptInterface
    public void wechatShare(final int type, int isLink, final String title, final String content, final String img) {
        if(isLink == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The image is saved under a .tmp name and renamed to the final name
                    // afterwards. On the first share the target is missing, so it is downloaded,
                    // saved as tmp, renamed and shared. On later shares the target exists and no
                    // tmp is found, so the else branch shares the cached file. A failed download
                    // returns without sharing.
                    String fileName = BaseUtil.resolveWebfileName(img);
                    File targetfile = new File(PopularizeConst.WEB_PRIVATE_DIRECTORY + fileName);
                    String tmpfileName = fileName+".tmp";
                    if(!targetfile.exists()) {
                        byte[] fileByte = FileServer.getServerFilebytes(img);
                        if(fileByte == null) {
                            return;
                        }
                        AppPopularizeUtil.saveFile(fileByte, PopularizeConst.WEB_PRIVATE_DIRECTORY, tmpfileName);
                    }
                    File tmpfile = new File(PopularizeConst.WEB_PRIVATE_DIRECTORY + tmpfileName);
                    if(tmpfile.exists()) {
                        File oldfile = new File(PopularizeConst.WEB_PRIVATE_DIRECTORY + fileName);
                        if(oldfile.exists()) {
                            oldfile.delete();
                        }
                        boolean success = tmpfile.renameTo(new File(PopularizeConst.WEB_PRIVATE_DIRECTORY + fileName));
                        if(success) {
                            WxUtil.wxImageShare(PopularizeActivity.this,type,PopularizeConst.WEB_PRIVATE_DIRECTORY + fileName);
                        }
                    } else if(targetfile.exists()) {
                        WxUtil.wxImageShare(PopularizeActivity.this,type,PopularizeConst.WEB_PRIVATE_DIRECTORY + fileName);
                    }
                }
            }).start();
        } else {
            WxUtil.wechatShare(this, type, title, content, null, img);
        }
    }

    
    @Override
    @JavascriptInterface
    public void finish() {
        cancelInputboard();
        super.finish();
    }

    @JavascriptInterface
    public void refresh() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isJsRefresh = true;
                isPageLoadsuccOnce = false;
                isPageLoadfailOnce = false;
                StatService.onEvent(PopularizeActivity.this, "showneedbuy", "xturlopen", 1);
                PopularizeActivity.this.initXuetangLogin(startUrl);
            }
        });
    }

    @JavascriptInterface
    public void showCloseBtn() {
        if(view_close != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view_close.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @JavascriptInterface
    public void hideCloseBtn() {
        if(view_close != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view_close.setVisibility(View.GONE);
                }
            });
        }
    }

    @JavascriptInterface
    public void showTitleCloseBtn() {
        if(view_exit != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view_exit.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @JavascriptInterface
    public void hideTitleCloseBtn() {
        if(view_exit != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view_exit.setVisibility(View.GONE);
                }
            });
        }
    }

    @JavascriptInterface
    public void showTitleBackBtn() {
        if(view_back != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view_back.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @JavascriptInterface
    public void hideTitleBackBtn() {
        if(view_back != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view_back.setVisibility(View.GONE);
                }
            });
        }
    }

    @JavascriptInterface
    public void showTitle(String str) {
        setTitleVisibility(View.VISIBLE);
        setTitleText(str);
    }

    @JavascriptInterface
    public void hideTitle() {
        setTitleVisibility(View.GONE);
    }

    @JavascriptInterface
    public void changeTitle(String str) {
        setTitleVisibility(View.VISIBLE);
        setTitleText(str);
    }

    @JavascriptInterface
    public void back() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                goBack();
            }
        });
    }

    @JavascriptInterface
    public void fixedTitleStyle(int number) {
        fixTitleStyle = number == 1;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(fixTitleStyle) {
                    layout_title.setBackgroundColor(BaseUtil.changeAlpha(getResources().getColor(R.color.titlebg_v665), 255));
                    view_back.getBackground().setAlpha(0);
                    view_exit.getBackground().setAlpha(0);
                    tv_title_text.setTextColor(getResources().getColor(R.color.white));
                }else{
                    layout_title.setBackgroundColor(BaseUtil.changeAlpha(getResources().getColor(R.color.titlebg_v665), 0));
                    view_back.getBackground().setAlpha(255);
                    view_exit.getBackground().setAlpha(255);
                    tv_title_text.setTextColor(getResources().getColor(R.color.transparent));
                }
            }
        });
    }
    
    @JavascriptInterface
    public int getTitleHeight() {
        try {
            return titleHeight;
        } catch(Exception e) {
            titleHeight = 50;
            return titleHeight;
        }
    }

    @JavascriptInterface
    public int isAppInstalled(String packageName) {
        return BaseUtil.isAppInstalled(this, packageName) ? 1 : 0;
    }
    
    @JavascriptInterface
    public void startAppByPackage(final String packageName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	BaseUtil.startAppWithPackageName(PopularizeActivity.this, packageName);
            }
        });
    }

    @JavascriptInterface
    public void playSound() {
    }

    /**
     * Creates the InputMethodManager on first use.
     */
    private void cancelInputboard() {
        if (mInputMethodManager == null) {
            mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        mInputMethodManager.hideSoftInputFromWindow(webView.getWindowToken(), 0);
    }

    @JavascriptInterface
    public void hideInputboard() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @JavascriptInterface
    public void uploadLog() {
    }

    /**
     * Created during activity construction on the main thread, so its messages run on the UI
     * thread. MSG_REFRESH_PROGRESS fakes progress in steps of 5 every 300 ms, MSG_CHECK_TIMEOUT
     * decides whether a load failed, and MSG_COUNT_DOWN hides the bars. onDestroy removes all
     * pending messages.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int progressStep = 0;
            switch (msg.what) {
                case MSG_REFRESH_PROGRESS:
                	// Stops once real progress has arrived twice. From 85 the next step of 90 is
                	// still shown, but from 90 the next step of 95 exceeds the cap. The fake bar
                	// therefore stops at 90 and the ticker is not rescheduled.
                	if (progressChangeTick > 1) break;
                    progressStep = 5;
                    // Reads the bar's live value, which a running animator may have moved, rather
                    // than the last completed target.
                    currentProgress = pb_waiting_new != null ? pb_waiting_new.getProgress() : 0;
                    int nextProgress = currentProgress + progressStep;
                    if(nextProgress > 90) break;
                    refreshWebviewProgress(nextProgress);
                    sendEmptyMessageDelayed(MSG_REFRESH_PROGRESS, 300);
                	break;
                case MSG_CHECK_TIMEOUT:
                    int progress = webView != null ? webView.getProgress() : 0;
                    mHandler.removeMessages(MSG_CHECK_TIMEOUT);
                    // After 15 seconds, a load counts as failed when the WebView reported progress
                    // fewer than two times or is still below 16 percent, and the offline page is
                    // shown. A slow load past 16 percent is left running.
                    if (progressChangeTick < 2 || progress < loadurlTimeout) {
                        isnetAbnormal = true;
                        loadDefaultUrl();
                    }
                	break;
                case MSG_COUNT_DOWN:
                	// Hides the bars after 15 or 20 seconds even if real progress never reached
                	// 100.
                	if(pb_waiting_new != null) pb_waiting_new.setVisibility(View.GONE);
                	if(pb_waiting != null) pb_waiting.setVisibility(View.GONE);
                	break;
            }
        }
    };

    @JavascriptInterface
    public void notify(final int number, final String jsondata) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * 注册监听
     */
    private void registerBroadcast() {
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
        }
    };

    @JavascriptInterface
    public void TouchEvent(String jsondata) {

    }

    @JavascriptInterface
    public void copy(String jsondata) {

    }

    @JavascriptInterface
    public String getGpsData() {
        return "22.541413|113.926852";
    }

    @JavascriptInterface
    public void openBrowser(String openurl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppPopularizeUtil.openYdsbrowser(PopularizeActivity.this, webView, openurl);
            }
        });
    }

    @JavascriptInterface
    public void openAppLink(String appPackageName, String appName, int min_sdk, String openurl, String backupUrl, int appSize) {
    	Log.i("projectmath-bridge", "PopularizeActivity openAppLink--->1 packageName:"+appPackageName+",appName:"+appName+",min_sdk:"+min_sdk+",url:"+openurl+",hwurl:"+backupUrl+",totalBytes："+appSize);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppPopularizeUtil.openApkbrowser(PopularizeActivity.this,webView, appPackageName, appName, min_sdk, openurl, backupUrl, appSize,false,false);
            }
        });
    }
    
    @JavascriptInterface
    public void openAppLink(String appPackageName, String appName, int min_sdk , String openurl, String backupUrl) {
    	Log.i("projectmath-bridge", "PopularizeActivity openAppLink--->2 packageName:"+appPackageName+",appName:"+appName+",min_sdk:"+min_sdk+",url:"+openurl+",hwurl:"+backupUrl);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppPopularizeUtil.openApkbrowser(PopularizeActivity.this,webView, appPackageName, appName, min_sdk, openurl, backupUrl,false);
            }
        });
    }

    @JavascriptInterface
    public void launchMiniProgram(final String oriId, final String path, final String miniProgramType, final int total_fee) {
    	
    }
    
    @JavascriptInterface
    public void saveImagefile(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @JavascriptInterface
    public void refreshRedpoint() {

    }
    
    @JavascriptInterface
    public void call(String jsondata) {
        try {
            if (!TextUtils.isEmpty(jsondata)) {
                JSONObject object = (JSONObject) new JSONTokener(jsondata).nextValue();
            }
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public void startScanCode() {

    }

    @JavascriptInterface
    public void login() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    
	@JavascriptInterface
    public void openWxSubscribe(String wxName, String cursor) {
    }
	
	/**
     * app Builder构建者
     */
    public static class Builder {

        /**
         * Shared instance returned by create(). The setters below write straight into static
         * PopularizeConst fields, so values must be set before the activity starts and stay in
         * effect for every later instance.
         */
        public static Builder instance;

        public String          startUrl = "";

        /**
         * Returns the same instance on every call after the first.
         */
        public static Builder create() {
            if (instance == null) {
                instance = new Builder();
            }
            return instance;
        }

        /**
         * 设置微信appid
         */
        public Builder setWeixinAppId(String appid) {
            PopularizeConst.WEIXIN_APPID = appid;
            return this;
        }

        /**
         * 设置应用图标资源id
         */
        public Builder setAppIconRid(int rid) {
            PopularizeConst.APP_ICON_RID = rid;
            return this;
        }

        /**
         * 设置app下载目录
         */
        public Builder setDownloadDir(String dir) {
            // initData creates this directory if it is missing.
            PopularizeConst.SD_DOWNLOAD_PATH = dir;
            return this;
        }

        /**
         * 设置app webview缓存文件目录
         */
        public Builder setWebDir(String dir) {
            // wechatShare appends file names directly to this value, so it needs a trailing
            // separator.
            PopularizeConst.WEB_PRIVATE_DIRECTORY = dir;
            return this;
        }

        /**
         * initData copies this into uid, so it must be set before the activity is created.
         */
        public Builder setUserId(int userId) {
            PopularizeConst.uid = userId;
            return this;
        }

        /**
         * Unlike the other setters, this only stores the URL on the builder; the activity takes
         * its start URL from the key_starturl extra.
         */
        public Builder setStartUrl(String startUrl) {
            this.startUrl = startUrl;
            return this;
        }
    }
}
