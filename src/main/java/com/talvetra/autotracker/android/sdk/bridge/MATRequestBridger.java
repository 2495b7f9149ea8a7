package com.talvetra.autotracker.android.sdk.bridge;

import com.talvetra.autotracker.android.sdk.util.MATHttpUtil;

import java.util.Map;

/**
 * 网络请求中转接口
 * 根据业务需求  覆写该接口以实现对应逻辑
 */
public interface MATRequestBridger {

    /**
     * get请求元素接口
     *
     * @return
     */
    String getElementUrl();

    /**
     * 异步post 接口
     *
     * @param absoluteUrl 请求 url
     * @param stringMap   包含熟悉参数
     * @param callback
     */
    void post(final String absoluteUrl, Map<String, String> stringMap, final MATHttpUtil.AutoTrackHttpCallBack callback);

    /**
     * 同步 post 接口
     *
     * @param absoluteUrl 请求 url
     * @param stringMap   包含熟悉参数
     * @return
     */
    String post(final String absoluteUrl, Map<String, String> stringMap) throws Exception;

    /**
     * 保存埋点的统一域名
     *
     * @return
     */
    String saveUrl();

    /**
     * 保存埋点的统一域名
     *
     * @return
     */
    String saveSchemaUrl();

    /**
     * 验证注册宿主 app data-id 地址
     *
     * @return
     */
    String validateRegistrationUrl();
}
