// Stand-in for the XiaoDu device SDK's link-clicked event payload: just the link url.
package com.baidu.duer.bot.event.payload;

public class LinkClickedEventPayload {
    public String url;
}
