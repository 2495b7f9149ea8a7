/*
 * Reads a byte-array property from MediaDrm and returns it Base64-encoded, or returns "" on any
 * failure. getDrmUidWithTimeout runs that read on a single-thread executor, so callers wait at
 * most TIMEOUT_MS.
 */
package com.talvetra.obvavio.device;

import android.media.MediaDrm;

import com.talvetra.obvavio.MMDString;
import com.talvetra.obvavio.tools.MBase64;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 获取DRM设备ID
 *
 */
public class MediaDrmIDHelper {
    /**
     * 获取DRM设备ID（Base64编码）
     */
    public static String getDrmUid() {
        MediaDrm drm = null;
        StringBuilder uid = new StringBuilder();
        try {
            // The two longs form a fixed DRM scheme UUID. If the device does not support that
            // scheme, the constructor throws and the result stays "".
            drm = new MediaDrm(new UUID(-1301668207276963122L, -6645017420763422227L));
            byte[] ids = drm.getPropertyByteArray(MMDString.decode(new byte[]{}));

            if (ids != null) {
                uid.append(MBase64.encode(ids));

            }

        } catch (Exception e) {
        } finally {
            // release runs even after a failure, so the MediaDrm instance is freed on every path
            // where one was created.
            if (drm != null)
                drm.release();
        }

        return uid.toString();
    }

    /**
     * 获取DRM设备ID（带超时时间，超时则认为获取不到）
     *
     * @return 最大耗时1s
     */
    public static String getDrmUidWithTimeout() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> taskFuture = executor.submit(MediaDrmIDHelper::getDrmUid);
        String result = "";
        try {
            // A timeout, an interruption or an exception inside getDrmUid all leave the result as
            // "".
            result = taskFuture.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
        } finally {
            // cancel(true) and shutdownNow interrupt a read that is still running, and no further
            // tasks can be submitted to this executor.
            taskFuture.cancel(true);
            executor.shutdownNow();
        }
        return result;
    }

    private static final long TIMEOUT_MS = 1000L;
}
