/*
 * Lazily created singleton whose getters return executors from MMThreadExecutors.INSTANCE, one per
 * role (user, local, inner, statistics, isolated), plus the main-thread PostExecutionThread. It
 * keeps no executor state of its own: each call delegates.
 */
package com.talvetra.framework.rxjava.executor.impl;

import com.talvetra.framework.rxjava.executor.PostExecutionThread;
import com.talvetra.framework.rxjava.executor.ThreadExecutor;
import com.talvetra.mmutil.task.MMThreadExecutors;

@Deprecated
public class ExecutorFactory {
    private static ExecutorFactory factory;

    /**
     * The null check outside the lock skips locking once the instance exists. The second check
     * inside the lock makes two racing threads create only one instance.
     */
    public static ExecutorFactory f() {
        if (factory == null) {
            synchronized (ExecutorFactory.class) {
                if (factory == null)
                    factory = new ExecutorFactory();
            }
        }
        return factory;
    }


    @Deprecated
    public ThreadExecutor getUserExecutor() {
        return MMThreadExecutors.INSTANCE.getUser();
    }


    @Deprecated
    public ThreadExecutor getLocalExecutor() {
        return MMThreadExecutors.INSTANCE.getLocal();
    }


    @Deprecated
    public ThreadExecutor getInnerExecutor() {
        return MMThreadExecutors.INSTANCE.getInner();
    }


    @Deprecated
    public ThreadExecutor getStatisticsExecutor() {
        return MMThreadExecutors.INSTANCE.getStatistics();
    }


    @Deprecated
    public ThreadExecutor getIsolatedExecutor() {
        return MMThreadExecutors.INSTANCE.getIsolated();
    }

    /**
     * Unlike the other getters it is not deprecated, and it returns the main executor typed as a
     * PostExecutionThread.
     */
    public PostExecutionThread getUIThread() {
        return MMThreadExecutors.INSTANCE.getMain();
    }


}
