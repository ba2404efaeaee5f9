/*
 * Unity entry points for OPPO login and account binding. Both flows run PaymentManager.getOppoAuth
 * on the current Unity activity and send the result to Unity's Main Camera object through
 * NativeSendMessage, prefixed 71$ for login and 72$ for binding. Any failure sends the prefix with
 * an empty code. Because both go through getOppoAuth, they share its five-second throttle, and a
 * throttled call sends nothing back to Unity.
 */
package com.dorronex.xblliteracy.service;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.dorronex.xblliteracy.payment.PaymentManager;
import com.dorronex.xblliteracy.payment.listener.CallBackListener;
import com.dorronex.xblliteracy.util.LogUtil;

public class OppoService {

    public static void sendQueryIsSupportOppoLogin() {
        LogUtil.i("projectshizi-bridge", "OppoService sendQueryIsSupportOppoLogin--->");
    }

    public static void sendOppoLogin() {
        LogUtil.i("projectshizi-bridge", "OppoService sendOppoLogin--->");
        startOppoLogin(UnityPlayer.currentActivity);
    }

    public static void sendOppoBind() {
        LogUtil.i("projectshizi-bridge", "OppoService sendOppoBind--->");
        startOppoBind(UnityPlayer.currentActivity);
    }

    public static void startOppoLogin(final Activity activity) {
        LogUtil.i("projectshizi-bridge", "OppoService startOppoLogin--->");
        // onCancel is overridden as well, though getOppoAuth only ever calls onSuccess or onFail.
        PaymentManager.getInstance().getOppoAuth(activity, new CallBackListener() {
            @Override
            public void onSuccess(String message) {
                responseOppoLogin(message);
            }

            @Override
            public void onFail(String message) {
                responseOppoLogin("");
            }

            @Override
            public void onCancel(String message) {
                responseOppoLogin("");
            }
        });
    }

    public static void startOppoBind(final Activity activity) {
        LogUtil.i("projectshizi-bridge", "OppoService startOppoBind--->");
        PaymentManager.getInstance().getOppoAuth(activity, new CallBackListener() {
            @Override
            public void onSuccess(String message) {
                responseOppoBinding(message);
            }

            @Override
            public void onFail(String message) {
                responseOppoBinding("");
            }

            @Override
            public void onCancel(String message) {
                responseOppoBinding("");
            }
        });
    }


    /**
     * The message joins the prefix and the code with $, e.g. auth code abc gives "71$abc" and a
     * failure gives "71$", so the receiver can tell the result kind from the text before the $.
     */
    public static void responseOppoLogin(String code) {
        LogUtil.i("projectshizi-bridge", "OppoService responseOppoLogin--->");

        UnityPlayer.UnitySendMessage("Main Camera", "NativeSendMessage", "71$" + code);
    }

    /**
     * Same format with prefix 72, e.g. "72$" when authorization fails.
     */
    public static void responseOppoBinding(String code) {
        LogUtil.i("projectshizi-bridge", "OppoService responseOppoBinding--->");

        UnityPlayer.UnitySendMessage("Main Camera", "NativeSendMessage", "72$" + code);
    }
}
