/*
 * Login callback with a usability flag, session id, user id and error message.
 */
package com.norvomex.main.basiclibrary;

public interface XmLoginListener {
    void loginResult(boolean canUse, String sessionId, String uid, String errMsg);
}
