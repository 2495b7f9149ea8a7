package com.talvetra.framework.rxjava.executor;

import io.reactivex.Scheduler;

/**
 * The thread that use-case results are observed on.
 */
public interface PostExecutionThread {
    Scheduler getScheduler();
}
