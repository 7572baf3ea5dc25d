package ota.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import android.os.Build
import com.drasavel.ota_upgrade_plugin.OtaUpgradeService

/**
 * Runnable whose opcode picks the job. It is posted on the service's worker handler, and any
 * opcode outside 0..9 shuts the service down.
 */
class OtaTask(
    val service: OtaUpgradeService,
    val opcode: Int,
) : Runnable {

    override fun run() {
        when (opcode) {
            0 -> {
                val self = service
                // This runs as a delayed fallback. If the abort already finished and cleared
                // aborting, it does nothing.
                if (!self.aborting) return
                self.logMessage("abort 收尾超时，执行兜底断开")
                // aborting is cleared before the teardown, so a second run of this opcode returns
                // at once.
                self.aborting = false
                self.sendFinished(false)
                self.closeGatt("abort timeout")
                self.shutdownService()
            }
            1 -> {
                val self = service
                // Once the upgrade is active or a finished event has gone out, the startup timeout
                // must not report a second result.
                if (self.upgradeActive || self.finishedSent) return
                OtaUpgradeService.postError(self, "startup_timeout", "scan/connect timeout (${self.timeoutMillis}ms)")
                self.sendFinished(false)
                self.closeGatt("startup timeout")
                self.shutdownService()
            }
            2 -> {
                service.processGattQueue()
            }
            3 -> {
                val self = service
                // This task is the pending op timeout, so drop the reference before anything else.
                self.opTimeoutTask = null
                if (!self.upgradeActive || self.finishedSent) return
                self.logMessage("重连超时(15000ms)，升级终止")
                OtaUpgradeService.postError(
                    self,
                    "reconnect_timeout",
                    "reconnect timeout (15000ms), attempt=${self.offset}/6"
                )
                self.notifyState("disconnected")
                self.closeGatt("reconnect timeout")
                self.shutdownService()
            }
            4 -> {
                try {
                    service.closeGatt("service destroy")
                } finally {
                    // quitSafely runs in finally, so the worker thread stops even if closeGatt
                    // throws.
                    try {
                        service.workerThread.quitSafely()
                    } catch (t: Throwable) {
                        // The worker thread may already be gone; nothing left to stop.
                    }
                }
            }
            5 -> {
                val self = service
                // Retry and op-timeout tasks are cancelled first, so neither can reconnect or
                // report while aborting.
                self.cancelRetry()
                self.cancelOpTimeout()
                self.notifyState("aborting")
                // A failed finished event is only sent for a running upgrade.
                if (self.upgradeActive) {
                    self.sendFinished(false)
                }
                // The file's data still queued for RWCP is dropped, so no progress follows the
                // failed finished event (progress would mark the session running again).
                self.rwcpSender?.reset(true)
                self.progressQueue.clear()
                self.rwcpUpgrader?.transferState?.abort()
                // Opcode 0 ends the session after 2000 ms if the abort has not ended things by then.
                self.worker.postDelayed(OtaTask(self, 0), 2000)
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
                val self = service
                self.transferStarted = false
                self.retryTask = null
                self.cancelOpTimeout()
                // pendingTag is passed to getRemoteDevice as the address. If it is null or blank,
                // the service ends with reconnect_failed.
                val deviceId = self.pendingTag
                if (deviceId.isNullOrBlank()) {
                    OtaUpgradeService.postError(self, "reconnect_failed", "deviceId is empty")
                    self.shutdownService()
                    return
                }

                val adapter = BluetoothAdapter.getDefaultAdapter()
                if (adapter == null) {
                    OtaUpgradeService.postError(self, "reconnect_failed", "BluetoothAdapter is null")
                    self.shutdownService()
                    return
                }

                // From Android 12 (S), connecting needs BLUETOOTH_CONNECT at runtime. Older
                // versions skip this check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    com.google.android.play.core.appupdate.b_2.b(
                        self,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    OtaUpgradeService.postError(
                        self,
                        "missing_permission",
                        "BLUETOOTH_CONNECT not granted during reconnect"
                    )
                    self.shutdownService()
                    return
                }

                val device = try {
                    // getRemoteDevice throws on a malformed address, so that case is reported as
                    // reconnect_failed.
                    adapter.getRemoteDevice(deviceId)
                } catch (t: Throwable) {
                    OtaUpgradeService.postError(
                        self,
                        "reconnect_failed",
                        "invalid deviceId=$deviceId, err=$t"
                    )
                    self.shutdownService()
                    return
                }

                self.notifyState("connecting")
                // 复用原有 Gatt 状态机
                self.gatt = device.connectGatt(self, true, self.gattCallback, BluetoothDevice.TRANSPORT_LE)
                if (self.gatt == null) {
                    OtaUpgradeService.postError(self, "reconnect_failed", "connectGatt returned null")
                    self.shutdownService()
                } else {
                    // Any earlier timeout is cancelled, so at most one opcode-3 task is pending.
                    self.cancelOpTimeout()
                    self.opTimeoutTask = OtaTask(self, 3).also{
                        self.worker.postDelayed(it, 15000)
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
