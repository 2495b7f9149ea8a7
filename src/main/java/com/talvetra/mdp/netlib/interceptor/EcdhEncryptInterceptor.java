/*
 * Encrypts POST request bodies and decrypts their responses through a CryptoHandler, with the mode
 * chosen per request from two headers. A clearKey value of 1 bypasses everything. Non-POST
 * requests, and requests with initEncrypt 3, only get the common parameters added. initEncrypt 1
 * or 2 selects key-setup encoding, and any other value selects the regular encryption. The request
 * is rewritten before chain.proceed; afterwards the whole response is read, decoded by the
 * matching step and returned as a new application/json body.
 */
package com.talvetra.mdp.netlib.interceptor;

import android.text.TextUtils;

import com.talvetra.biz.util.GsonUtils;
import com.talvetra.mdp.netlib.CryptoHandler;
import com.talvetra.mdp.netlib.RetrofitFactory;
import com.talvetra.mdp.netlib.exception.DecryptException;
import com.talvetra.mdp.netlib.util.HttpParamsUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

public final class EcdhEncryptInterceptor implements Interceptor {

    private static final String TAG = "EncryptInterceptor";
    public static final String CLEAR_KEY = "clearKey:1";
    public static final String CLEAR = "clearKey";
    /**
     * Internal request states chosen in intercept from the initEncrypt header; the state decides
     * both the request encoding and the response decoding.
     */
    public static final int STATUS_INIT_ENCRYPT = 0;
    public static final int STATUS_UPLOAD_KEY = 1;
    public static final int STATUS_ENCRYPT = 2;
    public static final int STATUS_NO_ENCRYPT  = 3;
    private static final String KEY = "aesKey";
    private static final String M_DATA = "mdata";
    public static final String HEAD_NO_ENCRYPTION = "initEncrypt:1";
    public static final String KEY_NO_ENCRYPTION  = "initEncrypt";
    private CryptoHandler cryptoHandler;

    public EcdhEncryptInterceptor(CryptoHandler cryptoHandler) {
        this.cryptoHandler = cryptoHandler;
    }

