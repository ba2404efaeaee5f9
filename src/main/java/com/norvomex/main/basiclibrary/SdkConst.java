/*
 * Holds the names of classes and methods that other code resolves by reflection, plus integer
 * request and result codes. A class-name constant is paired with method-name constants, as
 * BasicService pairs CLASS_LOGUTIL_SERVICE with the i/d/w/e names. Renaming a target class or
 * method without updating its string here makes the reflective call fail at run time, not at
 * compile time. All values are compile-time constants, so callers inline them, and changing one
 * means recompiling its users.
 */
package com.norvomex.main.basiclibrary;

/**
 * 记录软件中Java层用到的常量
 */
public final class SdkConst {

    public static final int IS_LOG = 1;

    // 调用LogUtil
    public static final String ilogMethod = "i";
    public static final String dlogMethod = "d";
    public static final String wlogMethod = "w";
    public static final String elogMethod = "e";

    /**
     * BasicService both calls this class's log methods and reads its LOG_DEBUG, DEBUG and
     * SANDBOX_DEBUG fields.
     */
    public static final String CLASS_LOGUTIL_SERVICE = "com.dorronex.xblliteracy.util.LogUtil";

    // 调用Xiaobanlong的Cocos代码
    public static final String onWriteToCocosFileMethod = "onWriteToCocosFile";
    /**
     * Used by the three-argument writeToCocosFile; its target must accept (String, boolean, int).
     */
    public static final String onWriteToCocosFileOnGlThreadMethod = "onWriteToCocosFileOnGlThread";

    /**
     * Both writeToCocosFile overloads resolve their target methods on this class.
     */
    public static final String CLASS_NORVOMEX_SERVICE = "com.norvomex.main.Norvomex";

    // 初始化umeng
    public static final String METHOD_UMINITSDKHELPER_PREINIT = "preInit";
    public static final String METHOD_UMINITSDKHELPER_INIT = "init";
    public static final String CLASS_UMINITSDKHELPER = "com.norvomex.main.sdklibrary.umeng.UMInitSDKHelper";

    // 小米支付
    public static final String startXiaomiAutoPayMethod = "startXiaomiAutoPay";
    public static final String startXiaomiManualPayMethod = "startXiaomiManualPay";
    public static final String queryPurchasesMethod = "queryPurchases";
    public static final String dealWithPaymentResultMethod = "dealWithPaymentResult";

    public static final String initXiaomiSdkMethod = "initXiaomiSdk";
    public static final String CLASS_XIAOMI_SERVICE = "com.norvomex.main.sdklibrary.XiaomiService";
    /**
     * Request code for the withholding payment flow. 30033 and 30034 below are result codes for an
     * already signed device, and the second one also means charging failed.
     */
    public static final int REQ_CODE_WITHHOLDING = 30001;// 请求支付码
    public static final int WITHHOLDING_HAS_SIGNED = 30033; // 设备签约成功（用户已经签过这个产品了）
    public static final int WITHHOLDING_HAS_SIGNED_BUT_PAY_FAILED = 30034; // 设备签约成功（用户已经签过这个产品了）但计费失败

    public static final int REQ_CODE_LOGIN = 2001;// 登录码

    // OPPO
    public static final int REQ_CODE_BUYWITHPRICE = 4001;// 购买
    /**
     * OPPO purchase request codes 4001, 4002 and 4005. Each request code in this class differs
     * from every other one, so none of them collide.
     */
    public static final int REQ_CODE_BUY = 4002;// 购买
    public static final int REQ_CODE_BUYWITHPRICE_CONTINUE = 4005;// 购买
    public static final int ORDER_STATE_DEFAULT_CODE = 1;
    /**
     * Order states: 0 is success, 1 is default, -1 is failed, 60000 is cancelled and 60051 means
     * the product is already owned.
     */
    public static final int ORDER_STATE_SUCCESS = 0;
    public static final int ORDER_STATE_CANCEL = 60000;
    public static final int ORDER_STATE_FAILED = -1;
    public static final int ORDER_PRODUCT_OWNED = 60051;
    public static final String initOppoAdSdkMethod = "initOppoAdSdk";
    public static final String CLASS_OPPO_SERVICE = "com.norvomex.main.sdklibrary.oppo.OppoService";
    public static final String CLASS_OPPO_AD_SERVICE = "com.norvomex.main.sdklibrary.oppoad.OppoAdService";

    // HUAWEI
    public static final String initHuaweiSdkMethod = "initHuaweiSdk";
    public static final String createProductOrderIntentMethod = "createProductOrderIntent";
    public static final String getPayResultMethod = "getPayResult";
    public static final String obtainOwnedPurchasesMethod = "obtainOwnedPurchases";
    public static final String obtainOwnedPurchaseRecordMethod = "obtainOwnedPurchaseRecord";
    public static final String initHmsSdkMethod = "initHmsSdk";
    public static final String startLoginMethod = "startLogin";
    public static final String getProductInfoMethod = "getProductInfo";
    public static final String deliverProductMethod = "deliverProduct";
    public static final String startDeliverProductMethod = "startDeliverProduct";
    public static final int REQUEST_CODE_SIGN_IN = 1000;
    public static final int REQUEST_SIGN_IN_LOGIN = 1002;// 登录码
    public static final int REQUEST_SIGN_IN_LOGIN_CODE = 1003;
    public static final String CLASS_HUAWEI_SERVICE = "com.norvomex.main.sdklibrary.HuaweiService";

    // 初始化绑定applicaton
    public static final String setApplicationMethod = "setApplication";

    // 荣耀
    public static final int REQUEST_CODE_HONOR_PAY = 100001;
    /**
     * The method names listed under this Honor class name include OPPO and Huawei ones, such as
     * oppoAuth and startHuaweiPay.
     */
    public static final String CLASS_HONOR_SERVICE = "com.norvomex.main.sdklibrary.hihonor.HonorService";
    public static final String initHonorSdkMethod = "initHonorSdk";
    public static final String oppoAuthMethod = "oppoAuth";
    /**
     * Reflection looks up the string, not the constant's name, so the string must match the target
     * method character for character.
     */
    public static final String oppoPayMethod = "oppoPayPreOder";
    public static final String startHuaweiLoginMethod = "startHuaweiLogin";
    public static final String startHonorLoginMethod = "startHonorLogin";
    public static final String startHuaweiPayMethod = "startHuaweiPay";
    public static final String signInNewWayMethod = "signInNewWay";
    public static final String isLoginMethod = "isLogin";
    public static final String checkOrderLostAndMakeGoodMethod = "checkOrderLostAndMakeGood";
    public static final String checkEnviromentAlreadyMethod = "checkEnviromentAlready";
    public static final String checkHuaweiLoginResultMethod = "checkHuaweiLoginResult";
    public static final String checkHuaweiPayResultMethod = "checkHuaweiPayResult";
    public static final String parseAuthResultMethod = "parseAuthResult";

    // 更新
    public static final String checkUpdateMethod = "checkUpdate";
    public static final String setOnAlertListenerMethod = "setOnAlertListener";

    // 广告
    public static final String getInterstitialAdECPMMethod = "getInterstitialAdECPM";
    public static final String loadInterstitialAdMethod = "loadInterstitialAd";
    public static final String showInterstitialAdMethod = "showInterstitialAd";
    public static final String destroyInterstitialAdMethod = "destroyInterstitialAd";
    public static final String notifyBidWinMethod = "notifyBidWin";
    public static final String notifyBidLossMethod = "notifyBidLoss";
}
