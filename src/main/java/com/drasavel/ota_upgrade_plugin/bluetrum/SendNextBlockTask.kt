/*
 * Used by startTransfer: reports progress as whole percent of bytes sent, e.g. 0 of 4096 gives
 * 0.0, then sends the next block.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

internal class SendNextBlockTask(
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
