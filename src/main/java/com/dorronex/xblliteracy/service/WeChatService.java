/*
 * Turns Unity calls into WeChat SDK requests: login, QR-code login through its own activity,
 * payment, subscription messages, and text, image or webpage sharing. Every SDK call goes through
 * getApi, which keeps one shared IWXAPI and registers the given app id on each call. share stores
 * the target scene in a static field before building the message, and the private share helpers
 * read that field, so they rely on share having run first. Malformed JSON is printed, and no
 * request is sent.
 */
package com.dorronex.xblliteracy.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.dorronex.xblliteracy.Setting;
import com.dorronex.xblliteracy.activity.QrcodeLoginActivity;
import com.dorronex.xblliteracy.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatService {
    /**
     * Created once from the application context with the first app id passed; later calls reuse
     * it.
     */
    private static IWXAPI _api;
    private static int targetScene;


    private static final int THUMB_SIZE = 150;

    public static IWXAPI getApi(String weChatAppId) {
        if(_api==null){
            _api = WXAPIFactory.createWXAPI(
                    UnityPlayer.currentActivity.getApplicationContext(),
                    weChatAppId);
            _api.registerApp(weChatAppId);
        }
        Setting.WeChatAppId=weChatAppId;
        // registerApp runs again on every call with the id passed, and that id is stored in
        // Setting.WeChatAppId.
        _api.registerApp(weChatAppId);
        return _api;
    }

    public static boolean isWeChatInstalled(String weChatAppId){
        IWXAPI api=getApi(weChatAppId);
        return api.isWXAppInstalled();
    }

    /**
     * Asks for the snsapi_userinfo scope with the fixed state none; no result is returned here.
     */
    public static void login(String weChatAppId) {
        IWXAPI api=getApi(weChatAppId);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";
        api.sendReq(req);
    }

    public static void qrcodeLogin(String weChatAppId,String url,String query,String title) {
        Intent intent = new Intent(UnityPlayer.currentActivity, QrcodeLoginActivity.class);
        intent.putExtra(Setting.KeyWeChatAppId, weChatAppId);
        intent.putExtra(Setting.Url, url);
        intent.putExtra(Setting.Query, query);
        intent.putExtra(Setting.Title, title);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * Reads seven string fields from the order JSON. getString throws on any missing key, which is
     * caught, so no toast is shown and no request is sent.
     */
    public static void pay(String weChatAppId,String json) {
        try {
            IWXAPI api=getApi(weChatAppId);
            JSONObject jsonObject = new JSONObject(json);
            PayReq request = new PayReq();
            request.appId = jsonObject.getString("appid");
            request.partnerId = jsonObject.getString("partnerid");
            request.prepayId = jsonObject.getString("prepayid");
            request.nonceStr = jsonObject.getString("noncestr");
            request.timeStamp = jsonObject.getString("timestamp");
            request.packageValue = jsonObject.getString("package");
            request.sign = jsonObject.getString("sign");
            request.extData = "app data"; // optional
            Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(), "正常调起支付", Toast.LENGTH_SHORT).show();
            api.sendReq(request);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public static void subscribeMessage(String weChatAppId,int scene ,String templateID, String reserved) {
        IWXAPI api=getApi(weChatAppId);
        SubscribeMessage.Req req = new  SubscribeMessage.Req();
        // Scenes below 1 are raised to 1, so 0 or -2 become 1 and 3 stays 3.
        req.scene = scene<1 ? 1:scene;
        req.templateID = templateID;
        req.reserved = reserved;
        api.sendReq(req);
    }

    /**
     * shareType indexes WeChatShareType by declaration order: 0 is Text, 1 is Image and 2 is
     * Webpage. A value outside 0 to 2 throws ArrayIndexOutOfBoundsException, which the
     * JSONException handler does not catch. Image expects Base64 image data; Webpage needs Url,
     * while Title, Text and Image are optional.
     */
    public static void share(String weChatAppId,int scene, int shareType, String shareContent) {
        Log.i("Share", "shareType : " + shareType);
        try {
            // Set first because the helpers read it instead of taking a parameter.
            targetScene=scene;
            JSONObject jsonObject = new JSONObject(shareContent);
            IWXAPI api = getApi(weChatAppId);
            WeChatShareType[] shareTypes = WeChatShareType.values();
            WeChatShareType type = shareTypes[shareType];
            switch (type) {
                case Text:
                    shareText(api, jsonObject.getString("Text"));
                    break;
                case Image:
                    shareImage(api,jsonObject.getString("Image"));
                    break;
                case Webpage:
                    shareWebpage(
                            api,
                            jsonObject.getString("Url"),
                            jsonObject.has("Title")?jsonObject.getString("Title"):"",
                            jsonObject.has("Text")?jsonObject.getString("Text"):"",
                            jsonObject.has("Image")?jsonObject.getString("Image"):null);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private static void shareText(IWXAPI api,String shareText) {
        // 初始化一个WXTextObject对象，填写分享的文本内容
        WXTextObject textObj = new WXTextObject();
        textObj.text = shareText;


// 用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = shareText;

// 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
        req.message = msg;
        req.scene = targetScene;
// 调用api接口，发送数据到微信
        api.sendReq(req);
    }

    private static void shareImage(IWXAPI api, String imageBase64) {

        Bitmap bmp = PhotoService.base64ToBitmap(imageBase64);
        WXImageObject imgObj = new WXImageObject(bmp);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // The thumbnail is forced to 150 by 150 whatever the aspect ratio, and the full bitmap is
        // recycled after scaling.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        bmp.recycle();
        msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction =  buildTransaction("img");
        req.message = msg;
        req.scene =  targetScene;
        api.sendReq(req);
    }

    private static void shareWebpage(
            IWXAPI api,
            String shareUrl,
            String shareTitle,
            String shareText,
            String shareImageUrl) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = shareTitle;
        msg.description = shareText;
        // Without an Image entry the webpage message has no thumbnail; with one, the value goes to
        // Util.getHtmlByteArray.
        if (shareImageUrl != null)
            msg.thumbData = Util.getHtmlByteArray(shareImageUrl);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene =  targetScene;
        api.sendReq(req);
    }

    /**
     * Puts the type before the current time in milliseconds, so type img at 12345 ms gives
     * img12345; a null type gives just the digits.
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();

    }
}
