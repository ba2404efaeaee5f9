/*
 * Sends asynchronous GET and POST requests through one shared OkHttpClient and hands each result
 * to an OnNetCallBack on the main thread. getInstance creates the single instance lazily, and init
 * builds the client once, so get and post depend on getInstance having run first. For GET,
 * parameters are URL-encoded into a query string. For POST, parameters go into a form body. In
 * both cases the whole response body is read as a string on OkHttp's worker thread and then posted
 * through mainHandler. TLS uses the platform's default trust manager and default hostname
 * verifier.
 */
package com.dorronex.xblliteracy.net;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.dorronex.xblliteracy.util.LogUtil;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * okhttp实现的网络请求
 */
public class OkhttpRequest {
    /**
     * Static, so every instance shares it. It stays null until init first runs, and get and post
     * dereference it without a check.
     */
    static OkHttpClient client;
    /**
     * Set on the first getInstance call and returned by every later call.
     */
    private static OkhttpRequest okhttpRequest;
    /**
     * Bound to the main looper, so Runnables posted here run on the UI thread instead of OkHttp's
     * background callback thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Creates the instance and builds the client on the first call. A failure inside
     * getSafeOkHttpClient leaves this method as a RuntimeException.
     */
    public static OkhttpRequest getInstance() {
        if (okhttpRequest == null) {
            okhttpRequest = new OkhttpRequest();
            okhttpRequest.init();
        }
        return okhttpRequest;
    }

    private void init() {
        // The client field is static and may already exist from an earlier instance, so it is
        // built only once.
        if (client == null) {
            client = getSafeOkHttpClient();
        }
    }

