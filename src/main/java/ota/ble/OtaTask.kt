/*
 * Runs one step of an OTA upgrade session's lifecycle, chosen by the opcode fixed at construction
 * and run against the shared OtaUpgradeService state. Some opcodes schedule others: opcode 5 posts
 * opcode 0 after 2000 ms as an abort fallback, and opcode 8 posts opcode 3 after 15000 ms as a
 * reconnect watchdog, kept in opTimeoutTask. Timeout steps first check aborting, upgradeActive or
 * finishedSent and return if the session has already moved on. The timeout and disconnect paths
 * close GATT and then call shutdownService.
 */
package ota.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import android.os.Build
import com.drasavel.ota_upgrade_plugin.OtaUpgradeService

class OtaTask(
    val service: OtaUpgradeService,
    val opcode: Int,
) : Runnable {

    override fun run() {
        // Any opcode outside 0 to 9 falls to the else branch and shuts the service down.
        when (opcode) {
            0 -> {
                // This fallback acts only while an abort is still pending; if aborting was cleared
                // first, it does nothing.
                if (!service.aborting) return
                service.logMessage("abort 收尾超时，执行兜底断开")
                service.aborting = false
                // The failed finished event goes out before the GATT link is closed and the
                // service stops.
                service.sendFinished(false)
                service.closeGatt("abort timeout")
                service.shutdownService()
            }
            1 -> {
                // Startup watchdog: once the upgrade is active or a finished event has been sent,
                // scan and connect are no longer pending, so it returns.
                if (service.upgradeActive || service.finishedSent) return
                OtaUpgradeService.postError(service, "startup_timeout", "scan/connect timeout (${service.timeoutMillis}ms)")
                service.sendFinished(false)
                service.closeGatt("startup timeout")
                service.shutdownService()
            }
            2 -> {
                service.processGattQueue()
            }
            3 -> {
                // Cleared first, so this fired task is no longer held as the pending op timeout,
                // even when it returns early below.
                service.opTimeoutTask = null
                // Only an active, unfinished upgrade is ended; the error message reports
                // reconnectAttempts out of 6.
                if (!service.upgradeActive || service.finishedSent) return
                service.logMessage("重连超时(15000ms)，升级终止")
                OtaUpgradeService.postError(
                    service,
                    "reconnect_timeout",
                    "reconnect timeout (15000ms), attempt=${service.reconnectAttempts}/6"
                )
                service.notifyState("disconnected")
                service.closeGatt("reconnect timeout")
                service.shutdownService()
            }
            4 -> {
                // closeGatt sits in try so the worker thread is still asked to quit if closing
                // throws; quitSafely lets messages already due run before the looper stops.
                try {
                    service.closeGatt("service destroy")
                } finally {
                    try {
                        service.workerThread.quitSafely()
                    } catch (t: Throwable) {
                        // The worker thread may already be gone; nothing left to stop.
                    }
                }
            }
            5 -> {
                // Pending retry and op-timeout tasks are cancelled first, so neither can reconnect
                // or end the session while the abort runs.
                service.cancelRetry()
                service.cancelOpTimeout()
                service.notifyState("aborting")
                // A failed finished event is sent only if an upgrade was running.
                if (service.upgradeActive) {
                    service.sendFinished(false)
                }
                // The file's data still queued for RWCP is dropped, so no progress follows the
                // failed finished event (progress would mark the session running again).
                service.rwcpSender?.reset(true)
                service.progressQueue.clear()
                service.rwcpUpgrader?.transferState?.abort()
                // Opcode 0 ends the session after 2000 ms if the abort has not ended things by then.
                service.worker.postDelayed(OtaTask(service, 0), 2000)
            }
            6 -> {
                service.closeGatt("disconnect requested")
                // No disconnect callback follows close() on a phone, so the session ends here.
                service.notifyState("disconnected")
                service.shutdownService()
            }
            7 -> {
                service.closeGatt("abort timeout: abort requested")
            }

            8 -> {
                // The retry is now running, so its scheduled flag and handle are cleared and any
                // old op timeout is cancelled before the new connection attempt.
                service.retryScheduled = false
                service.retryTask = null
                service.cancelOpTimeout()
                // deviceId is passed to getRemoteDevice as the address. If it is null or blank,
                // the service ends with reconnect_failed.
                val deviceId = service.deviceId
                if (deviceId.isNullOrBlank()) {
                    OtaUpgradeService.postError(service, "reconnect_failed", "deviceId is empty")
                    service.shutdownService()
                    return
                }

                val adapter = BluetoothAdapter.getDefaultAdapter()
                if (adapter == null) {
                    OtaUpgradeService.postError(service, "reconnect_failed", "BluetoothAdapter is null")
                    service.shutdownService()
                    return
                }

                // This check applies only from API level S, where BLUETOOTH_CONNECT is a runtime
                // permission; any result other than PERMISSION_GRANTED ends the service with
                // missing_permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    com.google.android.play.core.appupdate.b_2.b(
                        service,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    OtaUpgradeService.postError(
                        service,
                        "missing_permission",
                        "BLUETOOTH_CONNECT not granted during reconnect"
                    )
                    service.shutdownService()
                    return
                }

                // getRemoteDevice throws IllegalArgumentException for a malformed Bluetooth
                // address; any throwable is reported as reconnect_failed with the id.
                val device = try {
                    adapter.getRemoteDevice(deviceId)
                } catch (t: Throwable) {
                    OtaUpgradeService.postError(
                        service,
                        "reconnect_failed",
                        "invalid deviceId=$deviceId, err=$t"
                    )
                    service.shutdownService()
                    return
                }

                service.notifyState("connecting")
                // 复用原有 Gatt 状态机
                service.gatt = device.connectGatt(service, true, service.gattCallback, BluetoothDevice.TRANSPORT_LE)
                if (service.gatt == null) {
                    OtaUpgradeService.postError(service, "reconnect_failed", "connectGatt returned null")
                    service.shutdownService()
                } else {
                    service.cancelOpTimeout()
                    // The 15000 ms opcode 3 watchdog ends the upgrade if the reconnect does not
                    // finish; it is stored in opTimeoutTask so it can be cancelled.
                    service.opTimeoutTask = OtaTask(service, 3).also{
                        service.worker.postDelayed(it, 15000)
                    }

                }
            }
            9 -> {
                service.closeGatt("finished")
            }
            else -> {
                service.shutdownService()
            }
        }
    }

}
