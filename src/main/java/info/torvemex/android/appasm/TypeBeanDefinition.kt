/*
 * Bean definition bound to one target class, adding nothing else.
 */
package info.torvemex.android.appasm

class TypeBeanDefinition<T>(val targetClass: Class<*>, beanId: Int, sourceClass: Class<T>) : BeanDefinition<T>(beanId, sourceClass) {
}
