/*
 * Runs a list of interceptors over one log in the order they were added, starting with
 * BasicInfoLogInterceptor, which the constructor adds. Each step's return value is ignored, so a
 * step only has an effect by changing the passed log; the same object comes back.
 */
package com.mm.radar.log;

import com.mm.radar.IRadarLog;

import java.util.LinkedList;
import java.util.List;

/**
 * 日志拦截器
 *
 */
class LogInterceptorImpl implements ILogInterceptor<IRadarLog> {

    private List<ILogInterceptor<IRadarLog>> mLogInterceptors;

    public LogInterceptorImpl() {
        mLogInterceptors = new LinkedList<>();
        // Because this is added first, interceptors added later see and can overwrite the basic
        // fields.
        addInterceptor(new BasicInfoLogInterceptor());
    }

    @Override
    public IRadarLog process(IRadarLog log) {
        if (!mLogInterceptors.isEmpty()) {
            for (ILogInterceptor<IRadarLog> interceptor : mLogInterceptors) {
                // The result is dropped; a step that returns a new object has no effect.
                interceptor.process(log);
            }
        }
        return log;
    }

    public void addInterceptor(ILogInterceptor<IRadarLog> interceptor) {
        mLogInterceptors.add(interceptor);
    }
}
