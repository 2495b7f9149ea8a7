/*
 * Sends form-encoded POST requests through one of two lazily built, shared OkHttp clients and
 * retries transport failures. doPost drives the loop: the first attempt goes through the plain
 * client, every later attempt through the client with the custom DNS resolver, and each attempt
 * calls doRealPost to build the form body, headers and request. A 2xx response is returned to the
 * caller still open. A non-2xx status fails at once without retry, while other exceptions are
 * retried up to four attempts or thirty seconds, with a one-second pause between attempts. Trace
 * events are reported at each stage when a callback is given.
 */
package com.talvetra.utils.network;

import com.talvetra.encrypt.MDString;
import com.talvetra.hdata.android.MDevice;
import com.talvetra.utils.device.MDeviceKit;
import com.talvetra.utils.device.ParameterHolder;
import com.talvetra.utils.network.exception.HttpBaseException;
import com.talvetra.utils.network.exception.HttpResponseStatusErrorException;
import com.talvetra.utils.tools.TraceCallBack;
import com.talvetra.utils.tools.TraceData;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtils {

    /**
     * Fallback used when neither the configuration nor a listener list supplies a factory; every
     * call gets the no-op listener.
     */
    private static final EventListener.Factory DEFAULT_EVENT_LISTENER_FACTORY = new EventListener.Factory() {
        @Override
        public EventListener create(Call call) {
            return EventListener.NONE;
        }
    };

    private static ArrayList<EventListener> createDnsEventListenerList() {
        ArrayList<EventListener> eventListenerList = new ArrayList<>();
        eventListenerList.add(new HttpDnsEventListener());

        return eventListenerList;
    }

    /**
     * Prefers a factory from MDevice.config when config exists and returns one. Otherwise it wraps
     * the list's first element, or falls back to the no-op factory for a null or empty list. The
     * wrapper hands the same listener instance to every call, so that listener sees events from
     * all concurrent calls of its client.
     */
    private static EventListener.Factory getEventListenerFactory(final ArrayList<EventListener> eventListenerList) {

        EventListener.Factory eventListenerFactory = MDevice.config != null ? MDevice.config.getOkhttpEventListenerFactory(eventListenerList) : null;

        if (eventListenerFactory == null) {
            if (eventListenerList != null && !eventListenerList.isEmpty()) {
                eventListenerFactory = new EventListener.Factory() {
                    @Override
                    public EventListener create(Call call) {
                        return eventListenerList.get(0);
                    }
                };
            } else {
                eventListenerFactory = DEFAULT_EVENT_LISTENER_FACTORY;
            }
        }

        return eventListenerFactory;
    }

    /**
     * Seconds; the same value is applied to both clients.
     */
    private static final int MAX_CON_TIMEOUT = 15;

    private static final int MAX_READ_TIMEOUT = 15;

    /**
     * Created on first use and then reused; volatile so the double-checked locking in the getters
     * publishes a fully built client.
     */
    private volatile static OkHttpClient mOkHttpClient;

    private volatile static OkHttpClient mOkHttpClientDNS;

    private static OkHttpClient getOkHttpClient() {
        if (mOkHttpClient == null) {
            // Both getters lock the same class monitor, so building one client briefly blocks the
            // first access to the other.
            synchronized (HttpUtils.class) {
                if (mOkHttpClient == null) {

                    mOkHttpClient = new OkHttpClient()
                            .newBuilder()
                            .connectTimeout(MAX_CON_TIMEOUT, TimeUnit.SECONDS)
                            .readTimeout(MAX_READ_TIMEOUT, TimeUnit.SECONDS)
                            .protocols(Collections.unmodifiableList(Arrays.asList(Protocol.HTTP_1_1, Protocol.HTTP_2)))
                            .proxy(Proxy.NO_PROXY)
                            .eventListenerFactory(
                                    getEventListenerFactory(null)
                            )
                            .build();
                }
            }
        }
        return mOkHttpClient;
    }

    /**
     * Same timeouts, protocols and proxy as the plain client, plus the HttpDnsImpl resolver and a
     * factory built from the DNS listener list; doPost uses it only for attempts after the first.
     */
    private static OkHttpClient getOkHttpClientDNS() {
        if (mOkHttpClientDNS == null) {
            synchronized (HttpUtils.class) {
                if (mOkHttpClientDNS == null) {

                    mOkHttpClientDNS = new OkHttpClient()
                            .newBuilder()
                            .connectTimeout(MAX_CON_TIMEOUT, TimeUnit.SECONDS)
                            .readTimeout(MAX_READ_TIMEOUT, TimeUnit.SECONDS)
                            .protocols(Collections.unmodifiableList(Arrays.asList(Protocol.HTTP_1_1, Protocol.HTTP_2)))
                            .dns(new HttpDnsImpl())
                            .proxy(Proxy.NO_PROXY)
                            .eventListenerFactory(
                                    getEventListenerFactory(createDnsEventListenerList())
                            )
                            .build();
                }
            }
        }
        return mOkHttpClientDNS;
    }

    /**
     * Together with MAX_REPEAT_TIME this bounds doPost to at most four attempts, and no further
     * attempt is started once thirty seconds have passed since the first.
     */
    private static final int MAX_TRY_COUNT = 4;
    private static final long MAX_REPEAT_TIME = 30 * 1000;//ms

    /**
     * Blocks the calling thread for the whole exchange, including the pauses between attempts. On
     * success the caller owns the returned response and must close its body.
     */
    public static Response doPost(String serviceIdName, String postText, ParameterHolder parameterHolder, TraceCallBack traceCallBack) throws Exception {
        Response response = null;
        if (traceCallBack != null) {
            traceCallBack.onTraceCallBack(MDeviceKit.getUploadLogTag(), TraceData.constructTraceData(TraceData.LogNode.PREPARE_TO_SEND_NETWORK_REQUEST, parameterHolder, ""));
        }
        long start = System.currentTimeMillis();
        int tryCount = 1;
        while (tryCount <= MAX_TRY_COUNT) {
            try {
                try {
                    if (traceCallBack != null) {
                        traceCallBack.onTraceCallBack(MDeviceKit.getUploadLogTag(), TraceData.constructTraceData(TraceData.LogNode.SEND_NETWORK_REQUEST_TIMES, parameterHolder, "", tryCount));
                    }
                    // Attempt 1 uses delegate 0 (plain client); attempts 2 to 4 use delegate 1
                    // (DNS client).
                    response = (tryCount > 1) ? doRealPost(serviceIdName, postText, parameterHolder, 1) : doRealPost(serviceIdName, postText, parameterHolder, 0);
                    int code = response.code();
                    if (code >= 200 && code <= 299) {
                        if (traceCallBack != null) {
                            traceCallBack.onTraceCallBack(MDeviceKit.getUploadLogTag(), TraceData.constructTraceData(TraceData.LogNode.NETWORK_REQUEST_SUCCESSFUL_TIMES, parameterHolder, "", tryCount));
                        }
                        return response;
                    } else {
                        // Thrown here so the catch below can trace it; a bad status is treated as
                        // final and is not retried.
                        throw new HttpResponseStatusErrorException(code);
                    }
                } catch (HttpResponseStatusErrorException e) {
                    if (traceCallBack != null) {
                        traceCallBack.onTraceCallBack(MDeviceKit.getUploadLogTag(), TraceData.constructTraceData(TraceData.LogNode.NETWORK_REQUEST_FAILED_TIMES, parameterHolder, MDString.decode(new byte[]{}) + e.getMessage(), tryCount));
                    }
                    throw e;
                } catch (Error e) {
                    throw e;
                } catch (Throwable e) {
                    // Worked trace: attempt 4 fails, tryCount becomes 5, which exceeds 4, so the
                    // exception is rethrown. Earlier failures sleep and retry unless more than 30
                    // s have elapsed since start. The traced attempt number is tryCount - 1, the
                    // attempt that just failed.
                    tryCount++;
                    if (tryCount > MAX_TRY_COUNT || (System.currentTimeMillis() - start) > MAX_REPEAT_TIME) {
                        if (traceCallBack != null) {
                            traceCallBack.onTraceCallBack(MDeviceKit.getUploadLogTag(), TraceData.constructTraceData(TraceData.LogNode.REQUEST_TIMED_OUT, parameterHolder, MDString.decode(new byte[]{}) + e.getMessage(), tryCount - 1));
                        }
                        throw e;
                    } else {
                        if (traceCallBack != null) {
                            traceCallBack.onTraceCallBack(MDeviceKit.getUploadLogTag(), TraceData.constructTraceData(TraceData.LogNode.WAIT_ONE_SECOND_AND_REQUEST_AGAIN, parameterHolder, MDString.decode(new byte[]{}) + e.getMessage(), tryCount - 1));
                        }
                        // An interrupt during this pause escapes as InterruptedException through
                        // the outer catch.
                        Thread.sleep(1000);
                    }
                }
            } catch (Throwable e) {
                // Closes the body of a failing response, such as a non-2xx one, before the
                // exception propagates.
                if (response != null && response.body() != null) {
                    response.body().close();
                }
                throw e;
            }
            // release the previous attempt's body before retrying
            if (response != null && response.body() != null) {
                response.body().close();
            }
        }
        if (traceCallBack != null) {
            traceCallBack.onTraceCallBack(MDeviceKit.getUploadLogTag(), TraceData.constructTraceData(TraceData.LogNode.NETWORK_REQUEST_FAILED, parameterHolder, MDString.decode(new byte[]{})));
        }
        throw new HttpBaseException(MDString.decode(new byte[]{}));
    }

    /**
     * delegate selects the client: 0 for plain, 1 for DNS; any other value ends in
     * IllegalStateException after the request is built. Form fields and headers are filled from
     * parameterHolder and the SDK version, and one header value is a fixed prefix followed by
     * parameterHolder.sessionid.
     */
    private static Response doRealPost(String serviceIdName, String postText, ParameterHolder parameterHolder, int delegate) throws Exception {
        FormBody body = new FormBody.Builder()
                .add(MDString.decode(new byte[]{}), postText)
                .add(MDString.decode(new byte[]{}), parameterHolder.clientName)
                .add(MDString.decode(new byte[]{}), MDString.decode(new byte[]{}))
                .add(MDString.decode(new byte[]{}), MDeviceKit.getSDKVersion())
                .build();
        OkHttpClient okHttpClient = null;

        switch (delegate) {
            case 0:
                okHttpClient = getOkHttpClient();
                break;
            case 1:
                okHttpClient = getOkHttpClientDNS();
                break;
            default:
                break;
        }

        // url() rejects a malformed address with IllegalArgumentException, which doPost treats as
        // a transport failure and retries.
        Request request = new Request.Builder()
                .url(serviceIdName)
                .header(MDString.decode(new byte[]{}), MDString.decode(new byte[]{}))
                .header(MDString.decode(new byte[]{}), MDString.decode(new byte[]{}))
                .header(MDString.decode(new byte[]{}), MDString.decode(new byte[]{}))
                .header(MDString.decode(new byte[]{}), parameterHolder.userAgent)
                .header(MDString.decode(new byte[]{}), MDString.decode(new byte[]{}))
                .header(MDString.decode(new byte[]{}), MDString.decode(new byte[]{}) + parameterHolder.sessionid)
                .post(body)
                .build();

        if (okHttpClient == null) {
            throw new IllegalStateException(MDString.decode(new byte[]{}));
        }

        // Synchronous call: network failures surface as IOException, and any received response is
        // returned whatever its status.
        return okHttpClient.newCall(request).execute();
    }
}
