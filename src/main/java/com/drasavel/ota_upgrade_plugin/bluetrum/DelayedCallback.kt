/*
 * Delays a write's success by the transport's inter-packet gap, so the next sendCommand cannot
 * begin sooner; every step carries that write's callback so it does nothing once the write is
 * finished, replaced or closed.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

// Mode 0 schedules the completion of the pending write after the inter-packet delay, any other mode completes it.
internal class DelayedCallback(
    private val transport: BluetrumSppTransport,
    private val callback: (Result<Unit>) -> Unit,
    private val mode: Int,
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                // A different pendingWrite means this write was already completed or superseded.
                if (transport.closed || transport.pendingWrite !== callback) {
                    return
                }
                // Only one completion timer stays pending, and close can cancel it through
                // timeoutTask.
                transport.timeoutTask?.let { transport.handler.removeCallbacks(it); transport.timeoutTask = null }
                val timeoutTask = DelayedCallback(transport, callback, 1)
                transport.timeoutTask = timeoutTask
                transport.handler.postDelayed(timeoutTask, transport.packetDelayMs.toLong())
            }
            else -> transport.completeWrite(callback, Result.success(Unit))
        }
    }
}
