/*
 * Receives WeChat SDK callbacks and relays their results to the Unity scene's Main Camera object
 * as NativeSendMessage strings: a numeric prefix and '$', followed by data. onCreate hands the
 * launching intent to the SDK, which calls onResp. onResp reports the result, shows a toast for
 * denied, cancelled or unrecognised codes, and closes the activity.
 */
package com.dorronex.xblliteracy.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.dorronex.xblliteracy.Setting;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI _api;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _api = WXAPIFactory.createWXAPI(getApplicationContext(), Setting.WeChatAppId);
        try {
            // Dispatches the intent to onReq or onResp; if it throws, only the stack trace is
            // printed and finish is not called here.
            _api.handleIntent(getIntent(), this);

        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp instanceof SendMessageToWX.Resp) {
            // Share results are reported with their error code whatever the outcome, so a
            // cancelled share sends 32$ with the cancel code and also shows the cancel toast.
            UnityPlayer.UnitySendMessage("Main Camera", "NativeSendMessage", "32$" + ((SendMessageToWX.Resp) baseResp).errCode);
        }

        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Toast.makeText(this, "用户拒绝授权", Toast.LENGTH_LONG).show();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Toast.makeText(this, "取消微信登录", Toast.LENGTH_LONG).show();
                break;
            case BaseResp.ErrCode.ERR_OK:
                if (baseResp instanceof SendAuth.Resp) {
                    UnityPlayer.UnitySendMessage("Main Camera", "NativeSendMessage", "30$" + ((SendAuth.Resp) baseResp).code);
                } else if(baseResp instanceof SubscribeMessage.Resp) {
                    SubscribeMessage.Resp resp = (SubscribeMessage.Resp)baseResp;
                    // Subscription fields are joined with '^' in a fixed order, so the receiver
                    // splits on '^' to get action, openId, templateID, scene and reserved.
                    UnityPlayer.UnitySendMessage("Main Camera", "NativeSendMessage", "33$" + resp.action + "^" + resp.openId + "^" + resp.templateID + "^" + resp.scene + "^" + resp.reserved);
                }
                break;
            default:
                Toast.makeText(this, "返回", Toast.LENGTH_LONG).show();
                break;
        }
        finish();
    }
}
