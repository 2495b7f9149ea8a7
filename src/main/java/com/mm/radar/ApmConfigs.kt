/*
 * Holds mutable monitoring thresholds: Java and native memory limits as fractions of system
 * memory, and lag and page-load cutoffs in milliseconds.
 */
package com.mm.radar

data class ApmConfigs(
    /**
     * Java内存占系统内存的最大比例
     */
    var javaMemoryMaxRatio: Double = 0.5,

    /**
     * Native内存占系统内存的最大比例
     */
    var nativeMemoryMaxRatio: Double = 0.5,

    /**
     * 卡顿大于多少ms，统计到卡顿问题
     */
    var lagTimeMillis: Long = 240,

    /**
     * 页面耗时大于多少ms，统计到页面加载时长问题
     */
    var pageTimeMillis: Long = 200,

    )
