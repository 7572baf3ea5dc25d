/*
 * Cancels a callback posted to the service worker by removing it from the worker's queue.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

internal class ScheduledTask(
    private val service: BluetrumOtaService,
    private val callback: Runnable,
) {
    fun cancel() {
        service.worker.removeCallbacks(callback)
    }
}
