/*
 * Default network bridge that supplies four fixed endpoint URLs and sends maps of string
 * parameters as JSON POST bodies through one OkHttp client. Requests go either asynchronously with
 * a callback or blocking, with the body returned. Both post methods build the body in
 * getRequestBodyByUrl. When the URL contains saveSchemaBatch, it wraps the JSON in an envelope: a
 * per-request key from ENCUtils.random(10) goes through rsaEncode and Base64 into rk, and the JSON
 * goes through aesEncrypt under that key into data. Debug mode adds full body logging.
 */
package com.talvetra.autotracker.android.sdk.helper;

import android.util.Log;

import com.talvetra.autotracker.android.sdk.bridge.MATRequestBridger;
import com.talvetra.autotracker.android.sdk.util.MATHttpUtil;
import com.talvetra.mmutil.Base64;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

public class DefaultRequestBridger implements MATRequestBridger {

    private OkHttpClient httpClient =
            new OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();

    private boolean debugMode;

    public DefaultRequestBridger(boolean debugMode) {
        this.debugMode = debugMode;
        if (debugMode) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            // newBuilder keeps the timeouts above and only adds the logging interceptor.
            httpClient = httpClient.newBuilder().addInterceptor(interceptor).build();
        }
    }

    @Override
    public String saveUrl() {
        return "https://gateway-stage.example/demo/point/report/noencrypt/save";
    }

    @Override
    public String saveSchemaUrl() {
        // Of the four URLs only this one contains saveSchemaBatch, so only its requests get the
        // encrypted envelope.
        return "https://gateway-stage.example/demo/point/report/saveSchemaBatch/noencrypt/client_point";
    }

    @Override
    public String getElementUrl() {
        return "https://gateway-stage.example/demo/point/report/noencrypt/getElements";
    }

    @Override
    public String validateRegistrationUrl() {
        return "https://gateway-stage.example/demo/points/validation/register/noencrypt/registerDeviceId";
    }

    @Override
    public void post(String url, Map<String, String> params, MATHttpUtil.AutoTrackHttpCallBack callBack) {
        RequestBody requestBody = getRequestBodyByUrl(url, params);
        Request request = new Request.Builder().url(url).post(requestBody).build();
        Call call = httpClient.newCall(request);
        // OkHttp runs these callbacks on its own background thread, not the caller's.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onFail(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP status with a body reaches onSuccess; a null body calls neither
                // onSuccess nor onFail.
                if (response.body() != null) {
                    callBack.onSuccess(response.body().string());
                }
            }
        });
    }

    @Override
    public String post(String url, Map<String, String> params) throws Exception {
        RequestBody requestBody = getRequestBodyByUrl(url, params);
        Request request = new Request.Builder().url(url).post(requestBody).build();
        // Blocks the calling thread, and network errors are thrown to the caller.
        return httpClient.newCall(request).execute().body().string();
    }

    private RequestBody getRequestBodyByUrl(String url, Map<String, String> params) {
        String originJson = new JSONObject(params).toString();
        if (url.contains("saveSchemaBatch")) {
            if (debugMode) {
                Log.i("fChatHttp", "originJson：" + originJson);
            }
            // A new key is made for every request and is sent only inside rk.
            String key = ENCUtils.random(10);
            JSONObject json = new JSONObject();
            try {
                String encryptedKey = Base64.encode(ENCUtils.rsaEncode(key.getBytes()));
                String encryptedJson = ENCUtils.getInstance().aesEncrypt(originJson, key);
                json.put("rk", encryptedKey);
                json.put("version", 1);
                json.put("data", encryptedJson);
                return RequestBody.create(MediaType.get("application/json; charset=utf-8"), json.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only when encrypting or building the envelope threw; the stack trace is
            // printed and no body is returned.
            return null;
        }
        return RequestBody.create(MediaType.get("application/json; charset=utf-8"), originJson);
    }

}
