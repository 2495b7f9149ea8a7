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
        WebView deadView = mWebView != null ? mWebView : view;
        if(deadView != null){
            ViewParent viewParent = deadView.getParent();
            // The dead view is taken out of its parent, if it has one, and destroyed. Clearing the
            // field drops the stored view.
            if(viewParent instanceof ViewGroup){
                ((ViewGroup)viewParent).removeView(deadView);
            }
            deadView.destroy();
            mWebView = null;
        }

        // Returning true reports the crash as handled; the dead view is destroyed above, so the
        // app process keeps running.
        return true;
    }
}
