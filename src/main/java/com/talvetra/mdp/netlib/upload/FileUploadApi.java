/*
 * Declares the Retrofit endpoint that posts a list of multipart parts to a per-call URL and emits
 * the reply as a String.
 */
package com.talvetra.mdp.netlib.upload;

import io.reactivex.Flowable;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

public interface FileUploadApi {
    @Multipart
    @POST
    Flowable<String> uploadFile(@Url String url, @Part List<MultipartBody.Part> parts);
}
