/*
 * Fires when no response arrived in time: clears the engine's timer handle, then fails with
 * response_timeout naming what was awaited, unless already finished.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

internal class ResponseTimeoutTask(
    private val engine: BluetrumAbEngine,
    private val waitingFor: String,
) : () -> Unit {
    override fun invoke() {
        engine.responseTimer = null
        if (!engine.finished) {
            engine.fail("response_timeout", "Timed out waiting for $waitingFor after 10000ms", null)
        }
    }
}
