/*
 * Holds the settings HttpClient reads when it builds its OkHttp clients and Retrofit instances:
 * base URL, timeouts in milliseconds, extra interceptors, converter and call-adapter factories,
 * DNS and event listeners. It also keeps header and common-parameter maps and callbacks for image
 * checks and error handling. A config can be filled through its own chaining setters, or through
 * the nested Builder, which copies an existing config, lets fields change and produces a separate
 * HttpConfig. The Builder is also where an encryption interceptor is chosen from a CryptoHandler.
 * Arrays and maps are held by reference, so a config and the configs built from it share them.
 */
package com.talvetra.mdp.netlib.http;

import android.graphics.Bitmap;

import com.talvetra.mdp.netlib.CryptoHandler;
import com.talvetra.mdp.netlib.JusticeCallback;
import com.talvetra.mdp.netlib.exception.NetErrorHandler;
import com.talvetra.mdp.netlib.interceptor.EcdhEncryptInterceptor;
import com.talvetra.mdp.netlib.interceptor.RsaEncryptInterceptor;
import com.talvetra.mdp.netlib.util.NetError;

import java.util.HashMap;

import okhttp3.Dns;
import okhttp3.EventListener;
import okhttp3.Interceptor;

import retrofit2.CallAdapter;
import retrofit2.Converter;

public class HttpConfig {
    private String baseUrl;
    /**
     * These 30000 ms defaults apply to configs made with the public constructor; HttpClient passes
     * the values with TimeUnit.MILLISECONDS.
     */
    private long connectTimeout = 30000;
    private long readTimeout = 30000;
    private long writeTimeout = 30000;
    private Interceptor[] interceptors;
    /**
     * Set directly by setCryptoInterceptor, or derived from a CryptoHandler in Builder.build.
     */
    private Interceptor cryptoInterceptor;
    private Converter.Factory[] converterFactory;
    private CallAdapter.Factory[] callAdapterFactory;
    private JusticeCallback justiceCallback;
    private NetErrorHandler errorHandler;
    /**
     * Defaults to false, so OkHttp is told not to retry failed connections unless this is set.
     */
    private boolean retryOnConnectionFailure;
    private HashMap<String, String> header;
    private HashMap<String, String> commonParams;
    private Dns dns;
    private EventListener eventListener;
    private EventListener.Factory eventListenerFactory;

    public HttpConfig() {
    }


    public EventListener.Factory getEventListenerFactory() {
        return eventListenerFactory;
    }

