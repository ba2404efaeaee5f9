// Stand-in for the XiaoDu device SDK's account and charge listener (sign-in and purchase answers).
package com.baidu.duer.botsdk;

import com.baidu.duer.bot.directive.payload.AmountInfo;

public interface IAccountChargeMsgListener {
    void onLinkAccountSucceed(String accessToken, String extra);

    void onBuyStatusUpdated(String status, String goodsId, String baiduOrderNo, String outerOrderNo,
                            String unitPrice, String accessToken);

    void onChargeStatusUpdated(String status, AmountInfo amountInfo, AmountInfo amountInfo1, long orderTime,
                               String billId, String orderMsg, String accessToken);
}
