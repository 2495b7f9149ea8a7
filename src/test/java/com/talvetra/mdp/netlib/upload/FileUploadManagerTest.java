/*
 * Exercises FileUploadManager against the stub server's upload endpoints, which record each
 * upload's fields, filename and data. Async uploads report to a DisposableSubscriber whose first
 * item or error completes a CompletableFuture. Because delivery is on the main thread, await idles
 * the main looper while polling. The synchronous compress variant is read with blockingFirst. The
 * cases are multipart progress, the MD5 file name, compressed images, rejection by the config's
 * JusticeCallback, and silence toward a disposed subscriber.
 */
package com.talvetra.mdp.netlib.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.talvetra.biz.util.AppDirUtils;
import com.talvetra.biz.util.SecurityUtils;
import com.talvetra.mdp.netlib.RetrofitFactory;
import com.talvetra.mdp.netlib.exception.HttpBaseException;
import com.talvetra.mdp.netlib.http.HttpConfig;
import com.talvetra.mmutil.app.AppContext;

import io.reactivex.subscribers.DisposableSubscriber;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.ApiEndpoints;
import stubserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class FileUploadManagerTest {

    private String base;
    private HttpConfig config;

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
        base = LocalServer.start().baseUrl();
        // Kept as a field so a test can set a JusticeCallback on the same config after
        // RetrofitFactory.init, and the upload picks it up.
        config = new HttpConfig().setBaseUrl(base + "/");
        RetrofitFactory.init(config);
    }

    /** Subscriber whose first signal (item or error) completes the future; delivered on the main thread. */
    private static DisposableSubscriber<String> subscriber(CompletableFuture<Object> result) {
        // complete ignores later calls, so only the first signal is kept, whether it is a reply
        // string or a Throwable.
        return new DisposableSubscriber<String>() {
            @Override
            public void onNext(String s) {
                result.complete(s);
            }

            @Override
            public void onError(Throwable t) {
                result.complete(t);
            }

            @Override
            public void onComplete() {
            }
        };
    }

    private static Object await(CompletableFuture<Object> result) throws Exception {
        // Polls up to 1000 times at 10 ms (about 10 s), idling the main looper so queued
        // deliveries run, then returns null if nothing came.
        for (int i = 0; i < 1000 && !result.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.getNow(null);
    }

    private static ApiEndpoints.Upload lastUpload() {
        List<ApiEndpoints.Upload> uploads = ApiEndpoints.uploads();
        return uploads.get(uploads.size() - 1);
    }

    private static File image(String name) throws Exception {
        File png = new File(Files.createTempDirectory("img").toFile(), name);
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 1000x900 bitmap written as PNG, large enough for the compressed upload to differ
            // from the original bytes.
            Bitmap.createBitmap(1000, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /** A file goes up as multipart with its progress; an image goes up compressed. */
    @Test
    public void uploadsFileWithProgressAndCompressedImage() throws Exception {
        byte[] bytes = new byte[50_000];
        new Random(6).nextBytes(bytes);
        File audio = File.createTempFile("voice", ".aac");
        Files.write(audio.toPath(), bytes);
        List<Long> progress = new CopyOnWriteArrayList<>();
        CompletableFuture<Object> result = new CompletableFuture<>();
        FileUploadManager.uploadAudio(base + "/upload/audio", audio.getPath(), subscriber(result),
                (sent, total) -> progress.add(sent));
        assertEquals(0, new JSONObject((String) await(result)).getInt("ec"));
        assertEquals("AUDIO", lastUpload().fields.get("type"));
        // The multipart filename is the MD5 of the file's name, not of its contents.
        assertEquals(SecurityUtils.getMD5(audio.getName()), lastUpload().filename);
        assertArrayEquals(bytes, lastUpload().data);
        assertEquals(bytes.length, (long) progress.get(progress.size() - 1));

        File png = image("avatar.png");
        String reply = FileUploadManager.SyncUploadCompress(base + "/upload/avatar", png.getPath()).blockingFirst();
        assertEquals(0, new JSONObject(reply).getInt("ec"));
        // The compressed copy is written under the image cache directory with the original name,
        // and exactly those bytes were uploaded.
        File compressed = new File(AppDirUtils.getCatchImage(), "avatar.png");
        assertEquals("AVATOR", lastUpload().fields.get("type"));
        assertArrayEquals(Files.readAllBytes(compressed.toPath()), lastUpload().data);
        assertFalse(java.util.Arrays.equals(Files.readAllBytes(png.toPath()), lastUpload().data));
    }

    /** An image the app's JusticeCallback flags is refused before anything is sent. */
    @Test
    public void spamImageIsRefused() throws Exception {
        // Flags every bitmap, so any compressed upload should be refused.
        config.setJusticeCallback(bitmap -> true);
        int before = ApiEndpoints.uploads().size();
        CompletableFuture<Object> result = new CompletableFuture<>();
        FileUploadManager.uploadCompress(base + "/upload/avatar", image("spam.png").getPath(), subscriber(result), null);
        Object error = await(result);
        assertTrue(error instanceof HttpBaseException);
        // Refusal arrives as an HttpBaseException with error code -1, and the upload count is
        // unchanged, so no request was made.
        assertEquals(-1, ((HttpBaseException) error).errorCode);
        assertEquals(before, ApiEndpoints.uploads().size());
    }

    /** A compressed upload whose subscriber is disposed (the screen left) tells that subscriber nothing. */
    @Test
    public void disposedSubscriberOfCompressedUploadHearsNothing() throws Exception {
        CompletableFuture<Object> left = new CompletableFuture<>();
        DisposableSubscriber<String> leaving = subscriber(left);
        FileUploadManager.uploadCompress(base + "/upload/avatar", image("left.png").getPath(), leaving, null);
        // Disposed right after starting, while the compression and upload are still in flight.
        leaving.dispose();
        CompletableFuture<Object> stayed = new CompletableFuture<>();
        FileUploadManager.uploadCompress(base + "/upload/avatar", image("stay.png").getPath(), subscriber(stayed), null);
        assertEquals(0, new JSONObject((String) await(stayed)).getInt("ec"));
        // Gives the first upload time to finish and idles the looper once more, so any delivery to
        // the disposed subscriber would have run.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(left.isDone());
    }
}
