/*
 * Bean definition for a named target that gathers candidate target classes.
 */
package info.torvemex.android.appasm

class NameBeanDefinition<T>(val targetName: String, beanId: Int, sourceClass: Class<T>) : BeanDefinition<T>(beanId, sourceClass) {
    private val _possibleTargetClasses = mutableSetOf<Class<*>>()
    /**
     * This is a read-only view of the mutable set, so later additions show through it.
     */
    val possibleTargetClasses: Set<Class<*>> = _possibleTargetClasses

    fun addPossibleTargetClass(clazz: Class<*>) {
        this._possibleTargetClasses.add(clazz)
    }
}
