/*
 * Runs work on the service worker: either an OTA start request read from an Intent, or bytes
 * received on the SPP transport. A start checks the extras, arms a startup timeout and a cleanup
 * task, then takes one of two routes. BLE starts the upgrade directly. SPP first resolves the
 * classic address over BLE through BluetrumAddressResolver, with SppPreflightCallback receiving
 * the result.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

import android.content.Intent
import java.util.UUID

/** Work posted to a worker handler: kind 0 starts an OTA session, any other kind delivers received bytes. */
internal class BluetrumTask(private val target: Any, private val payload: Cloneable, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> (target as BluetrumOtaService).run(payload as Intent)
            else -> (target as BluetrumSppTransport).run(payload as ByteArray)
        }
    }
}

private fun BluetrumOtaService.run(intent: Intent) {
    // An existing engine or resolver means a session is already running, so a second start is
    // ignored.
    if (engine != null || resolver != null) return
    sessionId = intent.getStringExtra("sessionId")?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
    transport = intent.getStringExtra("transport") ?: "ble"
    finished = false
    val deviceId = intent.getStringExtra("deviceId")?.trim()
    val filePath = intent.getStringExtra("filePath")?.trim()
    if (deviceId.isNullOrEmpty() || filePath.isNullOrEmpty()) return failWithError("bad_args", "deviceId/filePath required")
    val firmwareFile = java.io.File(filePath)
    if (!firmwareFile.isFile || !firmwareFile.canRead() || firmwareFile.length() <= 0L) {
        return failWithError("invalid_firmware", "Firmware file is missing, unreadable, or empty")
    }
    val startupTimeoutMs = intent.getIntExtra(
        "startupTimeoutMs",
        45000,
    ).coerceAtLeast(5000)
    val sppInterPacketDelayMs = intent.getIntExtra(
        "sppInterPacketDelayMs",
        15,
    )
    if (sppInterPacketDelayMs !in 0..100) {
        return failWithError("bad_args", "sppInterPacketDelayMs must be in 0..100")
    }

    // Clears any earlier timeout before arming a new one for this session.
    cancelTimeout()
    timeoutTask = StartupTimeoutTask(this, startupTimeoutMs).also {
        worker.postDelayed(it, startupTimeoutMs.toLong())
    }
    cleanupTask = BluetrumShutdownRunnable(this, 1).also {
        // 1800000 ms is 30 minutes.
        worker.postDelayed(it, 1800000L)
    }
    emitState("preparing")
    when (transport) {
        "ble" -> startUpgrade(
            filePath,
            BleTransport(this, deviceId, worker),
        )
        "spp" -> {
            emitState("checking_pairing")
            val bleTransport = BleTransport(this, deviceId, worker)
            val resolver = BluetrumAddressResolver(bleTransport, scheduler)
            this.resolver = resolver
            val onResult = SppPreflightCallback(this, resolver, filePath, sppInterPacketDelayMs)
            resolver.onResult = onResult
            // The callback is set only after onResult is attached, so the resolver already has its
            // listener when the transport reports.
            bleTransport.setCallback(resolver)
        }
        else -> failWithError("unsupported_route", "Unsupported Android transport=$transport")
    }
}

private fun BluetrumSppTransport.run(bytes: ByteArray) {
    if (closed) return
    // Incoming data counts as completion of any pending write before the data is passed on. closed
    // is checked again because completing the write may close the transport.
    pendingWrite?.let { completeWrite(it, Result.success(Unit)) }
    if (closed) return
    callback?.onData(bytes)
}
