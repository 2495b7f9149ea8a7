/*
 * Process-wide holder of two independent OkHttp and Retrofit stacks: a main one created by init
 * and a second gift one created by initGift, each built from an HttpConfig. Each init stores the
 * config, builds the OkHttp client, then builds Retrofit on top of that client, so the client must
 * exist first. Both clients add a HeaderInterceptor, the config's interceptors and an
 * EncryptInterceptor, and both pass through enableTls12OnPreLollipop, which reads DNS and listener
 * settings from the most recently stored config. Callers can later swap the main client or
 * Retrofit, derive builders from the main client, or cancel every call on either client's
 * dispatcher.
 */
package com.talvetra.mdp.netlib.http;

import com.talvetra.mdp.netlib.interceptor.EncryptInterceptor;
import com.talvetra.mdp.netlib.interceptor.HeaderInterceptor;
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class HttpClient {


    private OkHttpClient httpClient;
    private Retrofit retrofit;
    /**
     * Shared by both stacks and overwritten by each init or initGift call;
     * enableTls12OnPreLollipop reads it, so whichever init ran last decides the DNS and listeners
     * of later builders.
     */
    private HttpConfig config;
    /**
     * Holds only the main client's interceptor; createGiftHttp makes its own local instance and
     * does not store it.
     */
    private EncryptInterceptor encryptInterceptor;
    private Retrofit giftRetrofit;
    private OkHttpClient giftHttpClient;

    public static HttpClient getInstance() {
        return SingleHolder.INSTANCE;
    }

    private HttpClient() {
    }

    /**
     * config is stored before createHttp because createHttp calls enableTls12OnPreLollipop, which
     * reads it, and createRetrofit needs the httpClient that createHttp sets. Calling init again
     * replaces both the client and Retrofit without cancelling calls on the old client.
     */
    public void init(HttpConfig config) {
        this.config = config;
        createHttp(config);
        createRetrofit(config);
    }

    /**
     * Also replaces the shared config, so if initGift runs after init, later getHttpBuilder calls
     * take DNS and listeners from the gift config.
     */
    public void initGift(HttpConfig config) {
        this.config = config;
        createGiftHttp(config);
        createGiftRetrofit(config);
    }

    private void createRetrofit(HttpConfig config) {
        // Retrofit consults factories in registration order, so the scalars converter, then the
        // RxJava2 and coroutine adapters, are tried before any configured factory.
        Retrofit.Builder builder = new Retrofit.Builder()
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addCallAdapterFactory(CoroutineCallAdapterFactory.create())
                .baseUrl(config.getBaseUrl())
                .client(httpClient);
        // A null or empty array adds nothing.
        if (config.getConverterFactory() != null && config.getConverterFactory().length > 0) {
            for (Converter.Factory factory : config.getConverterFactory()) {
                builder.addConverterFactory(factory);
            }
        }

        if (config.getCallAdapter() != null && config.getCallAdapter().length > 0) {
            for (CallAdapter.Factory factory : config.getCallAdapter()) {
                builder.addCallAdapterFactory(factory);
            }
        }
        retrofit = builder.build();
    }

    /**
     * Same setup as createRetrofit but bound to giftHttpClient, so createGiftHttp must have run
     * first.
     */
    private void createGiftRetrofit(HttpConfig config) {
        Retrofit.Builder builder = new Retrofit.Builder()
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addCallAdapterFactory(CoroutineCallAdapterFactory.create())
                .baseUrl(config.getBaseUrl())
                .client(giftHttpClient);
        if (config.getConverterFactory() != null && config.getConverterFactory().length > 0) {
            for (Converter.Factory factory : config.getConverterFactory()) {
                builder.addConverterFactory(factory);
            }
        }

        if (config.getCallAdapter() != null && config.getCallAdapter().length > 0) {
            for (CallAdapter.Factory factory : config.getCallAdapter()) {
                builder.addCallAdapterFactory(factory);
            }
        }
        giftRetrofit = builder.build();
    }

    private void createHttp(HttpConfig config) {
        // Application interceptors run in the order they are added: HeaderInterceptor first, then
        // the configured ones, then EncryptInterceptor, so encryption sees the request after all
        // the others have changed it. Timeouts are read as milliseconds.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .retryOnConnectionFailure(config.isRetryOnConnectionFailure())
                .connectTimeout(config.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(config.getReadTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(config.getWriteTimeout(), TimeUnit.MILLISECONDS)
                .addInterceptor(new HeaderInterceptor());
        if (config.getInterceptors() != null && config.getInterceptors().length > 0) {
            for (Interceptor interceptor : config.getInterceptors()) {
                builder.addInterceptor(interceptor);
            }
        }
        encryptInterceptor = new EncryptInterceptor();
        builder.addInterceptor(encryptInterceptor);
        // DNS and event listeners come from the stored config, which init set just before.
        httpClient = enableTls12OnPreLollipop(builder).build();
    }

    private void createGiftHttp(HttpConfig config) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .retryOnConnectionFailure(config.isRetryOnConnectionFailure())
                .connectTimeout(config.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(config.getReadTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(config.getWriteTimeout(), TimeUnit.MILLISECONDS)
                .addInterceptor(new HeaderInterceptor());
        if (config.getInterceptors() != null && config.getInterceptors().length > 0) {
            for (Interceptor interceptor : config.getInterceptors()) {
                builder.addInterceptor(interceptor);
            }
        }
        // A fresh instance separate from the main client's, so the two stacks share no interceptor
        // state.
        EncryptInterceptor encryptInterceptor = new EncryptInterceptor();
        builder.addInterceptor(encryptInterceptor);
        giftHttpClient = enableTls12OnPreLollipop(builder).build();
    }

    public OkHttpClient.Builder getHttpBuilder() {
        // OkHttp's newBuilder keeps the existing client's connection pool and dispatcher, and
        // enableTls12OnPreLollipop reapplies DNS and listeners from the current config; passing
        // the result to buildHttp makes it the main client.
        return enableTls12OnPreLollipop(httpClient.newBuilder());
    }

    public OkHttpClient getOkHttp() {
        return httpClient;
    }


    public Retrofit getRetrofit() {
        return retrofit;
    }

    public Retrofit getGiftRetrofit() {
        return giftRetrofit;
    }

    public OkHttpClient buildHttp(OkHttpClient.Builder builder) {
        // init must have run first, because Retrofit is rebuilt from the existing instance with
        // only the client swapped. The previous client's in-flight calls are not cancelled.
        httpClient = builder.build();
        this.retrofit = retrofit.newBuilder().client(httpClient).build();
        return httpClient;
    }


    public Retrofit buildRetrofit(Retrofit.Builder builder) {
        // httpClient is not changed here, and cancelAllHttpRequest still acts only on httpClient,
        // whatever client the given builder carries.
        retrofit = builder.build();
        return retrofit;
    }

    /**
     * Copies only the DNS, event listener and event listener factory from the singleton's stored
     * config onto the builder, and returns the same builder. With no config stored, the builder
     * comes back unchanged.
     */
    public static OkHttpClient.Builder enableTls12OnPreLollipop
            (OkHttpClient.Builder builder) {
        if (HttpClient.getInstance().config != null) {
            if (HttpClient.getInstance().config.getDns() != null) {
                builder.dns(HttpClient.getInstance().config.getDns());
            }
            if (HttpClient.getInstance().config.getEventListener() != null) {
                builder.eventListener(HttpClient.getInstance().config.getEventListener());
            }
            // OkHttp's eventListener installs a factory that returns that listener, so when both
            // are configured this later call wins and the factory is used.
            if (getInstance().config.getEventListenerFactory() != null) {
                builder.eventListenerFactory(HttpClient.getInstance().config.getEventListenerFactory());
            }
        }
        return builder;
    }

    /**
     * Cancels queued and running calls at once, so no queued call is promoted and run meanwhile.
     * Only calls on the main client's dispatcher are affected.
     */
    public void cancelAllHttpRequest() {
        httpClient.dispatcher().cancelAll();
    }

    public void cancelGiftAllHttpRequest() {
        // initGift must have run, because giftHttpClient is only set there.
        giftHttpClient.dispatcher().cancelAll();
    }


    private static class SingleHolder {
        /**
         * Created when SingleHolder is first loaded, which happens on the first getInstance call.
         */
        private static HttpClient INSTANCE = new HttpClient();
    }
}
