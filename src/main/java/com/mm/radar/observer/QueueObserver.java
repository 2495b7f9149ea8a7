package com.mm.radar.observer;

import com.mm.radar.util.RadarDebugger;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * <p>
 * 异步队列任务基类
 */
public abstract class QueueObserver<D> extends BaseObserver<D> {
    //异步队列
    LinkedBlockingDeque<D> cacheQueue = new LinkedBlockingDeque<>();
    private Thread mThread; //异步线程

    /**
     * The consumer thread starts as soon as the observer is constructed.
     */
    QueueObserver() {
        start();
    }
    /**
     * 创建线程处理逻辑
     */
    private void start() {
        RadarDebugger.d("开启消费线程，已经缓存数据 count=" + cacheQueue.size());
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        });
        mThread.setName("Radar-" + getClass().getSimpleName() + "-Thread");
        mThread.start();
    }


    @Override
    public void setObservable(boolean observable) {
        super.setObservable(observable);
        if (observable) {
            // Restart only when no live thread exists, so one queue never has two consumers.
            if (mThread == null || !mThread.isAlive()) {
                start();
            }
        } else {
            try {
                if (mThread != null) {
                    // Wakes a thread blocked in take(). Items still queued stay there and are
                    // handled after a restart. The thread is kept: until it has ended, a restart
                    // lets it go on instead of starting a second consumer.
                    mThread.interrupt();
                }
            } catch (Exception e) {
                RadarDebugger.e(e);
            }
        }
    }

    /**
     * 异步线程循环遍历任务数据
     */
    protected abstract void loop();

    /**
     * 接受数据写入异步队列
     */
    @Override
    public void onObserve(D data) {
        try {
            // The deque is unbounded, so put does not block. Data is queued even while not
            // observable.
            cacheQueue.put(data);
            RadarDebugger.d("缓存日志 " + cacheQueue.size() + "  observable " + this.isObservable());
        } catch (InterruptedException e) {
            RadarDebugger.e(e);
        }
    }

    /**
     * 队列缓存数据
     * @return int
     */
    public int cacheSize() {
        return cacheQueue.size();
    }

}
