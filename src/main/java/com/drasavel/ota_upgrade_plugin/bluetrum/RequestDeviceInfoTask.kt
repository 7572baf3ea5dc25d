/*
 * Runs once the device-info request is written and starts the 10-second readiness timeout.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

internal class RequestDeviceInfoTask(
    private val engine: BluetrumAbEngine,
) : () -> Unit {
    override fun invoke() {
        engine.armResponseTimeout("device readiness")
    }
}
