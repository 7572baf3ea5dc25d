/*
 * Reports whole-percent progress, e.g. offset 1536 of length 4096 gives 37.0, then sends the next
 * firmware block.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

internal class SendContinuationOrWaitTask(
    private val engine: BluetrumAbEngine,
) : () -> Unit {
    override fun invoke() {
        engine.service.broadcastEvent(
            "progress",
            mapOf("progress" to ((engine.firmware.offset * 100L) / engine.firmware.length).toInt().toDouble())
        )
        engine.sendNextBlock()
    }
}
