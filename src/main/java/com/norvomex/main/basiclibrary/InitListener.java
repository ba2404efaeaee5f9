/*
 * Callback that receives one boolean saying whether initialization succeeded.
 */
package com.norvomex.main.basiclibrary;

public interface InitListener {
    void initResult(boolean initResult);
}
