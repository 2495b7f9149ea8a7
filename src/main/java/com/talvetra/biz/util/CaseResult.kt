/*
 * Pairs a value with the result of a condition tested on it.
 */
package com.talvetra.biz.util

data class CaseResult<T>(val value: T, val condition: Boolean)
