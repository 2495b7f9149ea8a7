/*
 * Callback hooks for a scheduling run: preparation, each node's start and end, and finish.
 */
package info.torvemex.android.appasm.strategy

interface ScheduleStrategyListener<T : Any> {
    fun onPrepare(totalSize: Int)
    fun onNodeStart(bean: T)
    fun onNodeEnd(bean: T, executionNanoTime: Long, executionError: Exception?)
    fun onFinish()
}
