/*
 * Turns an address resolver's result into an SPP upgrade. The address bytes are formatted as a MAC
 * string and matched against the adapter's bonded devices. A match goes to startUpgrade wrapped in
 * a BluetrumSppTransport. Each failure ends the session through failWithError with its own code:
 * address_preflight_failed, invalid_classic_address or pairing_check_failed. An unbonded device
 * instead ends it with a pairing event and no error.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

import android.bluetooth.BluetoothManager
import android.content.Context

/**
 * Receives the resolved classic Bluetooth address, checks that the device is bonded
 * and then starts the upgrade over SPP.
 */
internal class SppPreflightCallback(
    private val service: BluetrumOtaService,
    private val resolver: BluetrumAddressResolver,
    private val filePath: String,
    private val delayMs: Int,
) : (Result<ByteArray>) -> Unit {

    override fun invoke(result: Result<ByteArray>) {
        val error = result.exceptionOrNull()
        val addr = result.getOrNull()
        // Only the resolver the service still holds may act, so a result from a cancelled or
        // replaced resolver is dropped. Clearing service.resolver makes any second delivery a
        // no-op.
        if (service.resolver !== resolver) {
            return
        }
        service.resolver = null
        if (error != null) {
            service.failWithError(
                "address_preflight_failed",
                error.message ?: error.toString(),
            )
            return
        }
        val macString = try {
            val b = addr as ByteArray
            if (b.size != 6) {
                throw IllegalArgumentException("Classic Bluetooth address must contain 6 bytes")
            }
            // Joins the six formatted bytes with ":" for the case-insensitive comparison with
            // bonded device addresses below.
            b.joinToString(":", transform = HexByteFormatter.hexFormatter)
        } catch (e: IllegalArgumentException) {
            service.failWithError(
                "invalid_classic_address",
                e.message ?: e.toString(),
            )
            return
        }
        val adapter = try {
            (service.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                ?: throw IllegalStateException("Bluetooth adapter is unavailable")
        } catch (t: Throwable) {
            service.failWithError(
                "pairing_check_failed",
                t.message ?: t.toString(),
            )
            return
        }
        val device = try {
            adapter.bondedDevices.firstOrNull { d -> d.address.equals(macString, ignoreCase = true) }
        } catch (t: Throwable) {
            service.failWithError(
                "pairing_check_failed",
                t.message ?: t.toString(),
            )
            return
        }
        // With no bonded match, the service emits pairing_required and the address, then finishes
        // unsuccessfully and stops without an error event.
        if (device == null) {
            service.emitState("pairing_required")
            service.broadcastEvent("pairingRequired", mapOf("address" to macString))
            service.emitFinished(false)
            service.cancelPendingTasks()
            service.stopServiceSafely()
            return
        }
        service.startUpgrade(
            filePath,
            BluetrumSppTransport(
                service,
                device,
                service.worker,
                delayMs,
            ),
        )
    }
}
