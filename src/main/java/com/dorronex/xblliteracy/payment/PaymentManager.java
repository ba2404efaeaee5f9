/*
 * Drives OPPO account authorization and payment by calling static methods on an OppoService class
 * found at runtime through reflection, so the app still runs when that class is not packaged.
 * Results come back through CallBackListener. Authorization passes the auth code to onSuccess.
 * Launching a payment only confirms that the call was made; the payment outcome arrives later as
 * an Intent, which parseOppoPayResult decodes. getOppoAuth and tryLoginOrBindOppo share one
 * timestamp, so a call to either blocks both for five seconds. The JSON helpers at the end swallow
 * all errors and return defaults instead of throwing.
 */
package com.dorronex.xblliteracy.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.norvomex.main.basiclibrary.OppoLoginListener;
import com.dorronex.xblliteracy.payment.listener.CallBackListener;
import com.dorronex.xblliteracy.util.LogUtil;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class PaymentManager {
    private String appId = "YOUR_OPPO_APP_ID";
    private String appKey = "YOUR_OPPO_APP_KEY";
    private String scope = "profile";
    private String packageName = "com.dorronex.xblliteracy";

    private static PaymentManager instance;

    /**
     * Creates one shared instance on the first call and returns it after that; every caller shares
     * the throttle timestamps below through it.
     */
    public static PaymentManager getInstance() {
        if (instance == null) {
            instance = new PaymentManager();
        }
        return instance;
    }

    /**
     * Millisecond time of the last authorization attempt that passed the throttle. The starting 0
     * lets the first call through, since the current time minus 0 is far above 5000.
     */
    private long lastOppoAuthTime = 0;
    private long lastOppoPayTime = 0;

    /**
     * Looks up OppoService.oppoAuth by name and exact parameter types and invokes it with the
     * stored app id, key and scope. Its OppoLoginListener result is turned into a call on the
     * caller's CallBackListener.
     */
    public void getOppoAuth(final Context context, final CallBackListener outListener) {
        long cur = System.currentTimeMillis();
        // Throttle: a call within 5000 ms of the last accepted one returns without any callback,
        // so a listener waiting on it never hears back. E.g. last accepted at 10000 and now 13000:
        // 3000 < 5000, so the call is dropped.
        if (cur - lastOppoAuthTime < 5000) {
            LogUtil.i("XBLSHIZI_PAY", "oppo联运日志->OPPO授权-> 连击拦截");
            return;
        }
        // The time is recorded before the reflective call, so even an attempt that then fails
        // blocks retries for five seconds.
        lastOppoAuthTime = cur;
        try {
            Class cls = Class.forName("com.norvomex.main.sdklibrary.oppo.OppoService");
            Method method = cls.getMethod("oppoAuth", Context.class, String.class, String.class, String.class, OppoLoginListener.class);
            // The null receiver works only because oppoAuth is invoked as a static method.
            method.invoke(null, context, appId, appKey, scope, new OppoLoginListener() {
                @Override
                public void loginResult(boolean success, int errCode, String errMsg, String authCode) {
                    if (success) {
                        LogUtil.i("XBLSHIZI_PAY", "oppo联运日志->OPPO授权->授权成功 - code:" + errCode + " msg:" + errMsg);
                        if (outListener != null) {
                            // Only the auth code is forwarded; errCode and errMsg go to the log
                            // alone.
                            outListener.onSuccess(authCode);
                        }
                    } else {
                        LogUtil.i("XBLSHIZI_PAY", "oppo联运日志->OPPO授权-> 授权失败 - code:" + errCode + " msg:" + errMsg);
                        if (outListener != null) {
                            outListener.onFail("授权失败");
                        }
                    }
                }
            });

        } catch (ClassNotFoundException e) {
            // The class is absent from the build. The listener still gets onFail, so apart from
            // the throttle the caller always receives exactly one callback.
            e.printStackTrace();
            LogUtil.i("XBLSHIZI_PAY", "oppo联运日志->OPPO授权-> 打包异常 e：" + e.getMessage());
            if (outListener != null) {
                outListener.onFail("授权失败");
            }
        } catch (Exception e) {
            // Catches NoSuchMethodException, IllegalAccessException and the
            // InvocationTargetException that wraps anything oppoAuth throws synchronously.
            e.printStackTrace();
            LogUtil.i("XBLSHIZI_PAY", "oppo联运日志->OPPO授权-> 异常 e：" + e.getMessage());
            if (outListener != null) {
                outListener.onFail("授权失败");
            }
        }
    }

    /**
     * Runs the same reflective oppoAuth flow as getOppoAuth; isLogin changes only the log wording,
     * not what is called or passed back.
     */
    public void tryLoginOrBindOppo(final Context context, final boolean isLogin, final CallBackListener outListener) {
        long cur = System.currentTimeMillis();
        // Reads and updates the same lastOppoAuthTime as getOppoAuth, so a login, bind or plain
        // auth within five seconds of any of them is dropped.
        if (cur - lastOppoAuthTime < 5000) {
            LogUtil.i("XBLSHIZI_PAY", "oppo联运日志->OPPO" + (isLogin ? "登录" : "绑定") + "-> 连击拦截");
            return;
        }
        lastOppoAuthTime = cur;
        try {
            Class cls = Class.forName("com.norvomex.main.sdklibrary.oppo.OppoService");
            Method method = cls.getMethod("oppoAuth", Context.class, String.class, String.class, String.class, OppoLoginListener.class);
            method.invoke(null, context, appId, appKey, scope, new OppoLoginListener() {
                @Override
                public void loginResult(boolean result, int code, String msg, String authCode) {
                    if (result) {
                        LogUtil.i("XBLSHIZI_PAY", "oppo联运日志->OPPO" + (isLogin ? "登录" : "绑定") + "->授权成功 - code:" + code + " msg:" + msg);
                        if (outListener != null) {
                            outListener.onSuccess(authCode);
                        }
                    } else {
                        LogUtil.i("XBLSHIZI_PAY", "oppo联运日志->OPPO" + (isLogin ? "登录" : "绑定") + " 授权失败 - code:" + code + " msg:" + msg);
                        if (outListener != null) {
                            outListener.onFail("授权失败");
                        }
                    }
                }
            });

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            LogUtil.i("XBLSHIZI_PAY", "oppo联运日志->OPPO" + (isLogin ? "登录" : "绑定") + " 打包异常 e：" + e.getMessage());
            if (outListener != null) {
                outListener.onFail("授权失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i("XBLSHIZI_PAY", "oppo联运日志->OPPO" + (isLogin ? "登录" : "绑定") + " 异常 e：" + e.getMessage());
            if (outListener != null) {
                outListener.onFail("授权失败");
            }
        }
    }

    /**
     * Invokes OppoService.oppoPayPreOder with this app's package name and the given prePayToken.
     * onSuccess here means only that the call returned without throwing; the payment result is
     * read later by parseOppoPayResult. No throttle applies to this method.
     */
    public void startOppoPay(final Context context, final String prePayToken, final CallBackListener sdkRunlistener) {
        try {
            LogUtil.i("XBLSHIZI_PAY", "oppo联运日志->创建oppo订单->接口调用成功->解析数据成功->购买页调起支付->尝试反射拉起 prePayToken:" + prePayToken);
            Class cls = Class.forName("com.norvomex.main.sdklibrary.oppo.OppoService");
            Method method = cls.getMethod("oppoPayPreOder", Context.class, String.class, String.class);
            method.invoke(null, context, packageName, prePayToken);
            if (sdkRunlistener != null) {
                sdkRunlistener.onSuccess("正在支付中...");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            LogUtil.i("XBLSHIZI_PAY", "oppo联运日志->OPPO支付 打包异常 e：" + e.getMessage());
            if (sdkRunlistener != null) {
                sdkRunlistener.onFail("支付拉起失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i("XBLSHIZI_PAY", "oppo联运日志->OPPO支付 异常 e：" + e.getMessage());
            if (sdkRunlistener != null) {
                sdkRunlistener.onFail("支付拉起失败");
            }
        }
    }

    /**
     * 解析OPPO支付结果回调
     */
    public void parseOppoPayResult(Context context, Intent data, CallBackListener sdkRunlistener) {
        // Reads the "response" extra as JSON, logs its fields and maps errCode to one listener
        // call. 1001 goes to onSuccess; 1002, 1004 and any other code go to onFail, each with its
        // own message. parseSuc stays false when data is null, the extra is empty, or an exception
        // escapes before the switch, and then the fallback below reports an error.
        boolean parseSuc = false;
        if (data != null) {
            String response = data.getStringExtra("response");

            if (!TextUtils.isEmpty(response)) {
                try {
                    // For text that is not valid JSON this is null. The jsTry helpers then catch
                    // the resulting exception and return defaults, so errCode is 0 and the default
                    // branch reports failure, not the outer fallback.
                    JSONObject responseObj = strTryJSONObject(response);
                    int errCode = jsTryInt("errCode", responseObj);
                    String errMsg = jsTryStr("msg", responseObj);
                    String payChannel = jsTryStr("payChannel", responseObj);
                    String order = jsTryStr("order", responseObj);
                    String prePayToken = jsTryStr("prePayToken", responseObj);
                    String deepLink = jsTryStr("deepLink", responseObj);
                    String reportByPaySdk = jsTryStr("reportByPaySdk", responseObj);
                    LogUtil.i("XBLSHIZI_PAY", "oppo联运日志->OPPO支付结果 errCode:" + errCode + ", msg:" + errMsg + ", payChannel:" + payChannel
                            + ", order:" + order + ", prePayToken:" + prePayToken + ", deepLink:" + deepLink + ", reportByPaySdk:" + reportByPaySdk);
                    // Set before the switch so that the fallback below does not add a second
                    // onFail for a response that was read.
                    parseSuc = true;
                    switch (errCode) {
                        case 1001:
                            if (sdkRunlistener != null) {
                                sdkRunlistener.onSuccess("支付成功");
                            }
                            break;
                        case 1002:
                            if (sdkRunlistener != null) {
                                sdkRunlistener.onFail("订单号重复");
                            }
                            break;
                        case 1004:
                            if (sdkRunlistener != null) {
                                sdkRunlistener.onFail("支付取消");
                            }
                            break;
                        // Any code not listed lands here, including the 0 that jsTryInt returns
                        // for a missing or non-numeric errCode.
                        default:
                            if (sdkRunlistener != null) {
                                sdkRunlistener.onFail("支付失败");
                            }
                            break;
                    }
                } catch (Exception e) {

                }
            }
        }
        if (!parseSuc) {
            if (sdkRunlistener != null) {
                sdkRunlistener.onFail("支付异常");
            }
        }
    }

    public void initOppo(Context context) {
        return;
    }

    public void getOppoPayPrepayToken() {
        return;
    }

    public void getPayStatus(Context context, String bid) {
        return;
    }

    public void Test(Activity activity) {
        return;
    }

    /**
     * Returns null for null or empty input and for any text JSONObject rejects, so callers must
     * handle null.
     */
    public JSONObject strTryJSONObject(String content) {
        JSONObject obj = null;
        try {
            if (TextUtils.isEmpty(content)) {
                return obj;
            }
            obj = new JSONObject(content);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Returns 0 when the key is missing, the value is null or the text "null", the value is not
     * numeric, or js itself is null. getString runs first because a JSON null reads from getString
     * as "null". A numeric string such as "5" still parses to 5.
     */
    public static int jsTryInt(String key, JSONObject js) {
        int ret = 0;
        try {
            if (js.getString(key).equals("null")) { // 兼容服务端传null的情况
                return ret;
            }
            ret = js.getInt(key);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Returns "" for a missing key, a null js, or a value whose text is "null", so JSON null and
     * the literal string "null" both read as empty. Numbers come back as their text, e.g. 1001 as
     * "1001".
     */
    public static String jsTryStr(String key, JSONObject js) {
        String ret = "";
        try {
            ret = js.getString(key);
            if (ret.equals("null")) { // 兼容服务端传null的情况
                ret = "";
            }
        } catch (Exception e) {
        }
        return ret;
    }
}
