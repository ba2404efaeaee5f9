/*
 * Holds the broadcast action string that carries OPPO payment results.
 */
package com.dorronex.xblliteracy.payment;

public class OppoConst {
    public static final String ACTION_OPPOPAYRESULT_CALLBACK = "nearme.pay.response";// 接收Oppo支付结果消息
}