    public HttpConfig setEventListenerFactory(EventListener.Factory eventListenerFactory) {
        this.eventListenerFactory = eventListenerFactory;
        return this;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public HttpConfig setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public HttpConfig setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    /**
     * Replaces the stored array rather than appending, so a second call drops the first call's
     * interceptors. A call with no arguments stores an empty array, which HttpClient skips.
     */
    public HttpConfig addInterceptor(Interceptor... interceptors) {
        this.interceptors = interceptors;
        return this;
    }

    public Interceptor[] getInterceptors() {
        return interceptors;
    }

    /**
     * Same replace-not-append rule as addInterceptor. HttpClient registers these after its scalars
     * converter, so Retrofit tries them later.
     */
    public HttpConfig addRetrofitConverter(Converter.Factory... converterFactory) {
        this.converterFactory = converterFactory;
        return this;
    }

    public Converter.Factory[] getConverterFactory() {
        return converterFactory;
    }

    /**
     * Replaces any earlier array; HttpClient reads it back through getCallAdapter and adds it
     * after its RxJava2 and coroutine adapters.
     */
    public HttpConfig addRetrofitCallAdapter(CallAdapter.Factory... callAdapter) {
        this.callAdapterFactory = callAdapter;
        return this;
    }

    public HttpConfig setJusticeCallback(JusticeCallback justiceCallback) {
        this.justiceCallback = justiceCallback;
        return this;
    }

    /**
     * Returns false when no callback is set, so without one every image counts as not spam.
     */
    public boolean isSpamImage(Bitmap bitmap) {
        return justiceCallback != null && justiceCallback.isSpamImage(bitmap);
    }

    /**
     * Returns null when no handler is set, so callers must cope with a null NetError; show is
     * passed through unchanged.
     */
    public NetError handleError(Throwable throwable, Boolean show) {
        return errorHandler != null ? errorHandler.handle(throwable, show) : null;
    }

    public HttpConfig setErrorHandler(NetErrorHandler handler) {
        this.errorHandler = handler;
        return this;
    }

    public CallAdapter.Factory[] getCallAdapter() {
        return callAdapterFactory;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public HttpConfig setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    /**
     * The map is kept by reference, so later changes by the caller show through getHeader; the
     * same holds for setCommonParams.
     */
    public HttpConfig setHeader(HashMap<String, String> header) {
        this.header = header;
        return this;
    }

    public HttpConfig setCommonParams(HashMap<String, String> commonParams) {
        this.commonParams = commonParams;
        return this;
    }

    public HashMap<String, String> getHeader() {
        return header;
    }

    public HashMap<String, String> getCommonParams() {
        return commonParams;
    }

    public long getWriteTimeout() {
        return writeTimeout;
    }

    public HttpConfig setWriteTimeout(long writeTimeout) {
        this.writeTimeout = writeTimeout;
        return this;
    }

    public boolean isRetryOnConnectionFailure() {
        return retryOnConnectionFailure;
    }

    public HttpConfig setRetryOnConnectionFailure(boolean retryOnConnectionFailure) {
        this.retryOnConnectionFailure = retryOnConnectionFailure;
        return this;
    }

    public Dns getDns() {
        return dns;
    }

    public HttpConfig setDns(Dns dns) {
        this.dns = dns;
        return this;
    }

    public EventListener getEventListener() {
        return eventListener;
    }

    public HttpConfig setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
        return this;
    }

    /**
     * Changes made on the returned Builder do not touch this config; build creates a separate
     * instance.
     */
    public HttpConfig.Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {
        private String baseUrl;
        /**
         * These values are replaced at once, because the only constructor copies the source
         * config's timeouts.
         */
        private long connectTimeout = 10000;
        private long readTimeout = 10000;
        private long writeTimeout = 10000;
        private Interceptor[] interceptors;
        private Converter.Factory[] converterFactory;
        private CallAdapter.Factory[] callAdapterFactory;
        private JusticeCallback justiceCallback;
        /**
         * Not copied from the source config, so it starts null on every Builder and build keeps
         * the copied cryptoInterceptor unless setCryptoHandler is called.
         */
        private CryptoHandler cryptoHandler;
        /**
         * Read only when a CryptoHandler is set; true selects the ECDH interceptor, false the RSA
         * one.
         */
        private boolean ecdhEncryption = false;
        private NetErrorHandler errorHandler;
        private boolean retryOnConnectionFailure;
        private HashMap<String, String> header;
        private HashMap<String, String> commonParams;
        private Dns dns;
        private EventListener dnsEventListener;
        private EventListener.Factory eventListenerFactory;
        private Interceptor cryptoInterceptor;

        /**
         * Field-by-field copy. Arrays, maps, callbacks, listeners and the crypto interceptor are
         * shared references, not duplicates.
         */
        public Builder(HttpConfig config) {
            this.baseUrl = config.baseUrl;
            this.connectTimeout = config.connectTimeout;
            this.readTimeout = config.readTimeout;
            this.writeTimeout = config.writeTimeout;
            this.retryOnConnectionFailure = config.retryOnConnectionFailure;
            this.interceptors = config.interceptors;
            this.converterFactory = config.converterFactory;
            this.callAdapterFactory = config.callAdapterFactory;
            this.justiceCallback = config.justiceCallback;
            this.errorHandler = config.errorHandler;
            this.header = config.header;
            this.commonParams = config.commonParams;
            this.dns = config.dns;
            this.dnsEventListener = config.eventListener;
            this.eventListenerFactory = config.eventListenerFactory;
            this.cryptoInterceptor = config.cryptoInterceptor;
        }

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder setConnectTimeout(long connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder addInterceptor(Interceptor... interceptors) {
            this.interceptors = interceptors;
            return this;
        }

        public Builder addRetrofitConverter(Converter.Factory... converterFactory) {
            this.converterFactory = converterFactory;
            return this;
        }

        public Builder addRetrofitCallAdapter(CallAdapter.Factory... callAdapter) {
            this.callAdapterFactory = callAdapter;
            return this;
        }

        public Builder setJusticeCallback(JusticeCallback justiceCallback) {
            this.justiceCallback = justiceCallback;
            return this;
        }

        public Builder setErrorHandler(NetErrorHandler handler) {
            this.errorHandler = handler;
            return this;
        }

        public Builder setCryptoHandler(CryptoHandler handler) {
            this.cryptoHandler = handler;
            return this;
        }

        public Builder setReadTimeout(long readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }


        public Builder setHeader(HashMap<String, String> header) {
            this.header = header;
            return this;
        }

        public Builder setCommonParams(HashMap<String, String> commonParams) {
            this.commonParams = commonParams;
            return this;
        }


        public Builder setWriteTimeout(long writeTimeout) {
            this.writeTimeout = writeTimeout;
            return this;
        }

        public Builder setEcdhEncryption(boolean ecdhEncryption) {
            this.ecdhEncryption = ecdhEncryption;
            return this;
        }

        public Builder setRetryOnConnectionFailure(boolean retryOnConnectionFailure) {
            this.retryOnConnectionFailure = retryOnConnectionFailure;
            return this;
        }

        public Builder setDns(Dns dns) {
            this.dns = dns;
            return this;
        }

        /**
         * Becomes HttpConfig.eventListener; if an event listener factory is also carried over,
         * HttpClient applies the factory afterwards and it takes precedence.
         */
        public Builder setDnsEventListener(EventListener eventListener) {
            this.dnsEventListener = eventListener;
            return this;
        }


        /**
         * Copies the builder's fields into a new config without validation, so a null or bad
         * baseUrl only fails once HttpClient hands it to Retrofit.
         */
        public HttpConfig build() {
            HttpConfig config = new HttpConfig();
            config.baseUrl = baseUrl;
            config.connectTimeout = connectTimeout;
            config.readTimeout = readTimeout;
            config.writeTimeout = writeTimeout;
            config.retryOnConnectionFailure = retryOnConnectionFailure;
            config.interceptors = interceptors;
            config.converterFactory = converterFactory;
            config.callAdapterFactory = callAdapterFactory;
            config.justiceCallback = justiceCallback;
            config.errorHandler = errorHandler;
            config.header = header;
            config.commonParams = commonParams;
            config.dns = dns;
            config.eventListener = dnsEventListener;
            config.eventListenerFactory = eventListenerFactory;
            // With no CryptoHandler, the interceptor copied from the source config is kept. With a
            // handler and ecdhEncryption left at false, the result is new
            // RsaEncryptInterceptor(handler); with ecdhEncryption true, it is
            // EcdhEncryptInterceptor. Each build call makes a fresh interceptor in those cases.
            config.cryptoInterceptor = cryptoHandler == null ? cryptoInterceptor : ecdhEncryption
                    ? new EcdhEncryptInterceptor(cryptoHandler) : new RsaEncryptInterceptor(cryptoHandler);
            return config;
        }
    }

    public Interceptor getCryptoInterceptor() {
        return cryptoInterceptor;
    }

    /**
     * Overrides whatever Builder.build chose for this config.
     */
    public HttpConfig setCryptoInterceptor(Interceptor cryptoInterceptor) {
        this.cryptoInterceptor = cryptoInterceptor;
        return this;
    }
}
