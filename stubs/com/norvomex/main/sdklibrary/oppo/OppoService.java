// Stand-in for the Oppo sign-in and pay SDK service that PaymentManager reaches by reflection.
// Sign-in refuses until a run calls grantAuth; pay answers through the "nearme.pay.response"
// broadcast, cancelled (1004) unless a test's own call setPaid(true) made it paid (1001).
package com.norvomex.main.sdklibrary.oppo;

import android.content.Context;
import android.content.Intent;

import com.norvomex.main.basiclibrary.OppoLoginListener;

import org.json.JSONException;
import org.json.JSONObject;

public class OppoService {
    private static volatile String grantedAuthCode;
    private static volatile boolean paid;

    public static void grantAuth(String authCode) {
        grantedAuthCode = authCode;
    }

    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static void oppoAuth(Context context, String appId, String appKey, String scope, OppoLoginListener listener) {
        String code = grantedAuthCode;
        if (listener == null) {
            return;
        }
        if (code == null) {
            listener.loginResult(false, -1, "not authorized", "");
        } else {
            listener.loginResult(true, 0, "ok", code);
        }
    }

    public static void oppoPayPreOder(Context context, String packageName, String prePayToken) {
        JSONObject response = new JSONObject();
        try {
            if (paid) {
                response.put("errCode", 1001);
                response.put("msg", "paid");
            } else {
                response.put("errCode", 1004);
                response.put("msg", "cancelled");
            }
            response.put("prePayToken", prePayToken);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Intent intent = new Intent("nearme.pay.response");
        intent.setPackage(packageName);
        intent.putExtra("response", response.toString());
        context.sendBroadcast(intent);
    }

    public static void reset() {
        grantedAuthCode = null;
        paid = false;
    }
}
