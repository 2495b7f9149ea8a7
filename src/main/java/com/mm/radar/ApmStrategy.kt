/*
 * Describes which monitoring categories are switched on, with every switch on by default except
 * debug logging. allClose reports whether the collection switches are all off, openTypes maps five
 * of them to type codes, and plus merges two strategies by OR-ing their switches.
 */
package com.mm.radar

/**
 *
 * 上报策略
 */
data class ApmStrategy(
    /**
     * 是否上报ANR问题
     */
    @JvmField val anrOpen: Boolean = true,

    /**
     * 是否上报卡顿问题
     */
    @JvmField val lagOpen: Boolean = true,

    /**
     * 是否上报页面耗时
     */
    @JvmField val pageLaunchTimeOpen: Boolean = true,

    /**
     * 是否开启内存泄漏的采集
     */
    @JvmField val memoryLeakOpen: Boolean = true,

    /**
     * 是否开启内存异常的采集
     */
    @JvmField val memoryAlertOpen: Boolean = true,

    /**
     * 是否开启SqlLint的采集
     */
    val sqlLintOpen: Boolean = true,

    /**
     * 是否开启IO泄漏的采集
     */
    val ioLeakOpen: Boolean = true,

    /**
     * 是否开启功耗的采集
     */
    val energyOpen: Boolean = true,

    /**
     * 是否开启线程异常的采集
     */
    val threadNumOpen: Boolean = true,

    /**
     * 是否自动触发arm32的裁剪
     */
    val trimArm32Memory: Boolean = true,

    /**
     * 是否开启debug模式
     */
    val debugLog: Boolean = false,
) {

    /**
     * 这个值用于判断本地采集的开关是否有从服务器获取的
     */
    var donotConfigFromServer: Boolean = false

    /**
     * trimArm32Memory and debugLog are not checked, so a strategy with only those set still counts
     * as all closed.
     */
    fun allClose() = !anrOpen && !lagOpen && !pageLaunchTimeOpen && !memoryLeakOpen &&
            !memoryAlertOpen && !sqlLintOpen && !ioLeakOpen && !energyOpen && !threadNumOpen

    /**
     * Only lag, page speed, ANR, memory alert and memory leak produce codes, in this check order;
     * for example, with only lag and ANR on, the result is [TYPE_LAG, TYPE_ANR].
     */
    fun openTypes(): Array<Int> {
        val types = mutableListOf<Int>()
        if (lagOpen) {
            types.add(TYPE_LAG)
        }
        if (pageLaunchTimeOpen) {
            types.add(TYPE_PAGE_SPEED)
        }
        if (anrOpen) {
            types.add(TYPE_ANR)
        }
        if (memoryAlertOpen) {
            types.add(TYPE_MEMORY_ALERT)
        }
        if (memoryLeakOpen) {
            types.add(TYPE_MEMORY_LEAK)
        }
        return types.toTypedArray()
    }

    /**
     * Each switch is enabled if either side enables it. debugLog comes only from the left operand,
     * and donotConfigFromServer is kept if either side set it.
     */
    operator fun plus(other: ApmStrategy): ApmStrategy {

        // Arguments are positional in constructor order, so adding or reordering a property must
        // be mirrored here; donotConfigFromServer is not a constructor parameter and is set
        // afterwards.
        return ApmStrategy(
            anrOpen || other.anrOpen,
            lagOpen || other.lagOpen,
            pageLaunchTimeOpen || other.pageLaunchTimeOpen,
            memoryLeakOpen || other.memoryLeakOpen,
            memoryAlertOpen || other.memoryAlertOpen,
            sqlLintOpen || other.sqlLintOpen,
            ioLeakOpen || other.ioLeakOpen,
            energyOpen || other.energyOpen,
            threadNumOpen || other.threadNumOpen,
            trimArm32Memory || other.trimArm32Memory,
            debugLog,
        ).also { it.donotConfigFromServer = donotConfigFromServer || other.donotConfigFromServer }
    }

}
