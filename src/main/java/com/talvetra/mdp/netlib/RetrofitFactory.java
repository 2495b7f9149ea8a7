/*
 * Static entry point that stores one HttpConfig and wires it into the HttpClient singleton. init
 * must run before getApi: it stores the config, initialises HttpClient, adds a download event
 * listener to the OkHttp builder and rebuilds the client. The other accessors forward to the
 * stored config and return empty, false or null until one is set.
 */
package com.talvetra.mdp.netlib;

import android.graphics.Bitmap;

import com.talvetra.mdp.netlib.download.DownloadConnection;
import com.talvetra.mdp.netlib.http.HttpClient;
import com.talvetra.mdp.netlib.http.HttpConfig;
import com.talvetra.mdp.netlib.util.NetError;

import java.util.HashMap;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

public class RetrofitFactory {

    // 配置
    private static HttpConfig mConfig;

    public static void init(HttpConfig httpConfig) {
        setConfig(httpConfig);
        HttpClient.getInstance().init(httpConfig);
        OkHttpClient.Builder builder = HttpClient.getInstance().getHttpBuilder();
        //添加DownloadEventListener
        builder.eventListener(new DownloadConnection.DownloadEventListener());
        // 设置builder
        HttpClient.getInstance().buildHttp(builder);
    }

    /**
     * Header的接入方创建的
     */
    public static void setCookie(CookieJar cookieJar) {
        HttpClient.getInstance().buildHttp(HttpClient.getInstance().getHttpBuilder().cookieJar(cookieJar));
    }

    /**
     * 接入方用来创建对应的API示例
     */
    public static <T> T getApi(Class<T> clz) {
        // Each call creates a new proxy from HttpClient's current Retrofit instance.
        return HttpClient.getInstance().getRetrofit().create(clz);
    }

    /**
     * 获取baseurl
     */
    public static String getBaseUrl() {
        if (mConfig == null)
            return "";
        return mConfig.getBaseUrl();
    }

    public static boolean isSpamImage(Bitmap bitmap) {
        // Without a config, no image is treated as spam.
        return mConfig != null && mConfig.isSpamImage(bitmap);
    }

    public static NetError handleError(Throwable e, boolean show) {
        if (mConfig != null) {
            return mConfig.handleError(e, show);
        }
        // Callers must null-check the result, since no config means no NetError.
        return null;
    }

    /**
     * Header and common params are null, not empty, before a config exists.
     */
    public static HashMap<String, String> getHeader() {
        if (mConfig != null)
            return mConfig.getHeader();
        return null;
    }

    public static HashMap<String, String> getCommonParams() {
        if (mConfig != null)
            return mConfig.getCommonParams();
        return null;
    }

    public static HttpConfig getConfig() {
        return mConfig;
    }

    /**
     * Replaces the config without reinitialising HttpClient, unlike init.
     */
    public static void setConfig(HttpConfig mConfig) {
        RetrofitFactory.mConfig = mConfig;
    }

}
