/*
 * Delegates each request to the crypto interceptor set in the RetrofitFactory config when there is
 * one. Otherwise it appends the shared common parameters to the URL query and sends the request
 * unencrypted. The config is checked on every call.
 */
package com.talvetra.mdp.netlib.interceptor;

import com.talvetra.mdp.netlib.RetrofitFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class EncryptInterceptor implements Interceptor {

    private Interceptor encrypt;
    private RsaEncryptInterceptor rsa;
    private EcdhEncryptInterceptor ecdh;

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (RetrofitFactory.getConfig().getCryptoInterceptor()!=null) {
            initEncryptInterceptor(RetrofitFactory.getConfig().getCryptoInterceptor());
            return encrypt.intercept(chain);
        } else {
            return chain.proceed(addNoEncodeParams(chain.request()));
        }
    }

    private <T extends Interceptor> void initEncryptInterceptor(T interceptor) {
        // Only the first configured interceptor is stored; if the config later names a different
        // one, this instance keeps using the first.
        if (encrypt == null) {
            synchronized (this){
                encrypt =  interceptor;
            }
        }

    }
    private Request addNoEncodeParams(Request request) {
        HttpUrl.Builder httpUrlBuilder = request.url().newBuilder();
        HashMap<String, String> commonParams = RetrofitFactory.getCommonParams();
        if (commonParams != null && !commonParams.isEmpty()) {
            // Common params are appended rather than set, so a key already present in the query is
            // sent twice.
            for (Map.Entry<String, String> entry : commonParams.entrySet()) {
                httpUrlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return request.newBuilder().url(httpUrlBuilder.build()).build();
    }

}
