/*
 * Turns each response body into the declared return type. Plain String return types get the raw
 * text, and every other type is parsed with Gson. Parsed results that carry an API status code
 * have that code passed on for error handling before the value reaches the caller.
 */
package com.talvetra.mdp.netlib.http.converter;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.talvetra.mdp.netlib.bean.ApiResponseNonDataWareEntity;
import com.talvetra.mdp.netlib.exception.ApiErrorCodePreprocessor;
import com.talvetra.mdp.netlib.exception.IApiErrorCodeProcessor;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class JsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    public static final String TAG = "response";
    private static final int MAX_LENGTH = 4000;

    private final IApiErrorCodeProcessor apiErrorCodeProcessor;

    private Gson gson;
    private Type type;

    JsonResponseBodyConverter(Gson gson, Type type, IApiErrorCodeProcessor apiErrorCodeProcessor) {
        this.gson = gson;
        this.type = type;
        this.apiErrorCodeProcessor = apiErrorCodeProcessor;
    }

    /**
     * Reads the whole body into memory once. An empty body yields null without any parsing; a body
     * that is not JSON of the target type fails the call with Gson's JsonSyntaxException.
     */
    @Override
    public T convert(ResponseBody value) throws IOException {
        T returnValue = null;
        String response = value.string();
        if(!TextUtils.isEmpty(response)) {
            // String targets skip Gson, so quoted or non-JSON text comes back exactly as received.
            if (type == String.class) {
                returnValue = (T) response;
            } else {
                try {
                    returnValue = gson.fromJson(response, type);
                } catch (JsonSyntaxException e) {
                    Log.d("HttpLogger", e.getMessage() + "");
                    throw e;
                }
            }

            if (returnValue instanceof ApiResponseNonDataWareEntity) {
                ApiResponseNonDataWareEntity baseResponse = (ApiResponseNonDataWareEntity) returnValue;
                // A configured processor sees every code, success included, together with the raw
                // body text. Without one, only codes other than 200 and 0 are reported: ec 401,
                // for example, goes to ApiErrorCodePreprocessor.process(401, em).
                if (apiErrorCodeProcessor!=null){
                    apiErrorCodeProcessor.processor(baseResponse.getEc(), baseResponse.getEm(), response);
                } else {
                    if (baseResponse.getEc() != 200 && baseResponse.getEc() != 0) {
                        ApiErrorCodePreprocessor.process(baseResponse.getEc(), baseResponse.getEm());
                    }
                }
            }
        }
        return returnValue;
    }

    public static  String unicodeToString(String str) {
        Pattern pattern = Pattern.compile("(\\\\u(\\p{XDigit}{4}))");
        Matcher matcher = pattern.matcher(str);
        char ch;
        while (matcher.find()) {
            ch = (char) Integer.parseInt(matcher.group(2), 16);
            str = str.replace(matcher.group(1), ch + "");
        }
        return str;
    }
}
