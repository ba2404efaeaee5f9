package com.norvomex.main.basiclibrary;

/**
 * 华为用于页面提示的相关接口
 */
public class HuaweiBusinessActions {
    // 初始化华为sdk结果
    public void onInitHmsSdkResult(boolean result, String errMsg) { }

    // 获取支付结果
    public void onGetPayResult(boolean result) { }

    // 查询内购订单信息失败
    public void onQueryPurchasesFail(String errMsg) { }

    // 查询内购订单信息成功
    public void onQueryPurchases(String inAppPurchaseData, String inAppPurchaseDataSignature) {}

    // 查询内购订单信息失败万一有数据，写log
    public void onQueryPurchasesWritelog(String log) { }

    // 登录结果
    public void onLoginResult(boolean result, String openId) { }

    // 校验通过，开始查询并补单
    public void onCheckOrderLostAndMakeGood(boolean result, String inAppPurchaseData, String inAppSignature) {}

    // 开始发货
    public void onStartDeliverProduct(boolean result, String purchaseToken, String tmpProductId) { }

    // 发货时发生异常
    public void onStartDeliverProductException(String errMsg) { }

    // 发货时验证参数失败
    public void onStartDeliverProductDoCheckFail() { }

    // 该商品已经购买过
    public void onHuaweiPayCompleteFailOwned() { }

    // 支付完成结果
    public void onHuaweiPayComplete(boolean result, String errMsg) { }

    // 检查用户登录结果
    public void onCheckHuaweiLoginResult(boolean result) { }

    // 检查用户支付结果
    public void onCheckHuaweiPayResult(int result, String inAppPurchaseData, String inAppDataSignature) { }

    // 华为认证返回结果
    public void onParseAuthResult(String openId) {}
}
