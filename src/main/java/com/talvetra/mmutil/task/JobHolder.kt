package com.talvetra.mmutil.task

import kotlinx.coroutines.Job

/**
 * Anything owning a coroutine Job exposes it through this property.
 */
interface JobHolder {

    // doesn't allow null
    val job: Job

}
