/*
 * Adapts a Flowable-producing task to MomoTaskExecutor.Task: it blocks on the flowable's first
 * item and returns it as the task result.
 */
package com.talvetra.framework.rxjava.util;

import com.talvetra.mmutil.task.MomoTaskExecutor;

import io.reactivex.Flowable;

public abstract class FlowableMomoTask<Params, Progress, Result> extends MomoTaskExecutor.Task<Params, Progress, Result> {

    @Override
    protected Result executeTask(Params[] params) throws Exception {
        try{
            // Blocks the running thread until the first item arrives. An empty flowable makes
            // blockingFirst throw instead of returning.
            return getFlowable(params).blockingFirst();
        }catch (Exception e){
            // unwrap checked exceptions wrapped by blockingFirst
            if(e instanceof RuntimeException && e.getCause() instanceof Exception) {
                // Any RuntimeException that has an Exception cause is unwrapped here, not only the
                // wrappers added by blockingFirst.
                throw ((Exception)e.getCause());
            }
            throw e;
        }
    }


    /**
     * 返回异步操作的flowable
     *
     * @param params 任务的参数
     * @return Flowable
     */
    protected abstract Flowable<Result> getFlowable(Params[] params) throws Exception;
}
