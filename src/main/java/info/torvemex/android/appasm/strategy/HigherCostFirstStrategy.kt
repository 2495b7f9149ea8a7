/*
 * Runs the nodes of a DAG on a pool of workerNumber background threads plus the calling thread,
 * always picking the queued node with the highest lastScheduleCost. Two priority queues are shared
 * by every loop: the calling thread only polls the origin queue, and workers only take from the
 * worker queue. When scheduleNode accepts a ready node, each of its successors goes to the origin
 * queue if mustRunOnOriginThread says so, otherwise to the worker queue. One shared AtomicBoolean
 * stops every loop once the END node is seen finished.
 */
package info.torvemex.android.appasm.strategy

import info.torvemex.android.appasm.DAG
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * 主要用于多线程运行，该策略总是选择耗时最多的节点执行
 */
abstract class HigherCostFirstStrategy<T : Any>(private val workerNumber: Int,
                                                configExecutor: (T) -> Unit) : AbstractScheduleStrategy<T>(configExecutor) {

    /**
     * Defaults to false, so every successor goes to the worker threads unless a subclass overrides
     * this.
     */
    open fun mustRunOnOriginThread(next: NodeInfo) = false

    private fun loop(originBlockingQueue: PriorityBlockingQueue<NodeInfo>,
                     workerBlockingQueue: PriorityBlockingQueue<NodeInfo>,
                     isLoopFinished: AtomicBoolean,
                     fromOriginThread: Boolean) {
        // poll() returns null on an empty queue, so the calling thread keeps coming back to this
        // flag check; take() makes a worker block until a node arrives.
        while (!isLoopFinished.get()) {
            (if (fromOriginThread) originBlockingQueue.poll() else workerBlockingQueue.take())?.let { nodeInfo ->
                // bean is ready to schedule
                if (nodeInfo.isReady) {
                    // Successors are queued only when scheduleNode returns true; a dequeued node
                    // that is not ready is dropped at this point.
                    if (scheduleNode(nodeInfo)) {
                        nodeInfo.next.forEach { next ->
                            if (mustRunOnOriginThread(next)) {
                                originBlockingQueue.add(next)
                            } else {
                                workerBlockingQueue.add(next)
                            }
                        }
                    }
                }

                if (nodeInfo.idx == DAG.END_ID && nodeInfo.isFinished.get()) {
                    isLoopFinished.set(true)
                    // Putting END back lets a worker blocked in take() wake up, see the finished
                    // END node and pass it on in turn.
                    workerBlockingQueue.add(nodeInfo)
                }
            }
        }
    }

    override fun schedule() {
        // Negating compareTo puts higher costs first: with costs 9 and 5, compare(5, 9) gives 1,
        // so 9 is dequeued first.
        val originBlockingQueue = PriorityBlockingQueue<NodeInfo>(2 * nodeInfoSize) { o1, o2 ->
            0 - (o1.lastScheduleCost.compareTo(o2.lastScheduleCost))
        }
        val workerBlockingQueue = PriorityBlockingQueue<NodeInfo>(2 * nodeInfoSize) { o1, o2 ->
            0 - (o1.lastScheduleCost.compareTo(o2.lastScheduleCost))
        }

        workerBlockingQueue.add(getNodeInfo(DAG.START_ID))

        val isFinished = AtomicBoolean(false)
        val workers = (0 until workerNumber).map {
            thread(name = "HCF$it", priority = Thread.MAX_PRIORITY) {
                loop(originBlockingQueue, workerBlockingQueue, isFinished, false)
            }
        }
        // The calling thread runs the origin loop itself, so schedule() returns only after the
        // finish flag is set.
        loop(originBlockingQueue, workerBlockingQueue, isFinished, true)
    }
}
