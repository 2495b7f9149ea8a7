package com.mm.radar.observer;

/**
 * 观察者接口
 */
public interface IObserver<D> {
    /**
     * 观察者是否接受数据处理
     */
    boolean isObservable();

    /**
     * 设置观察者是否接受数据
     */
    void setObservable(boolean observable);

    /**
     * 观察方法调用
     * @param data 响应数据
     */
    void onObserve(D data);
}
