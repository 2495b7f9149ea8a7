package info.torvemex.android.appasm.strategy

/**
 * Marks a bean that MainThreadScheduleStrategy runs on the thread that called schedule.
 */
interface RunOnMainThread
