/*
 * Scheduled task that clears the resolver's timeout handle, then fails resolution with a timeout
 * unless the resolver has already finished.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

internal class AddressResponseTimeoutTask(
    private val resolver: BluetrumAddressResolver,
) : () -> Unit {
    override fun invoke() {
        resolver.responseTimeoutTask = null
        if (!resolver.finished) {
            resolver.finish(Result.failure(IllegalStateException("Address response timed out")))
        }
    }
}
