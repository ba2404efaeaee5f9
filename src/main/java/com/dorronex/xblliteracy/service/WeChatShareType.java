/*
 * Share kinds chosen by position in WeChatService.share: 0 text, 1 image, 2 webpage.
 */
package com.dorronex.xblliteracy.service;

public enum WeChatShareType {
    Text,
    Image,
    Webpage
}
