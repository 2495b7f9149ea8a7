/*
 * Callback for upload progress, reporting a progress count against a total.
 */
package com.talvetra.mdp.netlib.upload;

public interface LoadingListener {
    public void onProgress(long progress, long total);
}
