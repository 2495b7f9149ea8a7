/*
 * Wraps a Flowable so that a given Action runs only when the subscription is cancelled before the
 * stream completes or errors. The flag set by the completion and error hooks is what tells a
 * normal end apart from an early cancel.
 */
package com.talvetra.framework.rxjava.util;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import org.reactivestreams.Publisher;

public class InterruptDisposeTransformer<T> implements FlowableTransformer<T,T> {
    /**
     * Once set, the flag is never reset, and every flowable this instance is applied to shares it.
     */
    private boolean isErrorOrComplete = false;
    private final Action doOnInterruptDispose;

    public InterruptDisposeTransformer(Action doOnInterruptDispose){
        this.doOnInterruptDispose = doOnInterruptDispose;
    }

    @Override
    public Publisher<T> apply(Flowable<T> upstream) {
        return upstream.doOnComplete(new Action() {
            @Override
            public void run() throws Exception {
                isErrorOrComplete = true;
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                isErrorOrComplete = true;
            }
        }).doOnCancel(new Action() {
            @Override
            public void run() throws Exception {
                // Example: a cancel arriving after onComplete skips the action, while a cancel in
                // mid-stream runs it.
                if(!isErrorOrComplete){
                    doOnInterruptDispose.run();
                }

            }
        });
    }
}
