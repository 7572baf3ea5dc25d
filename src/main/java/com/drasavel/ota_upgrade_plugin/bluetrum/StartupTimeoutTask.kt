/*
 * Fires when startup takes longer than timeoutMs: a running engine is failed through its own fail,
 * and otherwise the service reports a preflight timeout.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

internal class StartupTimeoutTask(
    private val service: BluetrumOtaService,
    private val timeoutMs: Int,
) : Runnable {
    override fun run() {
        val engine = service.engine
        if (engine != null) {
            engine.fail(
                "startup_timeout",
                "Bluetrum OTA startup timed out after ${this.timeoutMs}ms",
                null,
            )
            return
        }
        service.failWithError(
            "startup_timeout",
            "Bluetrum OTA preflight timed out after ${this.timeoutMs}ms",
        )
    }
}
