/*
 * Handles the write result of the address query: success arms a 10-second
 * AddressResponseTimeoutTask stored in responseTimeoutTask, while failure finishes resolution with
 * an address-query error wrapping the cause.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

internal class QueryAddressCallback(
    private val resolver: BluetrumAddressResolver,
) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        result.fold(
            onSuccess = {
                resolver.responseTimeoutTask =
                    resolver.scheduler.schedule(
                        10000L,
                        AddressResponseTimeoutTask(resolver),
                    )
            },
            onFailure = {
                resolver.finish(Result.failure(IllegalStateException("Address query failed", it)))
            }
        )
    }
}
