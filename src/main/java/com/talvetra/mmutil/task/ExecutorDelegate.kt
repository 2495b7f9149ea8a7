/*
 * A property delegate that returns a ScheduledExecutorService for a fixed executor type code each
 * time the property is read.
 */
package com.talvetra.mmutil.task

import java.util.concurrent.ScheduledExecutorService
import kotlin.reflect.KProperty

class ExecutorDelegate(private val executorType: Int) {

    /**
     * Nothing is cached: every read calls getRealExecutor, where -1 selects the isolated pool.
     */
    operator fun getValue(thisRef: Any?, property: KProperty<*>): ScheduledExecutorService {
        return getRealExecutor(executorType)
    }

}
