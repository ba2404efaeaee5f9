/*
 * Login callback with a usability flag, error code, message and data.
 */
package com.norvomex.main.basiclibrary;

public interface OppoLoginListener {
    void loginResult(boolean canUse, int errorCode, String msg, String data);
}
