/*
 * Runs 200 ms after a successful connection and sends the resolver's info query, unless resolution
 * has already finished.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

internal class ConnectionDelayTask(
    private val resolver: BluetrumAddressResolver,
) : () -> Unit {
    override fun invoke() {
        resolver.queryDelayTask = null
        if (!resolver.finished) {
            // The parser is told to expect response 5 before the request is written.
            resolver.frameParser.expectResponse(5)
            resolver.transport.sendCommand(
                resolver.packetBuilder.buildInfoRequest(5),
                QueryAddressCallback(resolver),
            )
        }
    }
}
