/*
 * Runs a dependency graph of setup steps in an order chosen by a subclass, times each step, and
 * stores the timings for the next run. The three phases must run in this order: prepare builds one
 * NodeInfo per graph index and gives it the restored cost, the subclass's schedule() calls
 * scheduleNode on ready nodes, and finish saves the measured costs and notifies the listener. All
 * three phases share nodeInfoList.
 */
package info.torvemex.android.appasm.strategy

import android.util.Log
import android.util.SparseArray
import info.torvemex.android.appasm.AppAsm
import info.torvemex.android.appasm.DAG
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

/**
 * configExecutor is called once per claimed node that has a bean; anything it throws is caught and
 * handed to onNodeEnd instead of being rethrown.
 */
abstract class AbstractScheduleStrategy<T : Any>(private val configExecutor: (T) -> Unit) {
    private var scheduleStrategyListener: ScheduleStrategyListener<T>? = null
    fun setScheduleStrategyListener(listener: ScheduleStrategyListener<T>?) {
        this.scheduleStrategyListener = listener
    }

    inner class NodeInfo(val idx: Int, val lastScheduleCost: Long, val dag: DAG) {
        @Suppress("UNCHECKED_CAST")
        val bean: T? by lazy {
            AppAsm.getBean(idx) as T?
        }

        val previous: List<NodeInfo> by lazy {
            dag[idx]!!.previous.map { getNodeInfo(it) }
        }

        val next: List<NodeInfo> by lazy {
            dag[idx]!!.next.map { getNodeInfo(it) }
        }

        var scheduleCost: Long = lastScheduleCost

        var isRunning: AtomicBoolean = AtomicBoolean(false)

        var isFinished: AtomicBoolean = AtomicBoolean(false)

        /**
         * True only when every predecessor has finished and this node has neither started nor
         * finished, so a node with no predecessors stays ready until it is claimed.
         */
        val isReady: Boolean
            get() {
                for (item in previous) {
                    if (!item.isFinished.get()) {
                        return false
                    }
                }
                return !isRunning.get() && !isFinished.get()
            }
    }

    internal val nodeInfoList = SparseArray<NodeInfo>()

    @Throws(FileNotFoundException::class)
    abstract fun restoreScheduleCosts(): Map<Int, Long>

    @Throws(IOException::class)
    abstract fun saveScheduleCosts(costsMap: Map<Int, Long>)

    internal abstract fun schedule()

    internal fun getNodeInfo(idx: Int): NodeInfo {
        // An index that prepare never registered throws here, so previous and next must only be
        // read after prepare has added every DAG index.
        return nodeInfoList.getOrPut(idx) { throw IllegalStateException("") }
    }

    internal val nodeInfoSize: Int
        get() = nodeInfoList.size()

    fun scheduleAsync(dag: DAG): Future<*> {
        val service = Executors.newSingleThreadExecutor()
        return service.submit {
            prepare(dag)
            schedule()
            finish()
            // Shutdown is queued as a second task on the same executor, so the worker thread stops
            // only after the current task returns.
            service.submit {
                service.shutdown()
            }
        }
    }

    fun schedule(dag: DAG) {
        prepare(dag)
        schedule()
        finish()
    }

    private fun prepare(dag: DAG) {
        val lastScheduleCosts = (try {
            restoreScheduleCosts()
        } catch (e: Exception) {
            Log.e("AppAsm", "restore schedule costs failed")
            mapOf<Int, Long>()
        })
        dag.loop { idx ->
            nodeInfoList.getOrPut(idx) {
                // Indices with no saved cost start at Long.MAX_VALUE; on a first run, when restore
                // fails, every node gets that value.
                NodeInfo(idx, lastScheduleCosts.get(idx) ?: Long.MAX_VALUE, dag)
            }
        }
        scheduleStrategyListener?.onPrepare(nodeInfoSize)
    }

    internal fun scheduleNode(node: NodeInfo): Boolean {
        // compareAndSet claims the node atomically: if two threads race for it, only one runs it
        // and the other gets false.
        if (node.isRunning.compareAndSet(false, true)) {
            val bean = node.bean
            if (bean != null) {
                scheduleStrategyListener?.onNodeStart(bean)
                val start = System.nanoTime()
                var ex: Exception? = null
                try {
                    configExecutor(bean)
                } catch (e: Exception) {
                    ex = e
                }
                val end = System.nanoTime()
                node.scheduleCost = end - start
                scheduleStrategyListener?.onNodeEnd(bean, end - start, ex)
            } else {
                // A node with a null bean still ends up finished, with cost 0, so its successors
                // can become ready.
                node.scheduleCost = 0
            }
            node.isFinished.set(true)
            return true
        } else {
            return false
        }
    }

    private fun finish() {
        try {
            saveScheduleCosts(
                    (0 until nodeInfoSize)
                            .map {
                                // valueAt walks the sparse array by position, so the saved key
                                // comes from nodeInfo.idx and not from i.
                                i -> nodeInfoList.valueAt(i)
                            }
                            .map {
                                nodeInfo -> nodeInfo.idx to nodeInfo.scheduleCost
                            }
                            .toMap()
            )
        } catch (e: Exception) {
            // A failed save is only logged, so onFinish still fires.
            Log.e("AppAsm", "save schedule costs failed")
        }
        scheduleStrategyListener?.onFinish()
    }

    private fun<V> SparseArray<V>.getOrPut(key: Int, defaultValue: () -> V): V {
        var value = this[key]
        // A null lookup is treated as absent; the callers here never store null values.
        if (value == null) {
            value = defaultValue()
            this.put(key, value)
        }
        return value
    }
}
