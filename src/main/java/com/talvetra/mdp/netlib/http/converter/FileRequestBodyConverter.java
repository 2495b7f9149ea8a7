/*
 * Sends a File parameter as its raw bytes with the generic octet-stream type, read from disk when
 * OkHttp writes the body.
 */
package com.talvetra.mdp.netlib.http.converter;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Converter;

final class FileRequestBodyConverter implements Converter<File, RequestBody> {
  @Override
  public RequestBody convert(File value) throws IOException {

    return RequestBody.create(value,
            MediaType.parse("application/octet-stream"));
  }
}
