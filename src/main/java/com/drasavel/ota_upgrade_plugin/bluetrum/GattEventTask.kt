package com.drasavel.ota_upgrade_plugin.bluetrum

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import com.drasavel.ota_upgrade_plugin.OtaUpgradeService
import ota.ble.OtaTask

/**
 * Runs GATT callback events on the owner's worker thread.
 * `first` and `second` depend on [kind]:
 * 0 = status and MTU, 1 = new state and status, other = status and new state.
 */
class GattEventTask(
    val target: Any,        // OtaUpgradeService or BleTransport
    val gatt: BluetoothGatt,
    val first: Int,
    val second: Int,
    /** 0 = BleTransport MTU change, 1 = BleTransport connection state, other = OtaUpgradeService connection state */
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            // BleTransport MTU change
            0 -> {
                val tr = target as BleTransport
                // Events from a replaced gatt or a closed transport are ignored.
                if (tr.gatt !== gatt) return
                if (tr.closed) return
                // Once setup has been delivered, a late MTU callback changes nothing.
                if (tr.resultDelivered) return
                tr.cancelRetryTimeout()
                val status = first
                val mtu = second
                // For example, MTU 247 gives 244 bytes. A failed request keeps the previous size,
                // and setup still completes.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Write size is the MTU minus 3, kept within 1..517
                    tr.maxWriteSize = (mtu - 3).coerceAtLeast(1).coerceAtMost(517)
                }
                tr.deliverResult(Unit)
            }

            // BleTransport connection state change
            1 -> {
                val tr = target as BleTransport
                if (tr.gatt !== gatt) return
                if (tr.closed) return
                val newState = first
                val status = second
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            tr.failWithMessage("GATT connect status=$status")
                        } else {
                            // Both an exception and a false return end setup as failed.
                            val discovering = try {
                                gatt.discoverServices()
                            } catch (_: Throwable) {
                                false
                            }
                            if (!discovering) {
                                tr.failWithMessage("discoverServices did not start")
                            }
                        }
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        val error = IllegalStateException("GATT disconnected: status=$status")
                        // Before setup completes, the disconnect fails setup. Afterwards it fails
                        // the in-flight write and reports to the listener.
                        if (!tr.resultDelivered) {
                            tr.deliverResult(Result.failure<Unit>(error))
                        } else {
                            val pending = tr.pendingWrite
                            tr.pendingWrite = null
                            tr.cancelWriteTimeout()
                            pending?.invoke(Result.failure<Any?>(error))
                            tr.listener?.onError(error)
                        }
                        // A failed setup result closes the transport, which already clears gatt.
                        // This check then skips the reset.
                        if (tr.gatt === gatt) {
                            tr.gatt = null
                            tr.notifyCharacteristic = null
                            tr.writeCharacteristic = null
                            tr.ready = false
                        }
                        try {
                            gatt.close()
                        } catch (_: Throwable) {
                        }
                    }
                }
                return
            }

            // OtaUpgradeService connection state change
            else -> {
                val svc = target as OtaUpgradeService
                // When the service holds no gatt, events from any gatt are accepted.
                if (svc.gatt != null && svc.gatt !== gatt) return
                val status = first
                val newState = second
                // A drop is retried only during an active, unfinished upgrade with fewer than 6
                // reconnect attempts counted in offset.
                val wasTransferring =
                    newState == BluetoothProfile.STATE_DISCONNECTED && svc.upgradeActive && !svc.finishedSent && svc.offset < 6
                // A failure status is reported as an error unless the drop will be retried.
                if (status != BluetoothGatt.GATT_SUCCESS && !wasTransferring) {
                    OtaUpgradeService.postError(svc, "gatt_status", "onConnectionStateChange status=$status newState=$newState")
                }
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        svc.cancelOpTimeout()
                        svc.cancelRetry()
                        // A successful connection resets the reconnect count and allows a new
                        // retry to be scheduled.
                        svc.offset = 0
                        svc.transferStarted = false
                        svc.notifyState("connected")
                        svc.notifyState("discovering")
                        gatt.discoverServices()
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        svc.cancelOpTimeout()
                        try {
                            gatt.close()
                        } catch (_: Throwable) {
                        }
                        svc.gatt = null
                        svc.commandCharacteristic = null
                        svc.notifyCharacteristic = null
                        svc.responseCharacteristic = null
                        svc.connected = false
                        svc.notifyEnabled = false
                        svc.gattOpQueue.clear()
                        svc.currentOp = null
                        svc.cancelWriteTimeout()
                        if (wasTransferring) {
                            svc.offset++
                            svc.notifyState("reconnecting")
                            // Attempt 1 waits 3 s, attempt 2 waits 6 s, and attempts 3 to 6 wait
                            // 12 s each.
                            val delayMs = when (svc.offset) {
                                1 -> 3000L
                                2 -> 6000L
                                else -> 12000L
                            }
                            svc.logMessage("链路断开(status=$status)，尝试重连 ${svc.offset}/6, delay=${delayMs}ms")
                            // At most one retry task is scheduled until the next connection resets
                            // transferStarted.
                            if (!svc.transferStarted) {
                                svc.transferStarted = true
                                svc.retryTask = OtaTask(svc, 8)
                                svc.worker.postDelayed(svc.retryTask!!, delayMs)
                            }
                        } else {
                            svc.notifyState("disconnected")
                            svc.shutdownService()
                        }
                    }
                }
                return
            }
        }
    }
}
