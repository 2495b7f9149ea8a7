package com.mm.radar.log;

import com.mm.radar.IRadarLog;

/**
 * 管理日志对象的 添加 及 上传
 *
 */
interface ILogManager<T extends IRadarLog> {

    /**
     * Returns whether the log was accepted for writing.
     */
    boolean add(T log);

    void upload();

}
