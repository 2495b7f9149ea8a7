/*
 * Base RxJava subscriber that ignores items and completion and forwards errors to the task error
 * processor, doing nothing when none is set.
 */
package com.talvetra.framework.rxjava.interactor

import com.talvetra.mmutil.task.MomoTaskExecutor
import io.reactivex.subscribers.DisposableSubscriber

open class CommonSubscriber<T> : DisposableSubscriber<T>() {
    override fun onNext(t: T) {
    }

    override fun onComplete() {
    }

    override fun onError(t: Throwable) {
       MomoTaskExecutor.getTaskErrorProcessor()?.processTaskError(t)
    }
}
