package com.drasavel.ota_upgrade_plugin.bluetrum

/**
 * Runs the engine's and the address resolver's timers on the service's worker thread, the thread
 * every other session event arrives on.
 */
internal class BluetrumScheduler(
    private val service: BluetrumOtaService,
) {
    /** Posts [task] to run after [delayMs]; the returned handle takes it off the worker again. */
    fun schedule(delayMs: Long, task: () -> Unit): ScheduledTask {
        val callback = Runnable { task() }
        service.worker.postDelayed(callback, delayMs)
        return ScheduledTask(service, callback)
    }
}
