/*
 * Result callback with three optional outcomes; any method left unimplemented does nothing.
 */
package com.dorronex.xblliteracy.payment.listener;

public interface CallBackListener {

    public default void onSuccess(String message){

    }

    public default void onFail(String message){

    }

    public default void onCancel(String message){

    }
}
