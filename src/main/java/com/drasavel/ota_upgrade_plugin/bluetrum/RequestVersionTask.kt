/*
 * Runs once the version request is written, arming the 10-second firmware-version timeout.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

internal class RequestVersionTask(
    private val engine: BluetrumAbEngine,
) : () -> Unit {
    override fun invoke() {
        engine.armResponseTimeout("firmware version")
    }
}
