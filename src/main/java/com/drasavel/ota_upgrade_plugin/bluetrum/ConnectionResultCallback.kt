/*
 * Handles the resolver's connection result: success schedules ConnectionDelayTask 200 ms later and
 * stores its handle in queryDelayTask, while failure finishes resolution with an identification
 * error wrapping the cause.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

internal class ConnectionResultCallback(
    private val resolver: BluetrumAddressResolver,
) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        result.fold(
            onSuccess = {
                resolver.queryDelayTask =
                    resolver.scheduler.schedule(200L, ConnectionDelayTask(resolver))
            },
            onFailure = { error ->
                resolver.finish(Result.failure(IllegalStateException("Identification failed", error)))
            }
        )
    }
}
