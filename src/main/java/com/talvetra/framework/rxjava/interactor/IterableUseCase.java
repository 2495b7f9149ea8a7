package com.talvetra.framework.rxjava.interactor;

import com.google.common.base.Preconditions;
import com.talvetra.framework.rxjava.executor.PostExecutionThread;
import com.talvetra.framework.rxjava.executor.ThreadExecutor;
import com.talvetra.framework.rxjava.util.InterruptDisposeTransformer;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Subscriber;

/**
 * exexuteNext 系列方法订阅 {@link #buildIterableUseCaseFlowable(Object)} 构建的 flowable。
 *
 * @param <T>
 * @param <Params>
 */
public abstract class IterableUseCase<T, Params> extends UseCase<T, Params> {

    /**
     * Subclasses supply a second flowable that runs through the same executors and the same
     * composite as execute, so clear and dispose also cancel executeNext subscriptions.
     */
    public IterableUseCase(ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(threadExecutor, postExecutionThread);
    }

    /**
     * Executes the flowable built by {@link #buildIterableUseCaseFlowable(Object)}.
     *
     * @param UseCaseSubscriber Subscriber, which must also be a {@link Disposable}, listening to the flowable built
     *                          by {@link #buildIterableUseCaseFlowable(Object)} method.
     * @param params            Parameters (Optional) used to build/execute this use case.
     */
    @SuppressWarnings("unchecked")
    public final <E extends Subscriber<? super T>> void executeNext(E UseCaseSubscriber, Params params) {
        // The value returned by subscribeWith is cast and added to the composite, so a subscriber
        // that is not a Disposable is rejected with IllegalArgumentException before any flowable
        // is built.
        Preconditions.checkArgument(Disposable.class.isInstance(UseCaseSubscriber), "subscriber cannot be cast to Disposable");

        addDisposable((Disposable) buildIterableUseCaseFlowable(params)
                .subscribeOn(Schedulers.from(threadExecutor))
                .observeOn(postExecutionThread.getScheduler(), true)
                .subscribeWith(UseCaseSubscriber));
    }


    public final <E extends Subscriber<? super T>> void executeNext(E UseCaseSubscriber, Action action) {
        // Params are passed as null on this path.
        this.executeNext(UseCaseSubscriber, null, action);
    }


    /**
     * Executes the flowable built by {@link #buildIterableUseCaseFlowable(Object)}.
     * If {@link Action } is specified, it will be run when the subscription is cancelled
     * before the flowable completes or fails.
     */
    @SuppressWarnings("unchecked")
    public final <E extends Subscriber<? super T>> void executeNext(E UseCaseSubscriber, Params params, Action action) {
        Preconditions.checkArgument(Disposable.class.isInstance(UseCaseSubscriber), "subscriber cannot be cast to Disposable");

        // With no action the chain is the same as executeNext(subscriber, params); the transformer
        // goes after observeOn, so its cancel hook sees cancellation coming from the subscriber
        // side.
        Flowable<T> iterableFlowable = null == action ? buildIterableUseCaseFlowable(params)
                .subscribeOn(Schedulers.from(threadExecutor))
                .observeOn(postExecutionThread.getScheduler(), true) : buildIterableUseCaseFlowable(params)
                .subscribeOn(Schedulers.from(threadExecutor))
                .observeOn(postExecutionThread.getScheduler(), true)
                .compose(new InterruptDisposeTransformer<>(action));

        addDisposable((Disposable) iterableFlowable.subscribeWith(UseCaseSubscriber));
    }

    public final <E extends Subscriber<? super T>> void executeNext(E UseCaseSubscriber) {
        // Null params and no action, so no cancel hook is attached.
        this.executeNext(UseCaseSubscriber, null, null);
    }

    /**
     * Builds an {@link Flowable} which will be used by the executeNext methods.
     */
    protected abstract Flowable<T> buildIterableUseCaseFlowable(Params params);
}
