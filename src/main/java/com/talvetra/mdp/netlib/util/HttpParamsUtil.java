/*
 * Adds string parameters to an OkHttp request body, choosing how to merge by the kind of body. The
 * public method dispatches form and multipart bodies to the private overloads, which rebuild them
 * with the existing fields first and the new ones after. A JSON body is parsed, merged and
 * serialized again. A null body, or one with no content type, becomes a JSON object holding only
 * the params, and any other body is returned unchanged.
 */
package com.talvetra.mdp.netlib.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import okio.Buffer;

public class HttpParamsUtil {

    public static RequestBody insertParameters(RequestBody body, Map<String, String> params)
            throws IOException {
        // A null body matches neither check and falls through with a null content type.
        if (body instanceof FormBody) {
            return insertParameters((FormBody) body, params);
        } else if (body instanceof MultipartBody) {
            return insertParameters((MultipartBody) body, params);
        }

        MediaType contentType = null;
        if (body != null) {contentType = body.contentType();
        }
        // The whole body is read into memory and parsed as one JSON object, an empty body as an
        // empty one. Numbers keep their text, so 7 is not resent as 7.0. putAll lets a key in
        // params overwrite the same key already in the body.
        if (contentType != null && contentType.subtype().contains("json")) {
                Buffer parserBuffer = new Buffer();
                body.writeTo(parserBuffer);
                String json = parserBuffer.readString(Charset.forName("UTF-8"));

                Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create();
                // Text that is not a JSON object makes Gson throw here instead of merging.
                Map<String, Object> mapTyped = gson.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
                if (mapTyped == null) {
                    mapTyped = new HashMap<>();
                }

                mapTyped.putAll(params); // 将传入的map中的参数合并到mapTyped中
                // The new body always says application/json with UTF-8, even if the old subtype
                // was something like vnd.api+json.
                return RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), gson.toJson(mapTyped));
        }

        // Any bytes of a non-null body that has no content type are dropped here. With params
        // {a=1}, the new body is {"a":"1"}, because the values are strings.
        if (contentType == null) {
            Buffer parserBuffer = new Buffer();
            // 将map转化为json字符串
            OutputStreamWriter osw = new OutputStreamWriter(parserBuffer.outputStream(),
                    Charset.forName("UTF-8"));
            JsonWriter writer = new Gson().newJsonWriter(osw);
            TypeAdapter<Map> adapter = new Gson().getAdapter(TypeToken.get(Map.class));
            adapter.write(writer, params);
            // Closing the writer flushes the OutputStreamWriter into the buffer; without it,
            // readByteString could miss buffered characters.
            writer.close();

            body = RequestBody.create(MediaType.parse("application/json; charset=UTF-8"),
                    parserBuffer.readByteString());
        }

        return body;
    }

    /**
     * The result is always typed FORM, whatever the old multipart type was. Old parts keep their
     * order, and a repeated name is added as one more part, not replaced.
     */
    private static MultipartBody insertParameters(MultipartBody body,
                                                  Map<String, String> params) {
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        if (body != null) {
            for (MultipartBody.Part part : body.parts()) {
                builder.addPart(part);
            }
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    /**
     * Unlike the JSON path, a name already in the form is not overwritten: with a=1 in the body
     * and a=2 in params, both pairs are sent.
     */
    private static FormBody insertParameters(FormBody body,
                                             Map<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();
        if (body != null) {
            for (int i = 0; i < body.size(); i++) {
                builder.add(body.name(i), body.value(i));
            }
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

}
