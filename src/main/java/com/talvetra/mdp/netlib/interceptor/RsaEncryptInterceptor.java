/*
 * Moves the parameters of outgoing requests into one "mdata" field built from
 * CryptoHandler.enCrypto, and for those requests swaps the "data" member of the JSON reply for the
 * handler's deCrypto result. intercept picks the path for each request from the noEncry and
 * uploadEncry headers, the no_encry and uploadKey query flags, some URL fragments and whether a
 * key is held (checkPostEncode). That key lives in encryptionKey, which is shared by every request
 * through this instance and mirrored in KVDelegate under "encryptionKey". A POST with
 * uploadEncry=1 sends the handler's getAesKey value in plain and saves it once the reply parses as
 * JSON; logOff and uploadEncry=2 clear it. Every rewritten request also gets header and common
 * params, built afresh for each call.
 */
package com.talvetra.mdp.netlib.interceptor;

import android.net.Uri;
import android.text.TextUtils;

import com.talvetra.biz.util.kv.KVDelegate;
import com.talvetra.mdp.netlib.CryptoHandler;
import com.talvetra.mdp.netlib.RetrofitFactory;
import com.talvetra.module_log.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class RsaEncryptInterceptor implements Interceptor {

    /**
     * Header whose value picks the key path: "1" loads the handler's key and sends it as a plain
     * aesKey field, "2" wipes the held key.
     */
    public static final String KEY_ENCRYPTION = "uploadEncry";
    /**
     * Header that, when "1", makes intercept send the request with only plain params added and
     * return the reply untouched.
     */
    public static final String KEY_NO_ENCRYPTION = "noEncry";
    /**
     * The two headers above in name:value form.
     */
    public static final String HEAD_NO_ENCRYPTION = "noEncry:1";
    public static final String UPLOAD_ENCRYPTION = "uploadEncry:1";
    /**
     * Form field or query parameter that carries the encrypted JSON of all other parameters.
     */
    private static final String M_DATA = "mdata";
    private static final String UPLOAD_KEY = "uploadKey";
    private static final String NO_ENCRY = "no_encry";
    /**
     * Name under which the key itself is sent in plain, as a form field or query parameter.
     */
    private static final String KEY = "aesKey";
    private static final String TAG = "EncryptInterceptor";

    //   加解密处理器
    private CryptoHandler handler;

    //    不解密
    private boolean disEncry = false;
    /**
     * Read from KVDelegate once at construction, so a key saved earlier turns encryption on
     * straight away; volatile because one instance serves requests from many threads. Empty or
     * null means no key is held.
     */
    private volatile String encryptionKey = KVDelegate.getInstance().getString("encryptionKey", "");

    public RsaEncryptInterceptor(CryptoHandler handler) {
        this.handler = handler;
    }

    /**
     * Calls chain.proceed exactly once on every path: early for noEncry and logOff, at the decrypt
     * step when the reply must be rewritten, otherwise in the final return.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {

        Response response;
        //    拦截上传AES秘钥 (per request)
        boolean uploadKey = false;
        //    拦截登出，秘钥擦除 (per request)
        boolean logOff = false;
        Request mRequest = chain.request();
        HttpUrl mUrl = mRequest.url();
        boolean isAdd = true;
        // Matched by substring for any method; the request is still rewritten below, and only then
        // is the key cleared and the reply passed on unchanged.
        if (mUrl.toString().contains("game/user/loginV2/logOff")) {
            logOff = true;
        }

        // This early return skips the logOff handling, so a logOff URL that carries noEncry=1
        // leaves the key in place.
        if (TextUtils.equals(mRequest.header(KEY_NO_ENCRYPTION) , "1" )) {
            if (TextUtils.equals(mRequest.method() , "POST")) {
                try {
                    // The header is removed before sending; if the rebuild throws, the request
                    // goes out as it arrived.
                    mRequest = noEncodePost(mRequest.newBuilder().removeHeader(KEY_NO_ENCRYPTION).build());
                } catch (Exception e) {

                }
            }

            return chain.proceed(mRequest);
        }
        if (TextUtils.equals(mRequest.method() , "POST") && handler != null) {
            // true only when a key is held, so before the first key upload every POST goes in
            // plain.
            isAdd = checkPostEncode(mRequest, mUrl.toString());
            if (mUrl.toString().contains("game/common/ipresolver")) {
                isAdd = false;
            } else if (mUrl.toString().contains("game/user/sms/sendCode")) {
                isAdd = false;
            }


            String uploading = mRequest.header(KEY_ENCRYPTION);
            // The key is loaded before noEncodePost runs, because that method reads encryptionKey
            // when it adds the aesKey field.
            if (TextUtils.equals(uploading, "1")) {
                if (handler != null)
                encryptionKey = handler.getAesKey();
                uploadKey = true;
                // The upload request itself is not encrypted, yet its reply is still decrypted at
                // the check below, because encryptionKey is now non-empty.
                isAdd = false;
            } else if (TextUtils.equals(uploading, "2")) {
                // isAdd was already worked out from the old key, so this request can still go out
                // encrypted; only later requests see no key.
                encryptionKey = null;
                KVDelegate.getInstance().save("encryptionKey", "");
            }

            if (isAdd) {
                try {
                    mRequest = encodePost(mRequest);
                } catch (Exception e) {
                    // An encryption failure stops the request from being sent and surfaces as an
                    // IOException.
                    throw new IOException("Failed to encrypt request body", e);
                }
            } else {
                try {
                    mRequest = noEncodePost(mRequest);
                } catch (Exception e) {
                }
            }
        } else {
            // Reached by non-POST requests and also by POSTs when handler is null; a no_encry
            // query flag leaves the URL as it is.
            if (TextUtils.isEmpty(mUrl.queryParameter(NO_ENCRY))) {

                if (TextUtils.isEmpty(mUrl.queryParameter(UPLOAD_KEY))) {
                    try {
                        mUrl = encodeGet(mUrl);
                    } catch (JSONException e) {
                        throw new IOException("Failed to encrypt request parameters", e);
                    }
                } else {
                    // Unlike the uploadEncry header, this path never sets uploadKey, so the reply
                    // passes unchanged and the key is not saved.
                    mUrl = noEncodeGet(mUrl.newBuilder());
                    isAdd = false;
                }
                mRequest = mRequest.newBuilder().url(mUrl).build();
            } else {
                isAdd = false;
            }
        }
        if (logOff) {
            encryptionKey = "";
            KVDelegate.getInstance().save("encryptionKey", "");

            return chain.proceed(mRequest);
        }
        // Replies are rewritten only for requests sent encrypted, or for a key upload while a key
        // is held.
        if (isAdd || (uploadKey && !TextUtils.isEmpty(encryptionKey))) {
            response = chain.proceed(mRequest).newBuilder().build();

            if (response.body() != null) {
                JSONObject jsonObject = null;

                // string() consumes the body, so every branch below must attach a new body.
                String result = response.body().string();
                try {
                    jsonObject = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // the body was read above: pass the text on unchanged
                    response = response.newBuilder().body(ResponseBody.create(result, response.body().contentType())).build();
                }

                String data = null;
                Object rawData = null;
                if (jsonObject != null && handler != null) {
                    rawData = jsonObject.opt("data");
                    if (rawData != null) {
                        // A non-string "data" is turned into its JSON text, so an object value is
                        // also passed to deCrypto as a string.
                        data = rawData.toString();
                    }
                    if (!TextUtils.isEmpty(data)) {
                        String s = handler.deCrypto(data);

                        if (!TextUtils.isEmpty(s)) {
                            try {
                                // nextValue keeps the decrypted type: for example "{\"id\":1}"
                                // becomes an object and "42" a number; text that can't be parsed
                                // is stored as a plain string.
                                jsonObject.put("data", new JSONTokener(s).nextValue());
                            } catch (JSONException e) {
                                try {
                                    jsonObject.put("data", s);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        } else {
                            try {
                                // An empty decrypt result puts the original value back.
                                jsonObject.put("data", rawData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                if (jsonObject != null) {
                    if (uploadKey) {
                        // The key reaches storage only once the upload's reply parses as JSON;
                        // until then it lives only in memory for this process.
                        KVDelegate.getInstance().save("encryptionKey", encryptionKey);
                    }


                    // The rebuilt body is always labelled application/json, whatever content type
                    // the server sent.
                    ResponseBody resp = ResponseBody.create(jsonObject.toString(), MediaType.parse("application/json"));

                    response = response.newBuilder().body(resp).build();
                }
            }
        } else {
            response = null;
        }

        return response == null ? chain.proceed(mRequest) : response;
    }


    /**
     * Returns true only when encryptionKey is non-empty and the URL lacks game/stat/logevent; the
     * game/index/index action check can return false only while no key is held.
     */
    public boolean checkPostEncode(Request mRequest, String url) {
        RequestBody body = mRequest.body();
        if (body instanceof FormBody) {
            FormBody requestParams = (FormBody) body;
            int paramsSize = requestParams.size();
            String action = "";
            if (paramsSize > 0) {
                for (int i = 0; i < paramsSize; i++) {
                    String key = requestParams.name(i);
                    // If "action" appears more than once, the last value wins.
                    if (TextUtils.equals(key, "action"))
                        action = requestParams.value(i);
                }
            }

            if (url.contains("game/index/index") && TextUtils.isEmpty(encryptionKey)) {
                if (TextUtils.equals(action, "collectBiData")) {
                    return false;
                } else if (TextUtils.equals(action, "reportAppNetCost")) {
                    return false;
                }
            }
        }
        if (url.contains("game/stat/logevent")) {

            return false;
        }

        return !TextUtils.isEmpty(encryptionKey);
    }



    /**
     * POST方式，加密
     * 由于RequestBody分为FormBody和MultipartBody，因此代码处理又不完全一样
     *
     * @param mRequest 请求内容
     * @return Request
     */
    public Request encodePost(Request mRequest) throws JSONException {
        RequestBody body = mRequest.body();
        Request.Builder builder = mRequest.newBuilder();

        // Header params always stay plain form fields and never go inside mdata.
        Map<String, String> params = addHeaderParams();
        JSONObject mEncodes = new JSONObject();
        if (body instanceof FormBody) {
            FormBody.Builder bodyBuilder = new FormBody.Builder();
            if (params.size() > 0) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    bodyBuilder.add(entry.getKey(), entry.getValue());
                }
            }

            FormBody originBody = (FormBody) body;
            int paramsSize = originBody.size();
            if (paramsSize > 0) {
                for (int i = 0; i < paramsSize; i++) {
                    String key = originBody.name(i);
                    // A name ending in "[]" must hold JSON array text: ids[]=[1,2] becomes
                    // "ids":[1,2] in the payload. Text that is not an array throws JSONException,
                    // which intercept turns into an IOException.
                    if (key.endsWith("[]")) {
                        JSONArray array = new JSONArray(originBody.value(i));
                        String[] values = new String[array.length()];
                        for (int j = 0; j < array.length(); j++) {
                            Object o = array.opt(j);
                            values[j] = o.toString();
                        }
                        mEncodes.put(key.replace("[]",""), array);
                    } else {
                        mEncodes.put(originBody.name(i), originBody.value(i));
                    }

                    LogUtils.i(TAG, "key=" + originBody.name(i) + ";value=" + originBody.value(i));
                }
            }

            // Common params are put last, so one that shares a name with a form field replaces
            // that field in the payload.
            Map<String, String> param = addCommonParams();
            for (Map.Entry<String, String> entry: param.entrySet()) {
                if (entry == null) {
                    continue;
                }
                mEncodes.put(entry.getKey(), entry.getValue());
            }

            // Uri.encode escapes the handler's output before FormBody applies its own form
            // encoding.
            bodyBuilder.add(M_DATA, Uri.encode(handler.enCrypto(mEncodes.toString())));
            builder.post(bodyBuilder.build());
        } else if (body instanceof MultipartBody) {
            // Multipart bodies get no mdata: the original parts, header params and common params
            // are all sent as plain form-data parts.
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bodyBuilder.addFormDataPart(entry.getKey(), entry.getValue());
            }

            MultipartBody originBody = (MultipartBody) body;
            List<MultipartBody.Part> partList = originBody.parts();
            if (partList != null && partList.size() > 0) {
                for (MultipartBody.Part part : partList) {
                    bodyBuilder.addPart(part);
                }
            }
            Map<String, String> param = addCommonParams();
            for (Map.Entry<String, String> entry: param.entrySet()) {
                if (entry == null) {
                    continue;
                }
                bodyBuilder.addFormDataPart(entry.getKey(), entry.getValue());
            }
            builder.post(bodyBuilder.build());
        } else {
            // Any other body (JSON, raw or none) is replaced by a form made of the header params
            // plus mdata, which holds only the common params.
            FormBody.Builder bodyBuilder = new FormBody.Builder();
            if (params.size() > 0) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    bodyBuilder.add(entry.getKey(), entry.getValue());
                }
            }
            Map<String, String> param = addCommonParams();
            for (Map.Entry<String, String> entry: param.entrySet()) {
                if (entry == null) {
                    continue;
                }
                mEncodes.put(entry.getKey(), entry.getValue());
            }
            bodyBuilder.add(M_DATA, Uri.encode(handler.enCrypto(mEncodes.toString())));
            builder.post(bodyBuilder.build());
        }

        return builder.build();
    }

    /**
     * POST方式，不加密
     *
     * @param mRequest 请求内容
     * @return Request
     */
    public Request noEncodePost(Request mRequest) throws JSONException {
        Map<String, String> mHeaders = addHeaderParams();
        RequestBody body = mRequest.body();
        Request.Builder builder = mRequest.newBuilder();
        // Only form bodies are rebuilt; a request with any other body or none is returned as a
        // plain copy.
        if (body instanceof FormBody) {
            FormBody.Builder bodyBuilder = new FormBody.Builder();
            if (mHeaders.size() > 0) {
                for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
                    bodyBuilder.add(entry.getKey(), entry.getValue());
                }
            }

            FormBody originBody = (FormBody) body;
            int paramsSize = originBody.size();
            if (paramsSize > 0) {
                for (int i = 0; i < paramsSize; i++) {
                    bodyBuilder.add(originBody.name(i), originBody.value(i));
                    LogUtils.i(TAG, "key=" + originBody.name(i) + ";value=" + originBody.value(i));

                }
            }
            Map<String, String> mParams = addCommonParams();
            for (Map.Entry<String, String> entry: mParams.entrySet()) {
                if (entry == null) {
                    continue;
                }
                bodyBuilder.add(entry.getKey(), entry.getValue());
            }

            // The header is still on the request that intercept passes in, so key-upload POSTs
            // carry the current key as the aesKey field.
            if (TextUtils.equals(mRequest.header(KEY_ENCRYPTION), "1")) {
                bodyBuilder.add(KEY, encryptionKey);
            }
            builder.post(bodyBuilder.build());
        }

        return builder.build();
    }

    /**
     * GET加密
     *
     * @param url 请求地址
     * @return HttpUrl
     */
    public HttpUrl encodeGet(HttpUrl url) throws JSONException {
        HttpUrl.Builder urlBuilder = url.newBuilder();
        // Header params stay as plain query parameters beside mdata.
        Map<String, String> mHeaders = addHeaderParams();
        JSONObject mEncodes = new JSONObject();
        if (mHeaders.size() > 0) {
            for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        Map<String, String> mParams = addCommonParams();
        for (Map.Entry<String, String> entry: mParams.entrySet()) {
            if (entry == null) {
                continue;
            }
            mEncodes.put(entry.getKey(), entry.getValue());
        }
        // Original query values are put after the common params, so they win on clashes.
        // queryParameter returns only the first value, so ?page=2&page=3 becomes "page":"2", and
        // removeAllQueryParameters then drops both from the URL.
        Set<String> names = url.queryParameterNames();
        for (String key : names) {
            mEncodes.put(key, url.queryParameter(key));
            urlBuilder.removeAllQueryParameters(key);
        }

        urlBuilder.addQueryParameter(M_DATA, Uri.encode(handler.enCrypto(mEncodes.toString())));

        return urlBuilder.build();
    }

    /**
     * Keeps the original query, including the uploadKey flag, and appends header params, common
     * params and the held key, all in plain.
     */
    private HttpUrl noEncodeGet(HttpUrl.Builder urlBuilder) {
        Map<String, String> mHeaders = addHeaderParams();
        if (mHeaders.size() > 0) {
            for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        Map<String, String> mParams = addCommonParams();
        for (Map.Entry<String, String> entry: mParams.entrySet()) {
            if (entry == null) {
                continue;
            }
            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }

        urlBuilder.addQueryParameter(KEY, encryptionKey);

        return urlBuilder.build();
    }

    // Built afresh for each request, so the time and any changed header or common param are current.
    private Map<String, String> addHeaderParams() {
        Map<String, String> params = new HashMap<>();
        HashMap<String, String> headers = RetrofitFactory.getHeader();
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        // These two are put after the copied headers, so they replace any header entries with the
        // same names; the timestamp changes on every call.
        params.put("timeZone", TimeZone.getDefault().getID());
        params.put("currentTimeMillis", System.currentTimeMillis() + "");
        return params;
    }

    /**
     * Always returns a new map, empty when RetrofitFactory gives null or nothing, so callers can
     * loop over it without a null check.
     */
    private Map<String, String> addCommonParams() {
        Map<String, String> commonParams = new HashMap<>();
        HashMap<String, String> configured = RetrofitFactory.getCommonParams();
        if (configured != null && !configured.isEmpty()) {
            for (Map.Entry<String, String> entry : configured.entrySet()) {
                commonParams.put(entry.getKey(), entry.getValue());
            }
        }
        return commonParams;
    }
}
