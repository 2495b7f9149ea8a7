/*
 * Keeps the observer's on/off flag in a volatile field, so a change made on one thread is seen by
 * the consumer thread.
 */
package com.mm.radar.observer;

/**
 * 观察者基类
 */
public abstract class BaseObserver<D> implements IObserver<D> {
    //是否接受处理接口
    private volatile boolean mObservable = true;

    @Override
    public boolean isObservable() {
        return mObservable;
    }

    @Override
    public void setObservable(boolean observable) {
        mObservable = observable;
    }
}
