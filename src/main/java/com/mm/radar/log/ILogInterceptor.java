/*
 * One step that takes a log, may change it, and returns a log.
 */
package com.mm.radar.log;

import com.mm.radar.IRadarLog;

/**
 * 日志拦截器
 *
 */
public interface ILogInterceptor<T extends IRadarLog> {

    T process(T log);
}
