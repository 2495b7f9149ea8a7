/*
 * Handles queued items in batches on the inherited consumer thread. Each pass blocks for one item,
 * adds what is already waiting up to maxSize, then passes the batch to onProcess and then to the
 * optional listener. Items that arrive during processing are grouped into the next batch.
 */
package com.mm.radar.observer;

import com.mm.radar.util.RadarDebugger;

import java.util.ArrayList;
import java.util.List;

/**
 * 去抖处理消息基类
 */
public abstract class DeBounceObserver<D> extends QueueObserver<D> {
    /**
     * Zero or less, including the default -1, means no cap on a batch; a positive value caps it,
     * counting the taken item.
     */
    private int maxSize=-1; //容器最大值
    /**
     * The same list serves every batch and is cleared after the listener returns, so callees must
     * not keep a reference to it.
     */
    private List<D> dispatchList = new ArrayList<>();
    private ProcessDataListener<D> mProcessDataListener;

    public DeBounceObserver() {
    }

    public DeBounceObserver(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    protected void loop() {
        // Stopping relies on isObservable() already being false, which setObservable(false)
        // ensures before interrupting; a thread turned on again before it saw that goes on.
        while (isObservable()) {
            try {
                D data = cacheQueue.take();
                dispatchList.clear();
                dispatchList.add(data);
                if(maxSize>0){
                    if (dispatchList.size()<maxSize) {
                        // With maxSize 10 and 25 items queued, take removes one and drainTo
                        // removes nine, giving a batch of 10 with 15 left; maxSize 1 gives
                        // single-item batches.
                        cacheQueue.drainTo(dispatchList,maxSize-dispatchList.size());
                    }
                }else{
                    cacheQueue.drainTo(dispatchList);
                }
                long start = System.currentTimeMillis();

                RadarDebugger.d("处理日志 "+dispatchList.size()+"/"+cacheQueue.size());
                onProcess(dispatchList);
                afterProcess(dispatchList);
                RadarDebugger.d(String.format("---------drain message-queue size:%d ,cacheQueue-size:%d, onProcess time:%d", dispatchList.size(), cacheQueue.size(),System.currentTimeMillis() - start));
                dispatchList.clear();
            } catch (InterruptedException e) {
                // After an interrupt the while condition runs again: the loop ends if observing is
                // off, otherwise it waits for the next item.
                RadarDebugger.e(e);
            }
        }
    }

    /**
     * 业务逻辑处理
     */
    protected abstract void onProcess(List<D> dispatchList);

    /**
     * 日志处理监听器
     */
    public void setProcessDataListener(ProcessDataListener<D> processDataListener) {
        mProcessDataListener = processDataListener;
    }

    /**
     * 数据处理后的回调
     *
     * @param dispatchList : 数据
     */
    private void afterProcess(List<D> dispatchList) {
        // With no listener set, the batch goes only to onProcess.
        if(mProcessDataListener != null){
            mProcessDataListener.afterProcess(dispatchList);
        }

    }

    /**
     * 日志处理监听器
     * @param <D> 类型
     */
    public interface ProcessDataListener<D> {
        /**
         * 日志处理完成回调
         * @param dataList 日志
         */
        void afterProcess(List<D> dataList);
    }
}
