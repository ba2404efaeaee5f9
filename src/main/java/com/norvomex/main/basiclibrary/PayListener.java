/*
 * Callback reporting whether a payment succeeded, plus a message.
 */
package com.norvomex.main.basiclibrary;

public interface PayListener {
    void payResult(boolean success, String message);
}
