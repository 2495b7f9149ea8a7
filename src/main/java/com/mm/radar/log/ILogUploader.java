/*
 * Declares the contract for sending a log directory, with a pre-upload hook.
 */
package com.mm.radar.log;

import java.io.File;

/**
 * 日志上传器
 *
 */

interface ILogUploader {

    void startUpload(File logDir, RadarLogManager.ILogProcess logProcess);
}
