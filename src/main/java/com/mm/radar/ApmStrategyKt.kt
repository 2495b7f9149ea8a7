@file:JvmName("ApmStrategyKt")

package com.mm.radar

// lag report type
const val TYPE_LAG = 1
// page speed report type
const val TYPE_PAGE_SPEED = 2
// ANR report type
const val TYPE_ANR = 3
// memory alert report type
const val TYPE_MEMORY_ALERT = 4
// memory leak report type
const val TYPE_MEMORY_LEAK = 5

/**
 * Debug keeps every constructor default.
 */
fun defaultDebugStrategy(): ApmStrategy {
    return ApmStrategy()
}

fun defaultBetaStrategy(): ApmStrategy {
    return ApmStrategy(
        //是否开启页面耗时检查
        pageLaunchTimeOpen = false
    )
}

fun defaultReleaseStrategy(): ApmStrategy {
    // every switch off except the last one, which keeps its default
    return ApmStrategy(
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false
    )
}

/**
 * Used as an expression with no else, so each VersionType needs its own branch here.
 */
fun defaultStrategy(versionType: VersionType): ApmStrategy {
    return when (versionType) {
        VersionType.Release -> {
            defaultReleaseStrategy()
        }
        VersionType.Beta -> {
            defaultBetaStrategy()
        }
        VersionType.Debug -> {
            defaultDebugStrategy()
        }
    }
}
