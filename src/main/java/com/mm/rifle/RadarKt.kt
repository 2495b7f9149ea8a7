/*
 * Reports whether the primary ABI is one of three 64-bit ABIs, compared case-insensitively;
 * secondary ABIs are never checked.
 */
@file:JvmName("RadarKt")

package com.mm.rifle

import android.os.Build

fun is64BitRuntime(): Boolean {
    val primaryCpuAbi = Build.CPU_ABI
    val primaryIs64Bit =
        "arm64-v8a".equals(primaryCpuAbi, ignoreCase = true)
                || "x86_64".equals(primaryCpuAbi, ignoreCase = true)
                || "mips64".equals(primaryCpuAbi, ignoreCase = true)
    return primaryIs64Bit
}
