/*
 * Completes every engine write: it ignores results after the engine finished, runs the follow-up
 * step on success, and fails the engine with write_failed on error.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

internal class WriteResultHandler(
    private val engine: BluetrumAbEngine,
    private val onWritten: () -> Unit,
) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        if (!engine.finished) {
            result.fold(
                onSuccess = { onWritten() },
                onFailure = { error ->
                    engine.fail("write_failed", error.message ?: error.toString(), null)
                }
            )
        }
    }
}
