/*
 * Defines what a hook implementation supplies: a yes-or-no decision for a call from caller to
 * callee, and a replacement that performs that call and returns its result. Callee lists known
 * thread- and scheduler-creating methods from java.util.concurrent, kotlinx.coroutines and RxJava.
 * Each entry is a JVM owner internal name, "#", the method name, and its descriptor. Every group
 * also offers an All set for quick membership tests.
 */
package com.mm.rifle.hooks.threadguard

interface ThreadGuardHook {

    /**
     * Returning true marks this call to be routed through hook. An implementation can match callee
     * against the Callee sets.
     */
    fun shouldHook(caller: String, callee: String, calleeClassName: String, calleeMethodName: String, calleeDescriptor: String): Boolean

    /**
     * args carries the call's arguments in order. T is erased at run time, so the call site fixes
     * it, and a mismatched result only fails where that value is used as its expected type.
     */
    fun <T> hook(caller: String, callee: String, calleeClassName: String, calleeMethodName: String, calleeDescriptor: String, vararg args: Any?): T

    /**
     * Known callees, each written as "owner#name" followed by the method descriptor.
     */
    interface Callee {

        /**
         * Each name ending in 2 is the overload that adds a ThreadFactory parameter, except
         * NewWorkStealingPool2, which adds the int parallelism instead.
         */
        object Executors {

            /**
             * In the descriptor, "()" means no parameters and the return type follows, here
             * ExecutorService. In later entries, "I" stands for an int.
             */
            var NewCachedThreadPool = "java/util/concurrent/Executors#newCachedThreadPool()Ljava/util/concurrent/ExecutorService;"
                /**
                 * The private setter keeps the value fixed from outside. All copies the values
                 * when the object is initialised, so a later reassignment inside this object would
                 * not change All.
                 */
                private set
            var NewCachedThreadPool2 = "java/util/concurrent/Executors#newCachedThreadPool(Ljava/util/concurrent/ThreadFactory;)Ljava/util/concurrent/ExecutorService;"
                private set
            var NewFixedThreadPool = "java/util/concurrent/Executors#newFixedThreadPool(I)Ljava/util/concurrent/ExecutorService;"
                private set
            var NewFixedThreadPool2 = "java/util/concurrent/Executors#newFixedThreadPool(ILjava/util/concurrent/ThreadFactory;)Ljava/util/concurrent/ExecutorService;"
                private set
            var NewScheduledThreadPool = "java/util/concurrent/Executors#newScheduledThreadPool(I)Ljava/util/concurrent/ScheduledExecutorService;"
                private set
            var NewScheduledThreadPool2 = "java/util/concurrent/Executors#newScheduledThreadPool(ILjava/util/concurrent/ThreadFactory;)Ljava/util/concurrent/ScheduledExecutorService;"
                private set
            var NewSingleThreadExecutor = "java/util/concurrent/Executors#newSingleThreadExecutor()Ljava/util/concurrent/ExecutorService;"
                private set
            var NewSingleThreadExecutor2 = "java/util/concurrent/Executors#newSingleThreadExecutor(Ljava/util/concurrent/ThreadFactory;)Ljava/util/concurrent/ExecutorService;"
                private set
            var NewSingleThreadScheduledExecutor = "java/util/concurrent/Executors#newSingleThreadScheduledExecutor()Ljava/util/concurrent/ScheduledExecutorService;"
                private set
            var NewSingleThreadScheduledExecutor2 = "java/util/concurrent/Executors#newSingleThreadScheduledExecutor(Ljava/util/concurrent/ThreadFactory;)Ljava/util/concurrent/ScheduledExecutorService;"
                private set
            var NewWorkStealingPool = "java/util/concurrent/Executors#newWorkStealingPool()Ljava/util/concurrent/ExecutorService;"
                private set
            var NewWorkStealingPool2 = "java/util/concurrent/Executors#newWorkStealingPool(I)Ljava/util/concurrent/ExecutorService;"
                private set

