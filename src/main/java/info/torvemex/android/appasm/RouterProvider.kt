package info.torvemex.android.appasm

/**
 * Tag on class which is an implementation of [info.torvemex.android.appasm.router.Router].
 */
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class RouterProvider
