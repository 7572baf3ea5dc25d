/*
 * Runs after the handshake write succeeds and schedules the device-info check 200 ms later,
 * keeping its handle in pendingTimer.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

internal class SendIdentificationTask(
    private val engine: BluetrumAbEngine,
) : () -> Unit {
    override fun invoke() {
        engine.pendingTimer = engine.scheduler.schedule(
            200L,
            SendIdentificationCheckTask(engine),
        )
    }
}
