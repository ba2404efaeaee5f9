/*
 * Downloads a whole response body into memory over HttpURLConnection. A malformed URL, a timeout,
 * a non-2xx status or a read error all return null rather than throwing. The connection is
 * disconnected in finally on every path.
 */
package com.dorronex.xblsdkapp.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 从服务器读取文件
 */
public class FileServer {

    /**
     * Applied separately to connecting and to each read, so a slow but steady download can take
     * longer than 10 s in total.
     */
    private static final int TIMEOUT_MS = 10 * 1000;

    /**
     * The body at url, or null on any failure or a non-2xx answer. Blocks: call it off the UI
     * thread.
     */
    public static byte[] getServerFilebytes(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            // Any status outside 200 to 299, a redirect that was not followed for example, returns
            // null.
            if (code < 200 || code >= 300) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8 * 1024];
                int len;
                // Reads in 8 KB chunks until end of stream. The whole body is held in memory, so
                // its size is bounded only by the heap.
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
