package app.defaults

/**
 * Returns the value, or the given default when it is null.
 */
fun String?.orDefault(default: String = ""): String = this ?: default
/**
 * Numeric overloads fall back to zero when no default is given.
 */
fun Int?.orDefault(default: Int = 0): Int = this ?: default
fun Long?.orDefault(default: Long = 0L): Long = this ?: default
fun Float?.orDefault(default: Float = 0f): Float = this ?: default
