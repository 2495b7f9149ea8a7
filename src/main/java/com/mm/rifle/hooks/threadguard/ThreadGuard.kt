/*
 * Static entry points, exposed to Java through @JvmStatic, that pass each callee check and each
 * intercepted call on to an optional ThreadGuardHook.
 */
package com.mm.rifle.hooks.threadguard

import kotlin.jvm.JvmStatic

object ThreadGuard {

    private val hook: ThreadGuardHook? = null

    @JvmStatic
    fun shouldHook(
        caller: String,
        callee: String,
        calleeClassName: String,
        calleeMethodName: String,
        calleeDescriptor: String,
    ): Boolean {
        // The result is true only when a hook exists and it answers true. A missing hook counts as
        // false.
        return hook?.shouldHook(caller, callee, calleeClassName, calleeMethodName, calleeDescriptor) == true
    }

    @JvmStatic
    fun <T> hook(caller: String, callee: String, calleeClassName: String, calleeMethodName: String, calleeDescriptor: String, vararg args: Any?): T {
        // Without a hook this throws NotImplementedError, so hook is only reachable after
        // shouldHook has returned true.
        val hook = this.hook ?: throw NotImplementedError("Should not be called.")
        return hook.hook(caller, callee, calleeClassName, calleeMethodName, calleeDescriptor, *args)
    }
}
