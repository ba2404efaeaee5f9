/*
 * Two-outcome callback carrying an OPPO id on success or an error message.
 */
package com.dorronex.xblliteracy.payment.listener;

public interface GetOppoIdListener {

    public void onSuccess(String oppoId);

    public void onError(String message);
}
