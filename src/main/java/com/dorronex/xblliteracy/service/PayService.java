/*
 * Static bridge between Unity and the payment web activity. showPayView hands a callback to
 * DeviceService and sends Unity 60$; the pay activity is launched only when that callback fires,
 * carrying the URL, query and verified flag. The activity registers itself through setPayView. The
 * close methods clear that reference before notifying it, so later toHref calls do nothing.
 */
package com.dorronex.xblliteracy.service;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.dorronex.xblliteracy.Setting;
import com.dorronex.xblliteracy.activity.PayViewActivity;

import org.json.JSONObject;

public class PayService {
    public static PayViewActivity currentPayViewActivity;
    interface StateInfoCallBack {
        void onState(String infoJson);
    }
    /**
     * Replaced on every showPayView; the state JSON passed to it is not used.
     */
    public static StateInfoCallBack callBack ;
    public static void setPayView(PayViewActivity payViewActivity){
        currentPayViewActivity = payViewActivity;
    }
    public static void showPayView(final String url,final String query){showPayView(url,query,false);}
    public static void showPayViewVerified(final String url,final String query){showPayView(url,query,true);}
    private static void showPayView(final String url,final String query,final boolean verified){
        callBack = new StateInfoCallBack() {
            @Override
            public void onState(String stateInfoJson) {

                Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(),
                        PayViewActivity.class);
                intent.putExtra(Setting.Url,url);
                intent.putExtra(Setting.Query,query);
                intent.putExtra(ParentShopNavigation.VERIFIED,verified);
                UnityPlayer.currentActivity.startActivity(intent);
            }
        };
        DeviceService.setCallBack(callBack);
        UnityPlayer.UnitySendMessage("Main Camera", "NativeSendMessage", "60$");

    }

    public static void closePayView(){
        PayViewActivity currentPay = currentPayViewActivity;
        if (currentPay != null) {
            currentPayViewActivity = null;
            currentPay.notifyClosed();
            currentPay.finish();
        }
    }

    public static void closePayViewByUnknowMethod(){
        PayViewActivity currentPay = currentPayViewActivity;
        if (currentPay != null) {
            closePayViewByUnknowMethod(currentPay);
        }
    }

    /**
     * For a pay view that closed on its own: it is notified but not finished, and the reference is
     * cleared only if it still points at this instance, so a newer pay view stays current.
     */
    public static void closePayViewByUnknowMethod(PayViewActivity closedPayView) {
        if (currentPayViewActivity == closedPayView) currentPayViewActivity=null;
        closedPayView.notifyClosed();
    }

    public static void closePayViewAndRefresh(){
        closePayView();
    }

    public static void callPay(JSONObject orderObject){

        // The order text goes to Unity before the pay view is notified and finished.
        UnityPlayer.UnitySendMessage("Main Camera", "NativeSendMessage", "22$"+orderObject);
        closePayView();
    }

    public static void callCopy(String json) {
    }

    public static void toHref(String url,String query) {
        PayViewActivity pay = currentPayViewActivity;
        if(pay!=null) pay.load(url,query);
    }

}
