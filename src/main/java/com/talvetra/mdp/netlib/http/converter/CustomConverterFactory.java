/*
 * Chooses the Retrofit converters for the network layer. Every response body goes through the JSON
 * response converter, which can also hand API error codes to an optional processor. Every request
 * body is sent either as a raw file upload or as a form built from the object's getters. Neither
 * factory method ever returns null, so Retrofit never reaches a converter factory registered after
 * this one.
 */
package com.talvetra.mdp.netlib.http.converter;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.talvetra.mdp.netlib.exception.IApiErrorCodeProcessor;
import com.talvetra.module_log.LogUtils;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public final  class CustomConverterFactory extends Converter.Factory {

    public static CustomConverterFactory create() {
        return create(new Gson(), null);
    }

    public static CustomConverterFactory create(IApiErrorCodeProcessor apiErrorCodeProcessor) {
        return create(new Gson(), apiErrorCodeProcessor);
    }

    private final Gson gson;
    /**
     * May be null; the response converter then falls back to its built-in error-code handling.
     */
    private IApiErrorCodeProcessor apiErrorCodeProcessor;

    public static CustomConverterFactory create(Gson gson, IApiErrorCodeProcessor apiErrorCodeProcessor) {
        if (gson == null) {
            throw new NullPointerException("gson == null");
        }

        return new CustomConverterFactory(gson, apiErrorCodeProcessor);
    }

    private CustomConverterFactory(Gson gson, IApiErrorCodeProcessor apiErrorCodeProcessor) {
        this.gson = gson;
        this.apiErrorCodeProcessor = apiErrorCodeProcessor;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return new JsonResponseBodyConverter<>(gson, type,apiErrorCodeProcessor);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        try {
            // The check compares exact class names, so a File subclass or a generic type such as
            // List<File> is form-encoded instead.
            if (type instanceof Class && TextUtils.equals(((Class) type).getName(),File.class.getName())){
                return new FileRequestBodyConverter();
            }
        }catch (Exception e){
            LogUtils.e(e.toString());
        }
        return new ObjectRequestBodyConverter<>(gson);
    }
}
