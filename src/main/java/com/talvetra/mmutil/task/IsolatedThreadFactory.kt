/*
 * Creates threads for the isolated pool as MomoIsolatedThread at maximum priority, numbered from 1
 * by one counter shared by every factory instance.
 */
package com.talvetra.mmutil.task

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

internal class IsolatedThreadFactory: ThreadFactory {

    companion object {
        private val count = AtomicInteger(1)
    }

    override fun newThread(r: Runnable?): Thread {
        return MomoIsolatedThread(r, "MMIsolated #${count.andIncrement}").apply {
            priority = Thread.MAX_PRIORITY
        }
    }
}