            /**
             * The set is built once, on the first access to Executors. Because the full string
             * includes the descriptor, overloads of the same method stay distinct entries.
             */
            val All = setOf(
                NewCachedThreadPool,
                NewCachedThreadPool2,
                NewFixedThreadPool,
                NewFixedThreadPool2,
                NewScheduledThreadPool,
                NewScheduledThreadPool2,
                NewSingleThreadExecutor,
                NewSingleThreadExecutor2,
                NewSingleThreadScheduledExecutor,
                NewSingleThreadScheduledExecutor2,
                NewWorkStealingPool,
                NewWorkStealingPool2,
            )
        }

        /**
         * These are top-level functions. Kotlin compiles them into the ThreadPoolDispatcherKt file
         * facade class, so that class is the owner rather than a declared class.
         */
        object Coroutine {
            var NewSingleThreadContext = "kotlinx/coroutines/ThreadPoolDispatcherKt#newSingleThreadContext(Ljava/lang/String;)Lkotlinx/coroutines/ExecutorCoroutineDispatcher;"
                private set
            var NewFixedThreadPoolContext = "kotlinx/coroutines/ThreadPoolDispatcherKt#newFixedThreadPoolContext(ILjava/lang/String;)Lkotlinx/coroutines/ExecutorCoroutineDispatcher;"
                private set

            val All = setOf(
                NewSingleThreadContext,
                NewFixedThreadPoolContext,
            )
        }

        /**
         * Dispatchers.IO and Dispatchers.Default are properties, so reading them compiles to calls
         * of getIO and getDefault, and these strings match those reads.
         */
        object CoroutineDispatchers {
            var IO = "kotlinx/coroutines/Dispatchers#getIO()Lkotlinx/coroutines/CoroutineDispatcher;"
                private set
            var Default = "kotlinx/coroutines/Dispatchers#getDefault()Lkotlinx/coroutines/CoroutineDispatcher;"
                private set

            val All = setOf(
                IO,
                Default,
            )
        }

        /**
         * Each factory builds a scheduler from a supplied ThreadFactory. Only owners under
         * io/reactivex match, so same-named classes in other packages are different strings.
         */
        object RxJavaPlugins {
            var CreateComputationScheduler = "io/reactivex/plugins/RxJavaPlugins#createComputationScheduler(Ljava/util/concurrent/ThreadFactory;)Lio/reactivex/Scheduler;"
                private set
            var CreateIoScheduler = "io/reactivex/plugins/RxJavaPlugins#createIoScheduler(Ljava/util/concurrent/ThreadFactory;)Lio/reactivex/Scheduler;"
                private set
            var CreateNewThreadScheduler = "io/reactivex/plugins/RxJavaPlugins#createNewThreadScheduler(Ljava/util/concurrent/ThreadFactory;)Lio/reactivex/Scheduler;"
                private set
            var CreateSingleScheduler = "io/reactivex/plugins/RxJavaPlugins#createSingleScheduler(Ljava/util/concurrent/ThreadFactory;)Lio/reactivex/Scheduler;"
                private set

            val All = setOf(
                CreateComputationScheduler,
                CreateIoScheduler,
                CreateNewThreadScheduler,
                CreateSingleScheduler,
            )
        }

        /**
         * These are no-argument static accessors for shared schedulers, so every descriptor starts
         * with "()".
         */
        object RxJavaSchedulers {
            var Computation = "io/reactivex/schedulers/Schedulers#computation()Lio/reactivex/Scheduler;"
                private set
            var Io = "io/reactivex/schedulers/Schedulers#io()Lio/reactivex/Scheduler;"
                private set
            var NewThread = "io/reactivex/schedulers/Schedulers#newThread()Lio/reactivex/Scheduler;"
                private set
            var Single = "io/reactivex/schedulers/Schedulers#single()Lio/reactivex/Scheduler;"
                private set

            val All = setOf(
                Computation,
                Io,
                NewThread,
                Single,
            )
        }
    }

}
