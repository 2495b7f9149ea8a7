package info.torvemex.android.appasm

/**
 * Holds the app's beans by id and routers by the interface they implement. A bean is made with the
 * no-argument constructor of its source class on first use unless an instance was registered.
 */
object AppAsm {
    private val context = AppAsmContext()
    private val beanInstances = HashMap<Int, Any>()

    @JvmStatic
    fun register(definition: BeanDefinition<*>, instance: Any? = null) = synchronized(context) {
        context.beanDefinitionList.add(definition)
        when (definition) {
            is TypeBeanDefinition<*> -> context.beanDefinitionTypeMap[definition.targetClass] = definition
            is NameBeanDefinition<*> -> context.beanDefinitionNameMap[definition.targetName] = definition
        }
        if (instance != null) beanInstances[definition.beanId] = instance
    }

    /**
     * Hands the program's implementation of a router interface to AppAsm. Routers take negative ids,
     * apart from the DAG's node ids.
     */
    @JvmStatic
    fun <T : Any> registerRouter(routerClass: Class<T>, router: T) = synchronized(context) {
        register(TypeBeanDefinition(routerClass, -1 - context.beanDefinitionList.size, router.javaClass), router)
    }

    @JvmStatic
    fun getBean(beanId: Int): Any? = synchronized(context) {
        beanInstances[beanId] ?: context.beanDefinitionList.firstOrNull { it.beanId == beanId }?.let { definition ->
            definition.sourceClass.getDeclaredConstructor().newInstance()!!.also { beanInstances[beanId] = it }
        }
    }

    @JvmStatic
    fun <T> getRouter(routerClass: Class<T>): T {
        val definition = synchronized(context) { context.beanDefinitionTypeMap[routerClass] }
            ?: throw IllegalStateException("no router registered for " + routerClass.name)
        return routerClass.cast(getBean(definition.beanId))
    }
}
