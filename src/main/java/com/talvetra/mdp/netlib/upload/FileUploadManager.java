/*
 * Uploads a local file to a caller-given URL as a multipart form with a "type" field and an
 * "image" file field, through FileUploadApi from RetrofitFactory. The void methods build an RxJava
 * chain from the path. That chain checks the file, may screen and compress an image, posts it and,
 * in one variant, parses the reply with Gson. The work runs on the IO scheduler and reaches the
 * caller's DisposableSubscriber on the main thread. The Flowable-returning methods check and
 * compress at call time on the calling thread and return the request for the caller to subscribe.
 * Overloads without a type argument pass "AVATOR", or "AUDIO" for audio.
 */
package com.talvetra.mdp.netlib.upload;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.talvetra.biz.util.AppDirUtils;
import com.talvetra.biz.util.BitmapUtils;
import com.talvetra.biz.util.FileUtils;
import com.talvetra.biz.util.SecurityUtils;
import com.talvetra.mdp.netlib.RetrofitFactory;
import com.talvetra.mdp.netlib.bean.ApiResponseNonDataWareEntity;
import com.talvetra.mdp.netlib.exception.HttpBaseException;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class FileUploadManager {
    /**
     * Passed as both the width and height bound to decodeOptimized and as the single limit to
     * compressImage, so changing it alters the screening decode and the uploaded image together.
     */
    static final int MAX_SIZE = 800;

    public static void uploadCompress(final String url, final String path,
                                      final DisposableSubscriber<String> subscriber, final LoadingListener progressListener) {
        uploadCompress("AVATOR", url, path, subscriber, progressListener);
    }

    /**
     * 图片压缩上传
     */
    public static void uploadCompress(final String type, final String url, final String path,
                                      final DisposableSubscriber<String> subscriber, final LoadingListener progressListener) {
        // Starting from just the path puts the existence check, decode and compression inside the
        // chain, so they run on the IO scheduler set by subscribeOn. Any exception they throw
        // arrives at the subscriber's onError on the main thread instead of at the caller.
        Flowable.just(path)
                .map(new Function<String, File>() {
                    @Override
                    public File apply(String file) throws Exception {
                        File compressFile = new File(file);
                        if (!compressFile.exists()) {
                            throw new IllegalArgumentException("file not find");
                        }

                        // The decoded bitmap serves only the null and spam checks; compressImage
                        // below reads the file from disk again.
                        Bitmap bitmap = BitmapUtils.decodeOptimized(path, MAX_SIZE, MAX_SIZE);
                        // A failed decode and a RetrofitFactory.isSpamImage hit both end the chain
                        // with HttpBaseException code -1 before any request is built.
                        if (bitmap == null) {
                            throw new HttpBaseException("读取失败", -1);
                        } else if (RetrofitFactory.isSpamImage(bitmap)) {
                            throw new HttpBaseException("图片违规", -1);
                        }
                        // The compressed File returned here, not the original, is what the next
                        // step uploads and names.
                        return BitmapUtils.compressImage(compressFile.getAbsolutePath(), MAX_SIZE);
                    }
                })
                .flatMap(new Function<File, Flowable<String>>() {
                    @Override
                    public Flowable<String> apply(File file) throws Exception {
                        // The raw file body is handed to FileRequestBody.create together with
                        // progressListener; the plain upload methods post the bare body without
                        // this wrapper.
                        RequestBody requestBody = FileRequestBody.create(RequestBody.create(file, MediaType.parse("application/octet-stream")), progressListener);
                        // The form has two parts: "type" carries the type argument, and "image"
                        // carries the file under a filename from SecurityUtils.getMD5 of the
                        // file's name, not its contents, so equal names give equal filenames.
                        List<MultipartBody.Part> parts = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("type", type)
                                .addFormDataPart("image", SecurityUtils.getMD5(file.getName()), requestBody)
                                .build().parts();
                        return RetrofitFactory.getApi(FileUploadApi.class).uploadFile(url, parts);
                    }
                })
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String s) throws Exception {
                        // Runs only once the server has returned a body, so on any error the
                        // cached copy stays. It deletes the entry in AppDirUtils.getCatchImage()
                        // that shares the source file's name (a source ending in photo.jpg removes
                        // photo.jpg there) and passes the reply through unchanged.
                        File file = new File(AppDirUtils.getCatchImage(), new File(path).getName());
                        FileUtils.deleteAllFilesSafely(file);
                        return s;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                // The caller's subscriber is subscribed itself, as in the other upload methods, so
                // disposing it cancels the upload; this wrapper stands in only for a null one.
                .subscribe(subscriber != null ? subscriber : new DisposableSubscriber<String>() {
                    @Override
                    public void onNext(String s) {
                        if (subscriber != null) {
                            subscriber.onNext(s);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        if (subscriber != null) {
                            subscriber.onError(t);
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (subscriber != null) {
                            subscriber.onComplete();
                        }
                    }
                });
    }

    /**
     * Audio path: the same form as the compressed image upload, but the file is sent as it is,
     * with no decode, screening, compression or cache cleanup; progress still goes to
     * loadingListener.
     */
    public static void uploadAudio(final String url, final String path, final DisposableSubscriber<String> subscriber, final LoadingListener loadingListener) {
        uploadAudio("AUDIO", url, path, subscriber, loadingListener);
    }

    public static void uploadAudio(final String type, final String url, final String path, final DisposableSubscriber<String> subscriber, final LoadingListener loadingListener) {
        Flowable.just(path)
                .map(new Function<String, File>() {
                    @Override
                    public File apply(String file) throws Exception {
                        File sourceFile = new File(file);
                        if (!sourceFile.exists()) {
                            throw new IllegalArgumentException("file not find");
                        }
                        return sourceFile;
                    }
                })
                .flatMap(new Function<File, Flowable<String>>() {
                    @Override
                    public Flowable<String> apply(File file) throws Exception {
                        // Audio is still sent under the form field "image"; only the type value
                        // tells it apart.
                        RequestBody requestBody = FileRequestBody.create(RequestBody.create(file, MediaType.parse("application/octet-stream")), loadingListener);
                        List<MultipartBody.Part> parts = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("type", type)
                                .addFormDataPart("image", SecurityUtils.getMD5(file.getName()), requestBody)
                                .build().parts();
                        return RetrofitFactory.getApi(FileUploadApi.class).uploadFile(url, parts);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * 图片普通上传
     */
    public static <T> void upload(final String url, final String path, final DisposableSubscriber<String> subscriber) {
        upload("AVATOR", url, path, subscriber);
    }

    /**
     * Plain upload: the raw file is posted without compression or progress reporting, and the
     * server's String is delivered unchanged.
     */
    public static <T> void upload(final String type, final String url, final String path, final DisposableSubscriber<String> subscriber) {
        Flowable.just(path)
                .map(new Function<String, File>() {
                    @Override
                    public File apply(String file) throws Exception {
                        File sourceFile = new File(file);
                        if (!sourceFile.exists()) {
                            throw new IllegalArgumentException("file not find");
                        }
                        return sourceFile;
                    }
                })
                .flatMap(new Function<File, Flowable<String>>() {
                    @Override
                    public Flowable<String> apply(File file) throws Exception {
                        // Not wrapped in FileRequestBody, so no LoadingListener callbacks occur on
                        // this path.
                        RequestBody requestBody = RequestBody.create(file, MediaType.parse("application/octet-stream"));
                        List<MultipartBody.Part> parts = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("type", type)
                                .addFormDataPart("image", SecurityUtils.getMD5(file.getName()), requestBody)
                                .build().parts();
                        return RetrofitFactory.getApi(FileUploadApi.class).uploadFile(url, parts);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * 图片普通上传 解析返回结果
     */
    public static <T> void upload(final String url, final String path, final Class<T> cls,
                                  final DisposableSubscriber<T> subscriber) {
        upload("AVATOR", url, path, cls, subscriber);
    }

    /**
     * Same request as the plain upload, but the reply String is parsed into cls before delivery.
     */
    public static <T> void upload(final String type, final String url, final String path, final Class<T> cls,
                                  final DisposableSubscriber<T> subscriber) {
        Flowable.just(path)
                .map(new Function<String, File>() {
                    @Override
                    public File apply(String file) throws Exception {
                        File sourceFile = new File(file);
                        if (!sourceFile.exists()) {
                            throw new IllegalArgumentException("file not find");
                        }
                        return sourceFile;
                    }
                })
                .flatMap(new Function<File, Flowable<String>>() {
                    @Override
                    public Flowable<String> apply(File file) throws Exception {
                        RequestBody requestBody = RequestBody.create(file, MediaType.parse("application/octet-stream"));
                        List<MultipartBody.Part> parts = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("type", type)
                                .addFormDataPart("image", SecurityUtils.getMD5(file.getName()), requestBody).build().parts();
                        return RetrofitFactory.getApi(FileUploadApi.class).uploadFile(url, parts);
                    }
                })
                .map(new Function<String, T>() {
                    @Override
                    public T apply(String s) throws Exception {
                        // Parsing runs on the IO thread; a Gson parse exception here ends the
                        // chain with onError instead of onNext.
                        return fromJson(s, cls);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * 图片普通上传 同步上传
     */
    public static Flowable<String> syncUpload(final String url, final String path) {
        return syncUpload("AVATOR", url, path);
    }

    /**
     * Checks the file and builds the body at call time on the caller's thread, and returns
     * Flowable.error for a missing file rather than throwing. No schedulers are applied, so the
     * caller picks threads, and the request is sent only on subscription.
     */
    public static Flowable<String> syncUpload(final String type, final String url, final String path) {
        File sourceFile = new File(path);
        if (!sourceFile.exists()) {
            return Flowable.error(new IllegalArgumentException("file not find"));
        }
        // This body is labelled multipart/form-data, whereas the chained methods use
        // application/octet-stream.
        RequestBody requestBody = RequestBody.create(sourceFile, MediaType.parse("multipart/form-data"));
        List<MultipartBody.Part> parts = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("type", type)
                .addFormDataPart("image", SecurityUtils.getMD5(sourceFile.getName()), requestBody)
                .build().parts();
        return RetrofitFactory.getApi(FileUploadApi.class).uploadFile(url, parts);
    }

    /**
     * Builds a fresh default Gson on each call, so no custom adapters or naming policies apply.
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        Gson gson = new Gson();
        return gson.fromJson(json, cls);
    }

    public static String toJson(Object obj) {
        Gson gson = new Gson();
        return gson.toJson(obj);
    }

    /**
     * 压缩上传
     */
    public static Flowable<String> SyncUploadCompressNoError(final String url, final String filePath) {
        return SyncUploadCompressNoError("AVATOR", url, filePath);
    }

    /**
     * Failures found before subscription come back as an emitted error JSON from getErrorResult
     * rather than an error signal. A missing file gives "file not find", a failed compression
     * "file io exception", and an exception while building the call gives its message. Compression
     * runs synchronously on whatever thread calls this.
     */
    public static Flowable<String> SyncUploadCompressNoError(final String type, final String url, final String filePath) {
        File compressFile = new File(filePath);
        if (!compressFile.exists()) {
            return getErrorResult("file not find");
        }
        File compress = null;
        // An IOException is only printed and leaves compress null, so the null check below turns
        // it into the error result.
        try {
            compress = BitmapUtils.compressImage(compressFile.getAbsolutePath(), MAX_SIZE);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (compress == null) {
            return getErrorResult("file io exception");
        }
        RequestBody requestBody = RequestBody.create(compress, MediaType.parse("multipart/form-data"));
        List<MultipartBody.Part> parts = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("type", type)
                .addFormDataPart("image", SecurityUtils.getMD5(compress.getName()), requestBody)
                .build().parts();
        // The catch covers only exceptions thrown while getting the API or creating the call; the
        // request itself runs at subscription, and its failures reach subscribers as onError.
        try {
            return RetrofitFactory.getApi(FileUploadApi.class).uploadFile(url, parts);
        } catch (Throwable t) {
            return getErrorResult(t.getMessage());
        }
    }

    /**
     * Wraps msg in an ApiResponseNonDataWareEntity with ec -1 and em set to msg, serialized by
     * toJson; for example getErrorResult("file not find") emits one String whose em is "file not
     * find", then completes.
     */
    private static Flowable<String> getErrorResult(String msg) {
        ApiResponseNonDataWareEntity errorResult = new ApiResponseNonDataWareEntity();
        errorResult.setEc(-1);
        errorResult.setEm(msg);
        return Flowable.just(toJson(errorResult)).onBackpressureBuffer();
    }

    /**
     * 压缩上传
     */
    public static Flowable<String> SyncUploadCompress(final String url, final String path) {
        // Outcomes differ by cause here. A missing file yields an emitted error JSON with ec -1
        // and em "file not find:" followed by the path. A failed compression yields Flowable.error
        // with IllegalArgumentException. The type is always "AVATOR", and compression runs on the
        // calling thread.
        File compressFile = new File(path);
        ApiResponseNonDataWareEntity errorResult = new ApiResponseNonDataWareEntity();
        if (!compressFile.exists()) {
            errorResult.setEc(-1);
            errorResult.setEm("file not find:" + path);
            return Flowable.just(toJson(errorResult));
        }
        File compress = null;
        try {
            compress = BitmapUtils.compressImage(compressFile.getAbsolutePath(), MAX_SIZE);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (compress == null) {
            return Flowable.error(new IllegalArgumentException("file IOException"));
        }

        RequestBody requestBody = RequestBody.create(compress, MediaType.parse("multipart/form-data"));
        List<MultipartBody.Part> parts = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("type", "AVATOR")
                .addFormDataPart("image", SecurityUtils.getMD5(compress.getName()), requestBody)
                .build().parts();
        return RetrofitFactory.getApi(FileUploadApi.class).uploadFile(url, parts);
    }
}
