/*
 * Adds single-log writing to the pre-upload finishing hook of ILogProcess.
 */
package com.mm.radar.log;

import com.mm.radar.IRadarLog;

/**
 * 日志写入器
 *
 */
interface ILogWriter<D extends IRadarLog> extends RadarLogManager.ILogProcess {
    void write(D log);
}
