/*
 * Encodes a request object as an HTML form. Each field of the object's runtime class that has a
 * matching no-argument getter becomes one form entry, read through that getter. Lists are sent as
 * Gson JSON, maps as a JSON object string, and every other value through String.valueOf.
 */
package com.talvetra.mdp.netlib.http.converter;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Converter;

public class ObjectRequestBodyConverter<T> implements Converter<T, RequestBody> {

    private final Gson gson;

    ObjectRequestBodyConverter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public RequestBody convert(T value) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        try {
            // A field with no matching getter, such as serialVersionUID, is skipped. Any other
            // exception ends the scan, and fields added before it stay in the body.
            Field[] fields = value.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                String fieldName = field.getName();
                // Builds the getter name from the field name, so userName gives getUserName. Only
                // the runtime class's own fields and methods are searched, so inherited fields are
                // never sent. A field whose getter is named isX is skipped, as is a field whose
                // getter is declared only in a superclass.
                String fieldGetName = "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
                Method getter;
                try {
                    getter = value.getClass().getDeclaredMethod(fieldGetName);
                } catch (NoSuchMethodException e) {
                    continue;
                }
                Object fieldVal = getter.invoke(value);
                // Null values are left out of the form entirely rather than sent as empty strings.
                if (fieldVal != null) {
                    // 如果是数组，map集合做特殊处理
                    if (fieldVal instanceof ArrayList) {
                        String jsonString = gson.toJson(fieldVal);
                        // The key gets a [] suffix, so a field named tags holding [1, 2] is sent
                        // as tags[]=[1,2].
                        formBuilder.add(field.getName() + "[]", jsonString);
                    } else if (fieldVal instanceof Map) {
                        // Hashmap json格式转换
                        JSONObject jsonObject = new JSONObject();
                        for (Object o : ((Map<String, Object>) fieldVal).keySet()) {
                            jsonObject.put((String) o, ((Map<String, Object>) fieldVal).get(o));
                        }
                        formBuilder.add(field.getName(), String.valueOf(jsonObject));
                    } else {
                        formBuilder.add(field.getName(), String.valueOf(fieldVal));
                    }
                }
            }
        } catch (Exception e) {
        }
        return formBuilder.build();
    }

}
