package info.torvemex.android.appasm

import kotlin.reflect.KClass

/**
 * Describes a provided dependency; usable only as an argument of other annotations.
 */
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
@Target()
annotation class Provides constructor(val named: String = "", val target: KClass<*> = Void::class)
