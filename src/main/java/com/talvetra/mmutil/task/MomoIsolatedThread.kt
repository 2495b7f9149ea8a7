/*
 * Marks threads made by IsolatedThreadFactory and adds no behavior beyond Thread.
 */
package com.talvetra.mmutil.task

internal class MomoIsolatedThread(runnable: Runnable?, threadName: String) : Thread(runnable, threadName) {
}
