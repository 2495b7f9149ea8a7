package com.talvetra.welrenix;

import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LollipopDNSWebViewClient extends WebViewClient {

    private boolean enableWebDns;
    private WebView mWebView;

    public LollipopDNSWebViewClient(boolean enableWebDns) {
        this.enableWebDns = enableWebDns;
    }
    public LollipopDNSWebViewClient(boolean enableWebDns, WebView mWebView) {
        this.enableWebDns = enableWebDns;
        this.mWebView = mWebView;
    }

    /**
     * This is not an override. Passing a null body means the handler runs without request body
     * bytes.
     */
    public WebResourceResponse shouldInterceptRequest(WebView view,
            WebResourceRequest request, byte[] body) {
        if (enableWebDns) {
            WebResourceResponse response = WebDNSHandler.handleInterceptRequest(body, view, request);
            // A null response from the handler falls through to the default WebView loading.
            if (response != null) {
                return response;
            }
        }
        // 默认的拦截方式(用URL读取网络流)
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return shouldInterceptRequest(view, request, null);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if(mWebView != null){
            ViewParent viewParent = mWebView.getParent();
            // The view is destroyed only after it has been detached from its parent. Clearing the
            // field makes a repeated callback do nothing.
            if(viewParent instanceof ViewGroup){
                ((ViewGroup)viewParent).removeView(mWebView);
                mWebView.destroy();
                mWebView = null;
            }
        }

        // Returning true reports the crash as handled, so the app process keeps running even when
        // no view was cleaned up.
        return true;
    }
}
