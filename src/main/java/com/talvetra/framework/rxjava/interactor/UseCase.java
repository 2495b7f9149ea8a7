package com.talvetra.framework.rxjava.interactor;

import com.google.common.base.Preconditions;
import com.talvetra.framework.rxjava.executor.PostExecutionThread;
import com.talvetra.framework.rxjava.executor.ThreadExecutor;
import com.talvetra.framework.rxjava.util.InterruptDisposeTransformer;

import io.reactivex.Flowable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Subscriber;

/**
 * Abstract class for a Concrete implementation of an interactor which observe a request
 * from a given source. A UseCase encapsulates all the logic from a specific request into
 * a single class.In other words, the client of a UseCase always subscribe to the same kind of event,
 * we can use it to get notified and passed into parametric generic object every time we ask for a specific request.
 *
 * Every use case is responsible to define its own arguments and the types
 * these args.
 *
 *
 * @param <T>      The {@link Subscriber} onNext result you will receive.
 * @param <Params> The events triggered by the use case.Such as an args object.
 */

public abstract class UseCase<T, Params> {

    /**
     * Subscription work runs on this executor, and results are delivered on postExecutionThread's
     * scheduler.
     */
    protected final ThreadExecutor threadExecutor;
    protected final PostExecutionThread postExecutionThread;
    /**
     * Every subscription made by execute or executeNext is added here, which makes this composite
     * the single owner that clear and dispose act on.
     */
    protected final CompositeDisposable disposables;

    public UseCase(ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        this.threadExecutor = threadExecutor;
        this.postExecutionThread = postExecutionThread;
        this.disposables = new CompositeDisposable();
    }

    /**
     * Executes the current usecase.
     *
     * @param UseCaseSubscriber Subscriber, which must also be a {@link Disposable}, listening to the flowable built by
     *                          {@link #buildUseCaseFlowable(Object)} method.
     * @param params            Parameters (Optional) used to build/execute this use case.
     */
    @SuppressWarnings("unchecked")
    public final <E extends Subscriber<? super T>> void execute(E UseCaseSubscriber, Params params) {
        // The result of subscribeWith is cast to Disposable for the composite, so a subscriber
        // that does not implement it fails here with IllegalArgumentException before the flowable
        // is built.
        Preconditions.checkArgument(Disposable.class.isInstance(UseCaseSubscriber), "subscriber cannot be cast to Disposable");
        // observeOn is given delayError true, so items already queued for the observing thread are
        // delivered before an error.
        addDisposable((Disposable) buildUseCaseFlowable(params)
                .subscribeOn(Schedulers.from(threadExecutor))
                .observeOn(postExecutionThread.getScheduler(), true)
                .subscribeWith(UseCaseSubscriber));
    }


    public final <E extends Subscriber<? super T>> void execute(E UseCaseSubscriber, Action action) {
        this.execute(UseCaseSubscriber, null, action);
    }


    /**
     * Executes the current use case. If {@link Action } is specified,
     * it will be run when the subscription is cancelled before the flowable completes or fails.
     */
    @SuppressWarnings("unchecked")
    public final <E extends Subscriber<? super T>> void execute(E UseCaseSubscriber, Params params, Action action) {
        Preconditions.checkArgument(Disposable.class.isInstance(UseCaseSubscriber), "subscriber cannot be cast to Disposable");

        // The action hook is added only when an action is given; it runs just on a cancel that
        // comes before completion or error.
        Flowable<T> useCaseFlowable = null == action ? buildUseCaseFlowable(params)
                .subscribeOn(Schedulers.from(threadExecutor))
                .observeOn(postExecutionThread.getScheduler(), true) : buildUseCaseFlowable(params)
                .subscribeOn(Schedulers.from(threadExecutor))
                .observeOn(postExecutionThread.getScheduler(), true)
                .compose(new InterruptDisposeTransformer<>(action));

        addDisposable((Disposable) useCaseFlowable.subscribeWith(UseCaseSubscriber));
    }

    /**
     * Executes the current use case with null params.
     *
     * @param UseCaseSubscriber Subscriber listening to the flowable built by
     *                          {@link #buildUseCaseFlowable(Object)} method.
     */
    public final <E extends Subscriber<? super T>> void execute(E UseCaseSubscriber) {
        // Both params and action are null here, so this behaves like execute(subscriber, null) on
        // the two-argument overload with params.
        this.execute(UseCaseSubscriber, null, null);
    }


    /**
     * Cancels the current subscriptions but keeps the composite usable, so execute can be called
     * again afterwards.
     */
    public void clear() {
        disposables.clear();
    }


    /**
     * 释放 composite 管理的所有订阅
     */
    public void dispose() {
        // After dispose the composite stays disposed, and any subscription added later by execute
        // is disposed at once.
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }


    protected final void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    /**
     * Builds an {@link Flowable} which will be used when executing the current usecase.
     */
    protected abstract Flowable<T> buildUseCaseFlowable(Params params);
}
