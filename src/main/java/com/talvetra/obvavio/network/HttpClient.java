/*
 * Sends one form-encoded POST, turns the encrypted reply into text and pulls a data string out of
 * its JSON envelope, with doPost chaining executeRequest, decryptResponse and parseJsonResponse in
 * that order. Transport failures are retried with exponential backoff. The first try goes through
 * a plain OkHttp client and each later one through a second client built with a custom DNS
 * resolver. Both clients are built lazily, held statically and shared by every instance. Each
 * instance keeps its own start time and retry count, which bound the retries and are copied into
 * every HttpBaseException it throws.
 */
package com.talvetra.obvavio.network;

import android.text.TextUtils;

import com.talvetra.obvavio.Coded;
import com.talvetra.obvavio.MMDString;

import java.net.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {
    private final String url;
    private final String requestParams;
    /**
     * Set once at construction, so the 30 s retry window and every reported totalTime are measured
     * from when the object was built, not from when doPost was called.
     */
    private final long startTime;
    /**
     * Counts finished attempts and is never reset, so later stages report the final count and a
     * second doPost on the same instance starts with whatever budget is left.
     */
    private int retryCount = 0;

    /**
     * Number of decoding attempts on the same reply before a DECRYPTION error is thrown.
     */
    private static final int DECRYPT_MAX_RETRY = 2;
    private static final int MAX_TRY_COUNT = 3;
    private static final long MAX_REPEAT_TIME_MS = 30000;
    private static final long BASE_BACKOFF_TIME_MS = 1000;
    private static final int MAX_CON_TIMEOUT = 15;
    private static final int MAX_READ_TIMEOUT = 15;

    /**
     * volatile lets the unsynchronized first null check in the getters see a fully built client
     * published by another thread.
     */
    private static volatile OkHttpClient mOkHttpClient = null;
    private static volatile OkHttpClient mOkHttpClientDNS = null;

    public HttpClient(String url, String requestParams) {
        this.url = url;
        this.requestParams = requestParams;
        this.startTime = System.currentTimeMillis();
        this.retryCount = 0;
    }

    public String doPost() throws HttpBaseException {
        String response = executeRequest();
        String decryptedResponse = decryptResponse(response);
        return parseJsonResponse(decryptedResponse);
    }

    private String executeRequest() throws HttpBaseException {
        Response response = null;
        Exception lastException = null;

        // Both limits are checked only before an attempt starts, so an attempt that begins just
        // inside 30 s can run on past the window for its own connect and read timeouts.
        while (retryCount < MAX_TRY_COUNT && (System.currentTimeMillis() - startTime) <= MAX_REPEAT_TIME_MS) {
            try {
                // Only the first attempt (retryCount 0) uses the default resolver; every retry
                // goes through the custom-DNS client.
                response = doRealPost(retryCount != 0);

                if (response.code() < 200 || response.code() > 299) {
                    throw new HttpBaseException.Builder()
                            .errorType(HttpBaseException.ErrorType.NETWORK)
                            .message(MMDString.decode(new byte[]{}) + response.code())
                            .url(url)
                            .requestParams(requestParams)
                            .statusCode(response.code())
                            .retryCount(retryCount)
                            .totalTime(System.currentTimeMillis() - startTime)
                            .build();
                }

                if (response.body() == null) {
                    throw new HttpBaseException.Builder()
                            .errorType(HttpBaseException.ErrorType.NETWORK)
                            .message(MMDString.decode(new byte[]{}))
                            .url(url)
                            .requestParams(requestParams)
                            .statusCode(response.code())
                            .retryCount(retryCount)
                            .totalTime(System.currentTimeMillis() - startTime)
                            .build();
                }

                // The body is read in full here, before the finally block closes the response.
                return response.body().string();

            } catch (HttpBaseException e) {
                // Status and empty-body errors are rethrown at once with no retry, though the
                // finally still closes the response and bumps the count.
                throw e;
            } catch (Exception e) {
                lastException = e;

                // Computed before the finally increments retryCount, so the waits after failed
                // attempts are 1000, 2000 and 4000 ms. The last wait happens even though the loop
                // then stops.
                long backoffTime = calculateBackoffTime();
                try {
                    Thread.sleep(backoffTime);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and gives up; the exception thrown below still
                    // carries the last transport failure.
                    Thread.currentThread().interrupt();
                    break;
                }
            } finally {
                if (response != null) {
                    response.close();
                }
                retryCount++;
            }
        }

        // Reached when attempts or time run out or the sleep is interrupted. lastException is null
        // only if no attempt ran, for example when the object is more than 30 s old.
        throw createTimeoutException(lastException);
    }

    /**
     * Sends requestParams as the single field of a form body and blocks the calling thread until
     * the server answers or a timeout fires.
     */
    private Response doRealPost(boolean useBackupDns) throws Exception {
        RequestBody params = new FormBody.Builder()
                .add(MMDString.decode(new byte[]{}), requestParams)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .header(MMDString.decode(new byte[]{}), MMDString.decode(new byte[]{}))
                .header(MMDString.decode(new byte[]{}), MMDString.decode(new byte[]{}))
                .header(MMDString.decode(new byte[]{}), MMDString.decode(new byte[]{}))
                .header(MMDString.decode(new byte[]{}), MMDString.decode(new byte[]{}))
                .header(MMDString.decode(new byte[]{}), String.valueOf(params.contentLength()))
                .post(params)
                .build();

        return getHttpClient(useBackupDns).newCall(request).execute();
    }

    private String decryptResponse(String encryptedResponse) throws HttpBaseException {
        Exception decryptException = null;

        // Each pass decodes the same bytes, and a result is accepted as soon as it is non-empty.
        // If both passes yield empty text without throwing, the error is built with a null cause.
        for (int i = 0; i < DECRYPT_MAX_RETRY; i++) {
            try {
                // getBytes and new String both use the platform default charset.
                byte[] decoded = Coded.doCommand(encryptedResponse.getBytes(), 103);
                String result = new String(decoded);

                if (!TextUtils.isEmpty(result)) {
                    return result;
                }
            } catch (Throwable throwable) {
                // Throwable is caught so that Errors from the decoder also lead to another pass
                // and then to a DECRYPTION error rather than escaping.
                decryptException = new Exception(throwable);
            }
        }

        throw new HttpBaseException.Builder()
                .errorType(HttpBaseException.ErrorType.DECRYPTION)
                .message(MMDString.decode(new byte[]{}))
                .cause(decryptException)
                .url(url)
                .requestParams(requestParams)
                .retryCount(retryCount)
                .totalTime(System.currentTimeMillis() - startTime)
                .rawResponse(encryptedResponse)
                .build();
    }

    private String parseJsonResponse(String jsonResponse) throws HttpBaseException {
        try {
            JSONObject resp = new JSONObject(jsonResponse);
            // A missing or non-numeric field yields -99999, which fails the zero check below, so
            // only an explicit 0 counts as success.
            int err = resp.optInt(MMDString.decode(new byte[]{}), -99999);

            if (err != 0) {
                throw new HttpBaseException.Builder()
                        .errorType(HttpBaseException.ErrorType.SERVER_ERROR)
                        .message(MMDString.decode(new byte[]{}) + err)
                        .url(url)
                        .requestParams(requestParams)
                        .retryCount(retryCount)
                        .totalTime(System.currentTimeMillis() - startTime)
                        .rawResponse(jsonResponse)
                        .statusCode(err)
                        .build();
            }

            // optString returns an empty string for a missing key, so an absent data field and an
            // empty one both reach the error below, reported with statusCode 0.
            String data = resp.optString(MMDString.decode(new byte[]{}));
            if (data.isEmpty()) {
                throw new HttpBaseException.Builder()
                        .errorType(HttpBaseException.ErrorType.SERVER_ERROR)
                        .message(MMDString.decode(new byte[]{}))
                        .url(url)
                        .requestParams(requestParams)
                        .retryCount(retryCount)
                        .totalTime(System.currentTimeMillis() - startTime)
                        .rawResponse(jsonResponse)
                        .statusCode(err)
                        .build();
            }

            return data;

        } catch (JSONException e) {
            throw new HttpBaseException.Builder()
                    .errorType(HttpBaseException.ErrorType.JSON_PARSE)
                    .message(MMDString.decode(new byte[]{}))
                    .cause(e)
                    .url(url)
                    .requestParams(requestParams)
                    .retryCount(retryCount)
                    .totalTime(System.currentTimeMillis() - startTime)
                    .rawResponse(jsonResponse)
                    .build();
        }
    }

    private static OkHttpClient getHttpClient(boolean useBackupDns) {
        return useBackupDns ? getOkHttpClientDns() : getOkHttpClient();
    }

    private static OkHttpClient getOkHttpClient() {
        if (mOkHttpClient == null) {
            // The second null check under the lock keeps two racing threads from each building a
            // client. Both getters lock on the class, so a first build of either client waits on
            // the other.
            synchronized (HttpClient.class) {
                if (mOkHttpClient == null) {
                    mOkHttpClient = createBaseHttpClientBuilder().build();
                }
            }
        }
        return mOkHttpClient;
    }

    private static OkHttpClient getOkHttpClientDns() {
        if (mOkHttpClientDNS == null) {
            synchronized (HttpClient.class) {
                if (mOkHttpClientDNS == null) {
                    mOkHttpClientDNS = createBaseHttpClientBuilder()
                            .eventListener(new HttpDnsEventListener())
                            .dns(new HttpDnsImpl())
                            .build();
                }
            }
        }
        return mOkHttpClientDNS;
    }

    /**
     * Settings shared by both clients: 15 s connect and read timeouts, HTTP/1.1 or HTTP/2, and a
     * direct connection that ignores any system proxy.
     */
    private static OkHttpClient.Builder createBaseHttpClientBuilder() {
        return new OkHttpClient.Builder()
                .connectTimeout(MAX_CON_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(MAX_READ_TIMEOUT, TimeUnit.SECONDS)
                .protocols(Collections.unmodifiableList(Arrays.asList(Protocol.HTTP_1_1, Protocol.HTTP_2)))
                .proxy(Proxy.NO_PROXY);
    }

    private long calculateBackoffTime() {
        // Waits 2^retryCount seconds, for example retryCount 1 gives 2 * 1000 = 2000 ms.
        return (long) Math.pow(2, retryCount) * BASE_BACKOFF_TIME_MS;
    }

    private HttpBaseException createTimeoutException(Exception cause) {
        return new HttpBaseException.Builder()
                .errorType(HttpBaseException.ErrorType.NETWORK)
                .message(MMDString.decode(new byte[]{}))
                .cause(cause)
                .url(url)
                .requestParams(requestParams)
                .retryCount(retryCount)
                .totalTime(System.currentTimeMillis() - startTime)
                .build();
    }
}