    /**
     * get请求
     */
    public void get(String url, Map<String, String> params, final OnNetCallBack networkCallBack) {
        // A null url returns silently, and the callback is never invoked.
        if (url == null) {
            return;
        }
        // Appends key=value& for each entry in the map's iteration order, encoding both parts with
        // Uri.encode; a null value becomes key= with nothing after it. Example: {a:"1", b:null}
        // gives url?a=1&b= once the trailing & is removed below.
        if (params != null && params.size() > 0) {
            url = url + "?";
            for (String key : params.keySet()) {
                if (params.get(key) == null) {
                    url = url + Uri.encode(key) + "=" + "&";
                } else {
                    url = url + Uri.encode(key) + "=" + Uri.encode(params.get(key)) + "&";
                }
            }
            if (url.endsWith("&")) {
                url = url.substring(0, url.length() - 1);
            }
        }
        final Request request = new Request.Builder()
                .get()
                .url(url)
                .build();
        // enqueue returns at once, and OkHttp calls this Callback on a worker thread, so every
        // outcome is reposted to mainHandler before the caller sees it.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Connection errors, timeouts and cancellations reach the caller only as the
                // exception message, which can be null.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != networkCallBack) {
                            networkCallBack.onFailure(e.getMessage());
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    // Reads the entire body on the worker thread. The HTTP status code is not
                    // examined, so any response whose body can be read goes to onSuccess.
                    final String data = response.body().string();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != networkCallBack) {
                                networkCallBack.onSuccess(data);
                            }
                        }
                    });
                } catch (final IOException e) {
                    // A failure while reading the body is reported through onFailure and also
                    // printed.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != networkCallBack) {
                                networkCallBack.onFailure(e.getMessage());
                            }
                        }
                    });
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * post请求
     */
    public void post(String url, Map<String, String> params, final OnNetCallBack networkCallBack) {
        // As in get, a null url returns without calling back.
        if (url == null) {
            return;
        }
        LogUtil.d("debug", LogUtil.DEBUG + "");
        FormBody.Builder builder = new FormBody.Builder();
        // Null values are sent as empty form fields instead of being skipped, so every key in the
        // map reaches the server.
        if (params != null && params.size() > 0) {
            for (String key : params.keySet()) {
                if (params.get(key) == null) {
                    builder.add(key, "");
                } else {
                    builder.add(key, params.get(key));
                }
            }
        }
        FormBody body = builder.build();
        Request request = new Request.Builder().url(url).post(body).build();
        // Unlike get, the null check on the callback happens before posting, so nothing is queued
        // on the main thread when no callback was given.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                if (null != networkCallBack) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            networkCallBack.onFailure(e.getMessage());
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    final String data = response.body().string();
                    if (null != networkCallBack) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                networkCallBack.onSuccess(data);
                            }
                        });
                    }
                } catch (final IOException e) {
                    if (null != networkCallBack) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                networkCallBack.onFailure(e.getMessage());
                            }
                        });
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Both methods are invoked on the main thread. onFailure receives only a message string, not
     * the exception.
     */
    public interface OnNetCallBack {
        void onSuccess(String response);

        void onFailure(String error);
    }

    // 使用系统默认的证书验证机制
    private static OkHttpClient getSafeOkHttpClient() {
        // Initialising the TrustManagerFactory with a null KeyStore selects the platform's default
        // trust store. Any exception during setup is wrapped in a RuntimeException and thrown to
        // the caller.
        try {
            // 使用系统默认的证书验证机制，而不是完全跳过验证
            TrustManagerFactory trustManagerFactory = 
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            
            // 获取默认的TrustManager
            X509TrustManager defaultTrustManager = null;
            // OkHttp's sslSocketFactory overload needs an X509TrustManager, so the loop keeps the
            // first one offered and stops.
            for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    defaultTrustManager = (X509TrustManager) tm;
                    break;
                }
            }
            
            // 没有默认的X509TrustManager时，使用自定义的TrustManager作为后备
            final X509TrustManager trustManager = defaultTrustManager != null ? 
                    defaultTrustManager : new SafeTrustManager();
                    
            // The same trust manager is given to the SSLContext and to the OkHttp builder, which
            // takes it together with the socket factory.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { trustManager }, 
                    new SecureRandom());
            
            return new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            // 使用默认的主机名验证，而不是返回true
                            HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                            // Delegates to the platform's default verifier, which matches the
                            // hostname against the server certificate.
                            return defaultVerifier.verify(hostname, session);
                        }
                    })
                    .build();
                    
        } catch (Exception e) {
            // 安全配置失败时抛出异常让调用者处理
            throw new RuntimeException("Failed to create secure HTTP client", e);
        }
    }
    
    // 委托给系统TrustManager的TrustManager实现
    private static class SafeTrustManager implements X509TrustManager {
        /**
         * Null when the factory lookup throws or offers no X509TrustManager. In that case every
         * check below rejects.
         */
        private X509TrustManager systemTrustManager;
        
        /**
         * Repeats the same default-store lookup as getSafeOkHttpClient. An exception leaves the
         * delegate null instead of propagating out of the constructor.
         */
        public SafeTrustManager() {
            try {
                TrustManagerFactory factory = 
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                
                for (TrustManager tm : factory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        systemTrustManager = (X509TrustManager) tm;
                        break;
                    }
                }
            } catch (Exception e) {
                // 无法获取系统TrustManager
                systemTrustManager = null;
            }
        }
        
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) 
                throws CertificateException {
            // Without a delegate, certificates are rejected instead of accepted.
            if (systemTrustManager != null) {
                systemTrustManager.checkClientTrusted(chain, authType);
            } else {
                // 没有系统TrustManager时拒绝证书
                throw new CertificateException("No system trust manager available");
            }
        }
        
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) 
                throws CertificateException {
            if (systemTrustManager != null) {
                systemTrustManager.checkServerTrusted(chain, authType);
            } else {
                // 没有系统TrustManager时拒绝证书
                throw new CertificateException("No system trust manager available");
            }
        }
        
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // With no delegate, an empty array is returned, so no issuer is advertised.
            if (systemTrustManager != null) {
                return systemTrustManager.getAcceptedIssuers();
            }
            return new X509Certificate[0];
        }
    }
    
    // 不安全的版本，信任所有证书（未被使用）
    private static OkHttpClient getUnsafeOkHttpClient() {
        try {
            // 创建一个信任所有证书的 TrustManager
            final TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[]{};
                        }
                    }
            };

            // 安装 TrustManager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            final SSLSocketFactory sslSocketFactory =
                    sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });

            return builder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
