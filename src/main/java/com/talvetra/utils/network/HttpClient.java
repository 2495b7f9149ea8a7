/*
 * Holds one upload URL and body and posts them through HttpUtils.doPost, returning the response
 * body as text. Failures do not propagate: they are reported as NETWORK_REQUEST_EXCEPTION through
 * the trace callback and doPost returns whatever was read, usually an empty string.
 */
package com.talvetra.utils.network;

import com.talvetra.encrypt.MDString;
import com.talvetra.utils.device.MDeviceKit;
import com.talvetra.utils.device.ParameterHolder;
import com.talvetra.utils.tools.TraceCallBack;
import com.talvetra.utils.tools.TraceData;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpClient 
{
    private final String posturl;
    private final String data;

    public HttpClient(String posturl, String data) {
        this.posturl = posturl;
        this.data = data;
    }

    /**
     * Returns an empty string when the response or its body is null, or when any step throws.
     */
    public String doPost(ParameterHolder holder, TraceCallBack traceCallBack) {
        StringBuilder result = new StringBuilder();
        Response response = null;

        try {
            response = HttpUtils.doPost(posturl, data, holder, traceCallBack);
            if (response != null) {
                ResponseBody body = response.body();
                if (body != null) {
                    try {
                        result.append(body.string());
                    } finally {
                        // The finally closes the body even if reading it throws; that exception
                        // then reaches the catch, which closes it again quietly.
                        body.close();
                    }
                }
            }
        } catch (Exception e) {
            if (traceCallBack != null) {
                traceCallBack.onTraceCallBack(MDeviceKit.getUploadLogTag(), TraceData.constructTraceData(TraceData.LogNode.NETWORK_REQUEST_EXCEPTION, holder, MDString.decode(new byte[]{}) + e.getMessage())
                );
            }

            // Only the failure path calls this, because the success path already closed the body
            // above.
            closeResponseQuietly(response);

        }

        return result.toString();
    }

    private static void closeResponseQuietly(Response response) 
    {
        if (response == null) {
            return;
        }

        ResponseBody body = response.body();
        if (body != null) {
            try {
                body.close();
            } catch (Exception ignored) {
            }
        }
    }
}