    /**
     * Adds the common parameters to both the URL query and the body, the body through
     * HttpParamsUtil. If the body insert throws IOException, the original body is kept and only
     * the URL changes.
     */
    private Request addNoEncodeParams(Request request) {
        HttpUrl.Builder httpUrlBuilder = request.url().newBuilder();
        HashMap<String, String> commonParams = RetrofitFactory.getCommonParams();
        if (commonParams != null && !commonParams.isEmpty()) {
            for (Map.Entry<String, String> entry : commonParams.entrySet()) {
                httpUrlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        Request.Builder requestBuilder= request.newBuilder();
        try {
            RequestBody requestBody = HttpParamsUtil.insertParameters(request.body(), RetrofitFactory.getCommonParams());
            requestBuilder.post(requestBody);
        } catch (IOException e) {

        }
        return requestBuilder.url(httpUrlBuilder.build()).build();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (cryptoHandler == null) {
            return chain.proceed(chain.request());
        }
        Request originRequest = chain.request();

        if (TextUtils.equals(originRequest.header(CLEAR),"1")) {
            return chain.proceed(originRequest);
        }

        // Every method other than POST, including PUT or DELETE, only gets the common parameters
        // in its query string.
        if (!TextUtils.equals(originRequest.method(),"POST")) {
            return chain.proceed(noEncodeGet(originRequest));
        }

        String initEncryptHeader  = originRequest.header(KEY_NO_ENCRYPTION);
        if (TextUtils.equals("3",initEncryptHeader)) {
            return chain.proceed(addNoEncodeParams(chain.request()));
        }
        // Header value 2 gives STATUS_INIT_ENCRYPT and value 1 gives STATUS_UPLOAD_KEY. A missing
        // header or any other value gives STATUS_ENCRYPT, so initEncrypt 5 takes the regular
        // enCrypto path.
        int status;
        if (TextUtils.equals(initEncryptHeader,"2")) {
            status = STATUS_INIT_ENCRYPT;
        } else {
            status = STATUS_ENCRYPT;
        }

        if (TextUtils.equals(initEncryptHeader,"1")) {
            status = STATUS_UPLOAD_KEY;
        }

        Request request = originRequest;
        try {
            if (status != STATUS_ENCRYPT) {
                request = initEncodePost(originRequest);
            } else {
                request = encodePost(originRequest);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }

        Response response = chain.proceed(request);
        Response newResponse = response.newBuilder().build();

        // string() consumes the body, so the response cannot be returned as it is; it is rebuilt
        // below with the decoded text.
        String realResponseBody = newResponse.body().string();
        String result = "";
        if (status == STATUS_INIT_ENCRYPT) {
            result = initDecrypt(realResponseBody);
        } else if (status == STATUS_UPLOAD_KEY){
            // Key-upload reply: the decrypted text must split into at least three &-separated
            // pieces. The first two pieces go to saveShareSecretKey and are then removed by string
            // replacement. For example, a&b&{"x":1} saves a and b and returns {"x":1}.
            String body = cryptoHandler.getInitDecryptData(realResponseBody);
            if (TextUtils.isEmpty(body)) {
                throw new DecryptException(realResponseBody);
            }

            String[] split = body.split("&");
            if (split.length < 3) {
                throw new DecryptException("解密失败，length不对");
            }

            boolean isOk = cryptoHandler.saveShareSecretKey(split[0], split[1]);
            if (!isOk) {
                throw new DecryptException("生成key加密失败");
            }
            result = body.replace(split[0] + "&" + split[1] + "&", "");
        } else{
            result = decrypt(realResponseBody);
        }
        // In the init and regular modes this fires only when the raw body is empty, because their
        // helpers fall back to the raw text.
        if (TextUtils.isEmpty(result)) {
            throw new DecryptException("数据解密失败，解密结果空");
        }
        ResponseBody responseBody = ResponseBody.create(result,MediaType.parse("application/json"));
        return newResponse.newBuilder().body(responseBody).build();
    }

    /**
     * Falls back to the body as received when the handler returns null or empty text.
     */
    private String initDecrypt(String realResponseBody) {
        String body = cryptoHandler.getInitDecryptData(realResponseBody);
        if (TextUtils.isEmpty(body)) {
           return realResponseBody;
        } else {
            return  body;
        }
    }

    private String decrypt(String resultStr) {
        String body = cryptoHandler.deCrypto(resultStr);
        if (TextUtils.isEmpty(body)) {
            return resultStr;
        } else {
            return  body;
        }
    }

    /**
     * 加密参数
     * @param request
     * @return
     */
    public Request encodePost(Request request) throws JSONException, IOException {
        RequestBody requestBody = request.body();
        Request.Builder requestBuilder = request.newBuilder();

        JSONObject jsonObject = new JSONObject();
        if (requestBody instanceof FormBody) {
            FormBody originRequestBody = (FormBody) requestBody;
            if (originRequestBody.size() > 0) {
                // A form body is expected to carry the JSON payload as its first field's value;
                // other fields are ignored, and a value that is not JSON throws JSONException.
                jsonObject = new JSONObject(originRequestBody.value(0));
            }
            // Common params are added after the body keys, so on a name clash the common value
            // wins: a body of {"id":"7"} with common id=9 sends id 9.
            addCommonParams(jsonObject);


            String encryptData = cryptoHandler.enCrypto(jsonObject.toString());


            HashMap<String,String> keyAesValueMdata = new HashMap<>();
            // The ciphertext is URL-encoded and wrapped as {"mdata": ...}. FormBody.create is the
            // inherited RequestBody.create, so the result is a plain JSON body, not a form.
            keyAesValueMdata.put(M_DATA,URLEncoder.encode(encryptData,"UTF-8"));
            String json = GsonUtils.toJson(keyAesValueMdata);
            if (json != null) {
                requestBody = FormBody.create(MediaType.parse("application/json"), json);
                requestBuilder.post(requestBody);
            }
        } else if (requestBody instanceof MultipartBody) {
            // Multipart bodies are not encrypted: their parts are copied into a new form-data
            // body, with the common params appended as extra parts.
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            List<MultipartBody.Part> parts = ((MultipartBody) requestBody).parts();
            if (parts.size() > 0) {
                for (MultipartBody.Part part : parts) {
                    multipartBuilder.addPart(part);
                }
            }
            addCommonParams(multipartBuilder);
            requestBody = multipartBuilder.build();
            requestBuilder.post(requestBody);
        } else {
            // Any other body, including a missing one, is read as JSON text and merged key by key.
            // If that read fails, the payload holds only the common params.
            addOriginJsonData(jsonObject, request.body());
            addCommonParams(jsonObject);
            String encryptData = cryptoHandler.enCrypto(jsonObject.toString());
            HashMap<String,String> keyAesValueMdata = new HashMap<>();
            keyAesValueMdata.put(M_DATA,URLEncoder.encode(encryptData,"UTF-8"));
            String json = GsonUtils.toJson(keyAesValueMdata);
            if (json != null) {
                requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
                requestBuilder.post(requestBody);
            }
        }
        return requestBuilder.build();
    }

    /**
     * Writes the body into a buffer and copies each top-level key of the parsed JSON into
     * jsonObject. A failure, such as a null body or non-JSON text, is printed and leaves
     * jsonObject with whatever was copied before it.
     */
    private void addOriginJsonData(JSONObject jsonObject, RequestBody body) {
        try {
                Buffer buffer = new Buffer();
                body.writeTo(buffer);
                String bufferValue = buffer.readString(StandardCharsets.UTF_8);

                if (bufferValue == null || bufferValue.isEmpty()) {
                    return;
                }
                JSONObject bodyJson = new JSONObject(bufferValue);
                Iterator<String> keys = bodyJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    jsonObject.put(key, bodyJson.get(key));
                }
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * Builds the key-setup payload. The body JSON plus the common params goes through
     * getInitCryptoData, then an & and the handler's getAesKey value are appended, and the whole
     * string is URL-encoded into the mdata field.
     */
    public Request initEncodePost(Request request) throws JSONException, UnsupportedEncodingException {
        RequestBody requestBody = request.body();
        Request.Builder requestBuilder = request.newBuilder();

        JSONObject jsonObject = new JSONObject();
        if (requestBody instanceof FormBody) {
            FormBody originRequestBody = (FormBody) requestBody;
            if (originRequestBody.size() > 0) {
                jsonObject = new JSONObject(originRequestBody.value(0));
            }
        } else {
            addOriginJsonData(jsonObject, request.body());
        }
        addCommonParams(jsonObject);
        String initCryptoData = cryptoHandler.getInitCryptoData(jsonObject.toString());
        HashMap keyAesValueMdata = new HashMap();
        keyAesValueMdata.put(M_DATA,URLEncoder.encode(initCryptoData + "&" + cryptoHandler.getAesKey(),"UTF-8"));
        String json = GsonUtils.toJson(keyAesValueMdata);
        if (json != null) {
            requestBody = FormBody.create(MediaType.parse("application/json"), json);
            requestBuilder.post(requestBody);
        }
        return requestBuilder.build();
    }

    /**
     * 加密get请求
     * @param request
     * @return
     */
    public Request encodeGet(Request request) throws JSONException {
        // Moves every query parameter into one encrypted mdata parameter. Common params go in
        // first, so a query parameter with the same name overrides them. For a repeated name only
        // the first value is kept, because queryParameter returns a single value.
        JSONObject jsonObject = new JSONObject();
        addCommonParams(jsonObject);
        HttpUrl httpUrl = request.url();
        HttpUrl.Builder originHttpUrlBuilder = httpUrl.newBuilder();
        Set<String> params = httpUrl.queryParameterNames();
        for (String key : params) {
            jsonObject.put(key, httpUrl.queryParameter(key));
            originHttpUrlBuilder.removeAllQueryParameters(key);
        }
        String encryptData = cryptoHandler.enCrypto(jsonObject.toString());
        originHttpUrlBuilder.addQueryParameter(M_DATA, encryptData);
        return request.newBuilder().url(originHttpUrlBuilder.build()).build();
    }

    /**
     * 不加密get请求，但是要添加公共参数
     * @param request
     * @return
     */
    private Request noEncodeGet(Request request) {
        HttpUrl.Builder requestHttpUrl = request.url().newBuilder();
        HashMap<String, String> commonParams = RetrofitFactory.getCommonParams();
        if (commonParams != null && !commonParams.isEmpty()) {
            for (Map.Entry<String, String> entry : commonParams.entrySet()) {
                requestHttpUrl.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return request.newBuilder().url(requestHttpUrl.build()).build();
    }

    /**
     * 添加公共参数
     * @param jsonObject
     * @throws JSONException
     */
    private void addCommonParams(JSONObject jsonObject) throws JSONException {
        HashMap<String, String> commonParams = RetrofitFactory.getCommonParams();
        if (commonParams != null && !commonParams.isEmpty()) {
            for (Map.Entry<String, String> entry : commonParams.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 添加公共参数
     * @param multipartBuilder
     */
    private void addCommonParams(MultipartBody.Builder multipartBuilder) {
        HashMap<String, String> commonParams = RetrofitFactory.getCommonParams();
        if (commonParams != null && !commonParams.isEmpty()) {
            for (Map.Entry<String, String> entry : commonParams.entrySet()) {
                multipartBuilder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }
    }
}
