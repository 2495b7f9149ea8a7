package info.torvemex.android.appasm

/**
 * Tag on class which is an implementation of [info.torvemex.android.appasm.plugin.PreSetup].
 *
 * @param priority is the execution order when initializing.
 */
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ModuleConfig constructor(val priority: Int)
