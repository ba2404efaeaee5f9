/*
 * Connects a Unity game to the DuerOS Bot SDK. Static entry points called from the game send
 * link-clicked events that ask for phone permission, fetch VIP info, open a purchase page or
 * report playback, and each first calls checkInit so the SDK is initialised, registered and given
 * listeners. Extras from the launch intent, parsed by initXiaoDuParams, are kept in public static
 * fields that later go into those event URLs. Replies come back through shared callbacks: a
 * granted permission starts an OkHttp request to phoneUrl, and results are sent to the Unity
 * object "Main Camera" through NativeSendMessage with a prefix such as 50$, 51$ or 53$.
 */
package com.dorronex.xblliteracy.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.baidu.duer.bot.directive.payload.AmountInfo;
import com.baidu.duer.bot.event.payload.LinkClickedEventPayload;
import com.baidu.duer.botsdk.BotIntent;
import com.baidu.duer.botsdk.BotSdk;
import com.baidu.duer.botsdk.IAccountChargeMsgListener;
import com.baidu.duer.membersdk.MemberSdkManager;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;
import com.dorronex.xblliteracy.bean.PhoneInfo;
import com.dorronex.xblliteracy.botsdk.BotMessageListener;
import com.dorronex.xblliteracy.botsdk.BotSDKUtils;
import com.dorronex.xblliteracy.botsdk.IBotIntentCallback;
import com.dorronex.xblliteracy.util.LogUtil;
import com.dorronex.xblliteracy.util.MD5;
import com.dorronex.xblliteracy.util.Util;
import com.dorronex.xblliteracyutil.R;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小度
 */
public class XiaoDuService {
    /**
     * Application context captured by init; the purchase toast and the intent-callback log string
     * both read it, so init must have run before either callback fires.
     */
    private static Context context;
    private static String TAG = XiaoDuService.class.getSimpleName();

    /**
     * Created once, on the first checkInit, and reused; later calls only attach the same instance
     * again.
     */
    private static IAccountChargeMsgListener accountChargeMsgListener;
    private static IBotIntentCallback botIntentCallback;
    
    /**
     * These three are set by initXiaoDuParams and read when event URLs are built; each stays empty
     * until a launch intent carrying the matching extra has been parsed.
     */
    public static String xiaodu_apiAccessTokenMd5 = "";
    public static String xiaodu_channelFrom = "";
    public static String xiaodu_appInfoJson = "";
    /**
     * 小度用户手机号查询地址；一次运行可把它指向本机的服务
     */
    public static String phoneUrl = "https://xiaodu.baidu.com/saiya/v1/user/phone";

    /**
     * The user's answer comes back as a NotifyGrantStatus intent, which the callback in
     * initCallBackListener handles.
     */
    public static void login() { //跳转小度授权页面
        LogUtil.e(TAG, "XiaoDuService _ login ");
        checkInit();
        LinkClickedEventPayload payload = new LinkClickedEventPayload();
        payload.url = "dueros://YOUR_BOT_ID/askforpermissionsconsentrequired?permission=READ::USER:PHONE";
        BotSdk.getInstance().uploadLinkClickedEvent(payload);
    }

    /**
     * 检查 init、监听设置；
     * 有些时候GM是独立走的逻辑 那GM进入游戏时就没有init 和监听设置
     * 例如 点击小度首页头像按钮进入游戏
     */
    public static void checkInit(){
        // init runs first so that BotSdk is initialised before setAccountAndChargeListener is
        // called.
        init();
        initCallBackListener();
    }

    public static void init() {
        LogUtil.e(TAG, "XiaoDuService _ init ");
        // Requires UnityPlayer.currentActivity to be set; only the application context is kept,
        // not the activity.
        context = UnityPlayer.currentActivity.getApplicationContext();
        // Only the SDK init is guarded; enableLog and register run on every call, so each
        // checkInit registers again with new random strings.
        if (!BotSdk.getInstance().isInit()) {
            BotSdk.getInstance().init(UnityPlayer.currentActivity.getApplication());
        }
        BotSdk.enableLog(true);
        // Each random string, e.g. "random1" followed by a value such as 0.42, is passed to
        // register next to its BotSDKUtils.sign signature.
        String random1 = "random1"+ Math.random();
        String random2 = "random2"+ Math.random();
        BotSdk.getInstance().register(BotMessageListener.getInstance(), "YOUR_BOT_ID",
                random1, BotSDKUtils.sign(random1),
                random2, BotSDKUtils.sign(random2));
    }

