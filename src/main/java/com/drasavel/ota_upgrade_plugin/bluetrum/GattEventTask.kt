/*
 * Handles Bluetooth GATT events on an owner's worker thread for two owners, BleTransport and
 * OtaUpgradeService. Each branch first drops events from a GATT object that is not the owner's
 * current one. For BleTransport, an MTU result sets the write size and completes the connection
 * phase, a connect starts service discovery, and a disconnect fails either the pending connection
 * or the write in flight. For OtaUpgradeService, a connect resets retry state and starts
 * discovery, and a drop clears the link state and then either schedules a reconnect or shuts the
 * service down.
 */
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
                val transport = target as BleTransport
                // Late events are ignored when they come from another gatt, reach a closed
                // transport, or arrive after the outcome was delivered.
                if (transport.gatt !== gatt) return
                if (transport.closed) return
                if (transport.resultDelivered) return
                transport.cancelRetryTimeout()
                val status = first
                val mtu = second
                // A failed MTU exchange still reports success and keeps the current maxWriteSize.
                // On success, MTU 23 gives 20 and MTU 600 gives 517.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Write size is the MTU minus 3, kept within 1..517
                    transport.maxWriteSize = (mtu - 3).coerceAtLeast(1).coerceAtMost(517)
                }
                transport.deliverResult(Unit)
            }

            // BleTransport connection state change
            1 -> {
                val transport = target as BleTransport
                if (transport.gatt !== gatt) return
                if (transport.closed) return
                val newState = first
                val status = second
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        // A connect event with a non-success status fails the connection through
                        // deliverResult, which closes the transport.
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            transport.failWithMessage("GATT connect status=$status")
                        } else {
                            // A throw and a false return both count as discovery not starting.
                            val discovering = try {
                                gatt.discoverServices()
                            } catch (_: Throwable) {
                                false
                            }
                            if (!discovering) {
                                transport.failWithMessage("discoverServices did not start")
                            }
                        }
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        val error = IllegalStateException("GATT disconnected: status=$status")
                        // Before an outcome is delivered, the drop is the connection result. After
                        // that, the pending write, if any, fails with the same error, and the
                        // listener is also told through onError.
                        if (!transport.resultDelivered) {
                            transport.deliverResult(Result.failure<Unit>(error))
                        } else {
                            val pending = transport.pendingWrite
                            transport.pendingWrite = null
                            transport.cancelWriteTimeout()
                            pending?.invoke(Result.failure<Any?>(error))
                            transport.listener?.onError(error)
                        }
                        // When deliverResult's failure path has already run close, gatt is null
                        // and this block is skipped. The gatt.close() below runs in both cases,
                        // with its exceptions swallowed.
                        if (transport.gatt === gatt) {
                            transport.gatt = null
                            transport.notifyCharacteristic = null
                            transport.writeCharacteristic = null
                            transport.ready = false
                        }
                        try {
                            gatt.close()
                        } catch (_: Throwable) {
                        }
                    }
                }
            }

            // OtaUpgradeService connection state change
            else -> {
                val service = target as OtaUpgradeService
                // Events are ignored only when the service holds a different gatt. When it holds
                // none, the event is still processed.
                if (service.gatt != null && service.gatt !== gatt) return
                val status = first
                val newState = second
                // A drop is retried only during an active, unfinished upgrade with fewer than 6
                // reconnect attempts.
                val willReconnect =
                    newState == BluetoothProfile.STATE_DISCONNECTED && service.upgradeActive && !service.finishedSent && service.reconnectAttempts < 6
                // A non-success status is reported as an error unless the drop will be retried, so
                // drops that are retried during an upgrade raise no error event.
                if (status != BluetoothGatt.GATT_SUCCESS && !willReconnect) {
                    OtaUpgradeService.postError(service, "gatt_status", "onConnectionStateChange status=$status newState=$newState")
                }
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        service.cancelOpTimeout()
                        service.cancelRetry()
                        // A successful connection resets the counter, so the six-attempt limit
                        // applies to a run of consecutive drops.
                        service.reconnectAttempts = 0
                        service.retryScheduled = false
                        service.notifyState("connected")
                        service.notifyState("discovering")
                        gatt.discoverServices()
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        // The closed gatt cannot be reused, so all per-connection state, including
                        // queued GATT operations, is dropped.
                        service.cancelOpTimeout()
                        try {
                            gatt.close()
                        } catch (_: Throwable) {
                        }
                        service.gatt = null
                        service.commandCharacteristic = null
                        service.notifyCharacteristic = null
                        service.responseCharacteristic = null
                        service.connected = false
                        service.notifyEnabled = false
                        service.gattOpQueue.clear()
                        service.currentOp = null
                        service.cancelWriteTimeout()
                        if (willReconnect) {
                            service.reconnectAttempts++
                            service.notifyState("reconnecting")
                            // The wait grows with the attempt number: attempt 1 waits 3 s, attempt
                            // 2 waits 6 s, and attempts 3 to 6 wait 12 s each.
                            val delayMs = when (service.reconnectAttempts) {
                                1 -> 3000L
                                2 -> 6000L
                                else -> 12000L
                            }
                            service.logMessage("链路断开(status=$status)，尝试重连 ${service.reconnectAttempts}/6, delay=${delayMs}ms")
                            // At most one retry task is scheduled until the next connection resets
                            // retryScheduled.
                            if (!service.retryScheduled) {
                                service.retryScheduled = true
                                service.retryTask = OtaTask(service, 8)
                                service.worker.postDelayed(service.retryTask!!, delayMs)
                            }
                        } else {
                            // Any drop that will not be retried ends the session.
                            service.notifyState("disconnected")
                            service.shutdownService()
                        }
                    }
                }
            }
        }
    }
}
