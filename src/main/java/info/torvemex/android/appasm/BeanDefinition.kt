package info.torvemex.android.appasm

/**
 * A bean known to AppAsm: its id (the node index in the schedule DAG) and the class that provides it.
 */
open class BeanDefinition<T>(val beanId: Int, val sourceClass: Class<T>)