    /**
     * The reply is expected as a user_info intent, whose raw request body the callback forwards to
     * Unity.
     */
    public static void getXiaoDuUserInfo() {
        LogUtil.e(TAG, "XiaoDuService _ getXiaoDuUserInfo ");
        checkInit();
        LinkClickedEventPayload payload = new LinkClickedEventPayload();
        payload.url = "dueros://YOUR_BOT_ID/getVipInfo";
        BotSdk.getInstance().uploadLinkClickedEvent(payload);
    }

    /**
     * 说明：初始化小度参数
     *
     */
    public static void initXiaoDuParams(Intent startIntent){
        Log.i("projectmath-bridge", "initXiaoDuParams--->");
        // A null intent leaves every xiaodu_ field unchanged.
        if(startIntent==null){
            return;
        }

        if(startIntent.hasExtra("apk_active_info")){ //小度字段
            String infoData = startIntent.getStringExtra("apk_active_info");
            MemberSdkManager.getInstance().setShowParameter(infoData);
            Log.i("projectmath-bridge", "initXiaoDuParams--->infoData:"+infoData);
        }

        // The raw JSON is stored even when parsing fails; in that case channelFrom keeps its
        // previous value.
        if(startIntent.hasExtra("appInfoJson")){
            xiaodu_appInfoJson = startIntent.getStringExtra("appInfoJson");

            try {
                JSONObject appInfo = new JSONObject(xiaodu_appInfoJson);
                xiaodu_channelFrom = Util.jsTryStr("channelFrom", appInfo);
                Log.i("projectmath-bridge", "initXiaoDuParams--->channelFrom:"+xiaodu_channelFrom);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        if(startIntent.hasExtra("apiAccesstoken")){
            String apiAccesstoken = startIntent.getStringExtra("apiAccesstoken");
            // An empty token is hashed as the empty string rather than skipped, so the field is
            // still replaced; the raw token itself is never stored.
            if (TextUtils.isEmpty(apiAccesstoken)){
                xiaodu_apiAccessTokenMd5 = MD5.md5("");
            }else {
                xiaodu_apiAccessTokenMd5 = MD5.md5(apiAccesstoken);
            }
            Log.i("projectmath-bridge", "initXiaoDuParams--->apiAccesstoken received");
        }
    }

    /**
     * 说明：
     *  唤起小度购买页面
     */
    public static void buyXiaoDu(String type){
        Log.i("projectmath-bridge", "buyXiaoDu--->type:"+type);
        checkInit();
        LinkClickedEventPayload payload = new LinkClickedEventPayload();
        // channelFrom falls back to the bot id when no launch extra supplied one; type is appended
        // as given, without encoding.
        payload.url = "dueros://8193fd15-7386-6b2d-de54-bb70f8807a38/puzzleVip/buyXiaoduPuzzleVip?botId="+"YOUR_BOT_ID"+"&channelType="+"bot_education_apk_xblliteracy"+"&type="+type+"&channelFrom=" + (TextUtils.isEmpty(xiaodu_channelFrom) ? "YOUR_BOT_ID" : xiaodu_channelFrom);
        BotSdk.getInstance().uploadLinkClickedEvent(payload);
    }

    /**
     * 说明：
     *  获取小度播放时长
     * @param albumId
     * @param entityId
     */
    public static void playXiaoDu(String albumId,String entityId){
        Log.i("projectmath-bridge", "playXiaoDu--->albumId:"+albumId+",entityId:"+entityId);
        checkInit();
        LinkClickedEventPayload payload = new LinkClickedEventPayload();
        // The token hash comes from initXiaoDuParams and is an empty string if no apiAccesstoken
        // extra was ever seen.
        payload.url = "dueros://8193fd15-7386-6b2d-de54-bb70f8807a38/puzzleVip/resourceReport?botId=" + "YOUR_BOT_ID" + "&albumId=" + albumId + "&entityId=" + entityId
                + "&apiAccessTokenMd5=" + xiaodu_apiAccessTokenMd5;
        BotSdk.getInstance().uploadLinkClickedEvent(payload);
    }

    private static void initCallBackListener() {
        // The callback is built only once, but addCallback below runs on every call.
        if (botIntentCallback == null) {
            botIntentCallback = new IBotIntentCallback() {
                @Override
                public void handleIntent(BotIntent intent, String requestBody) {
                    LogUtil.e("BotMessageListener", String.format(context.getString(R.string.result_intent) + "\n指令名称:%s\n槽位信息：%s", intent.name, intent.slots));

                    if ("NotifyGrantStatus".equalsIgnoreCase(intent.name)) {
                        try {
                            // Slot values are cut from toString output, taking the text between
                            // value=' and the first '}. Slot 0 holds the grant status; on SUCCESS,
                            // slot 1 holds the token passed to getPhoneNumber. Any exception, such
                            // as a missing slot or marker, sends the permission request again
                            // through login.
                            String slotValue = intent.slots.get(0).toString();
                            slotValue = slotValue.substring(slotValue.indexOf("value='") + 7, slotValue.indexOf("'}"));
                            if ("SUCCESS".equalsIgnoreCase(slotValue)) {

                                slotValue = intent.slots.get(1).toString();
                                slotValue = slotValue.substring(slotValue.indexOf("value='") + 7, slotValue.indexOf("'}"));
                                LogUtil.e(TAG, "***** mResultIntentTv  intent token received");
                                getPhoneNumber(slotValue);

                            }
                        } catch (Exception e) {
                            LogUtil.e(TAG, "***** mResultIntentTv  Exception " + e.getMessage());
                            login();
                        }

                    } else if ("user_info".equalsIgnoreCase(intent.name)) {
                        LogUtil.e(TAG, requestBody);
                        // The 51$ prefix separates this payload from the 50$ phone number and 53$
                        // purchase messages on the Unity side.
                        UnityPlayer.UnitySendMessage("Main Camera", "NativeSendMessage", "51$" + requestBody);

                    }
                }

                @Override
                public void onClickLink(String url, HashMap<String, String> headers) {
                }

                @Override
                public void onHandleScreenNavigatorEvent(int command) {
                }


            };
        }
        BotMessageListener.getInstance().addCallback(botIntentCallback);


        if (accountChargeMsgListener == null) {
            accountChargeMsgListener = new IAccountChargeMsgListener() {

                @Override
                public void onLinkAccountSucceed(String s, String s1) {

                }

                @Override
                public void onBuyStatusUpdated(String status, final String goodsId, String baiduOrderNo
                        , String outerOrderNo, final String unitPrice, String accessToken) {
                    Log.e("onBuyStatusUpdated ", "\n支付状态更新:“" + status
                            + "\n商品id: " + goodsId
                            + "百度侧订单号：" + baiduOrderNo
                            + "卖方生成的订单号：" + outerOrderNo
                            + "订单备注信息：" + unitPrice);

                    Toast.makeText(context, "支付成功", Toast.LENGTH_LONG).show();
                    // 53$ is sent with no payload; status, goods and order fields are only logged.
                    UnityPlayer.UnitySendMessage("Main Camera", "NativeSendMessage", "53$");

                }

                @Override
                public void onChargeStatusUpdated(String status, AmountInfo amountInfo, AmountInfo amountInfo1, long orderTime, String billId, String orderMsg, String accessToken) {

                }
            };
        }
        // The same listener instance is set again on every checkInit.
        BotSdk.getInstance().setAccountAndChargeListener(accountChargeMsgListener);
    }

    private static void getPhoneNumber(String token) {
        // A new client is built for each call. The request is enqueued asynchronously, so the
        // Unity message is sent from OkHttp's callback thread, not from the caller's thread.
        OkHttpClient client = new OkHttpClient();
        try {
            Request request = new Request.Builder().url(phoneUrl).addHeader("Authorization", "Bearer " + token).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Network failures are only logged; Unity gets no message.
                    LogUtil.e(TAG, "IOException " + e.getLocalizedMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseBody = response.body().string();
                    Gson gson = new Gson();
                    PhoneInfo phoneInfo = gson.fromJson(responseBody, PhoneInfo.class);
                    // Only a parsed body that has a data object is forwarded; Gson returns null
                    // for an empty body, so nothing is sent then.
                    if (phoneInfo != null && phoneInfo.getData() != null) {
                        LogUtil.e(TAG, "phoneInfo.getData().getPhone()  " + phoneInfo.getData().getPhone());
                        UnityPlayer.UnitySendMessage("Main Camera", "NativeSendMessage", "50$" + phoneInfo.getData().getPhone());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
