/*
 * Provides a BLE transport for Bluetrum upgrades. setCallback resolves the device from deviceId
 * and opens an LE GATT connection whose events go to gattCallback. GattEventTask handles MTU and
 * connection events for this transport: it sets maxWriteSize and calls deliverResult.
 * deliverResult reports the single connection outcome to the listener, marks the transport ready
 * on success and closes it on failure. After that, sendCommand allows one write-without-response
 * at a time, keeping its callback in pendingWrite until completeWrite or a disconnect clears it.
 * close tears down the timers, pending state and GATT connection, and runs only once because of
 * closed.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import android.os.Handler
import java.util.UUID
import ota.ble.ServiceGattCallback

class BleTransport(
    val context: Context,
    val deviceId: String,
    val handler: Handler,
) : BluetrumTransport {
    var listener: BluetrumCallback? = null
    var gatt: BluetoothGatt? = null
    var notifyCharacteristic: BluetoothGattCharacteristic? = null
    var writeCharacteristic: BluetoothGattCharacteristic? = null
    var ready = false
    var closed = false
    /**
     * Set once the connection outcome reaches the listener. deliverResult ignores every later
     * call, and GattEventTask uses this flag to tell connect-phase drops from drops after setup.
     */
    var resultDelivered = false
    /**
     * Non-null while a write is outstanding. sendCommand refuses a second write until
     * completeWrite, close or a disconnect clears it.
     */
    var pendingWrite: ((Any) -> Unit)? = null
    var writeTimeout: BluetrumCommandRunnable? = null
    var retryTimeout: BluetrumCommandRunnable? = null
    /**
     * Incremented by completeWrite only when countFailure is true, and reset to zero by close.
     */
    var writeFailures = 0
    /**
     * Payload limit in bytes. It starts at 20 and is replaced by the negotiated MTU minus 3 when
     * an MTU change succeeds, so MTU 247 gives 244.
     */
    var maxWriteSize = 20

    val gattCallback = ServiceGattCallback(this, 1)

    companion object {
        val OTA_SERVICE_UUID: UUID = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb")
        val OTA_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("0000ff14-0000-1000-8000-00805f9b34fb")
        val CLIENT_CONFIG_DESCRIPTOR_UUID: UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        val OTA_CONTROL_UUID: UUID = UUID.fromString("0000ff15-0000-1000-8000-00805f9b34fb")
    }

    fun failWithMessage(message: String) {
        deliverResult(Result.failure<Any?>(IllegalStateException(message)))
    }

    /**
     * Runs only once per instance, because a second call throws when the listener is already set.
     * Failures while getting the adapter, resolving deviceId or starting connectGatt are not
     * thrown. They go through deliverResult, which also closes the transport.
     */
    override fun setCallback(cb: BluetrumCallback) {
        if (listener != null) throw IllegalStateException("BLE transport already started")
        listener = cb
        val device = try {
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                ?: throw IllegalStateException("Bluetooth adapter is unavailable")
            adapter.getRemoteDevice(deviceId)
        } catch (t: Throwable) {
            deliverResult(Result.failure<Unit>(t))
            return
        }
        gatt = try {
            // autoConnect false asks for a direct connection rather than a background one, and
            // TRANSPORT_LE forces LE on dual-mode devices.
            device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                ?: throw IllegalStateException("connectGatt returned null")
        } catch (t: Throwable) {
            deliverResult(Result.failure<Unit>(t))
            return
        }
    }

    /**
     * The checks run in order, and the first unmet one fails the callback once without touching
     * the GATT. For example, a 25-byte payload with maxWriteSize 20 fails with "outside 1..20".
     */
    override fun sendCommand(payload: ByteArray, callback: (Result<Unit>) -> Unit) {
        if (closed || !ready) {
            callback.invoke(Result.failure<Unit>(IllegalStateException("BLE transport is not ready")))
            return
        }
        if (payload.isEmpty() || payload.size > maxWriteSize) {
            callback.invoke(
                Result.failure<Unit>(
                    IllegalArgumentException(
                        "BLE write size ${payload.size} is outside 1..$maxWriteSize"
                    )
                )
            )
            return
        }
        if (pendingWrite != null) {
            callback.invoke(Result.failure<Unit>(IllegalStateException("Another BLE write is in progress")))
            return
        }
        val g = gatt
        val ch = writeCharacteristic
        if (g == null || ch == null) {
            callback.invoke(Result.failure<Unit>(IllegalStateException("BLE write characteristic is unavailable")))
            return
        }

        // Stored before the write is issued so the failure paths below can go through
        // completeWrite, which clears it and cancels the timer. unitResult adapts the untyped
        // result to the caller's Result<Unit>.
        pendingWrite = { result -> callback(unitResult(result)) }
        val accepted = try {
            // On API 33 and later the write returns a status code, and only SUCCESS counts as
            // started. Older versions set the value on the characteristic and use the boolean
            // return directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(ch, payload, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                    .let { it == BluetoothStatusCodes.SUCCESS }
            } else {
                @Suppress("DEPRECATION")
                ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                @Suppress("DEPRECATION")
                ch.value = payload
                @Suppress("DEPRECATION")
                g.writeCharacteristic(ch)
            }
        } catch (t: Throwable) {
            // countFailure is false here and for a rejected start, so writes that never began
            // leave writeFailures unchanged.
            completeWrite(Result.failure<Any?>(t), countFailure = false)
            return
        }
        if (!accepted) {
            completeWrite(
                Result.failure<Unit>(IllegalStateException("writeCharacteristic did not start")),
                countFailure = false,
            )
            return
        }
        // Any earlier timer is removed before a new one is armed, so at most one write timeout is
        // posted at a time.
        cancelWriteTimeout()
        val task = BluetrumCommandRunnable(this, 0)
        writeTimeout = task
        handler.postDelayed(task, 6L)
    }

    override fun getPayloadSize(): Int = maxWriteSize

    /**
     * A second call returns at once. Fields are cleared before disconnect and close, and each of
     * those two calls is wrapped separately so a throw in one does not skip the other.
     * pendingWrite is dropped without invoking its callback.
     */
    override fun close() {
        if (closed) return
        closed = true
        ready = false
        cancelWriteTimeout()
        cancelRetryTimeout()
        pendingWrite = null
        writeFailures = 0
        val g = gatt
        gatt = null
        notifyCharacteristic = null
        writeCharacteristic = null
        if (g != null) {
            try {
                g.disconnect()
            } catch (_: Throwable) {
            }
            try {
                g.close()
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Delivers the connection outcome at most once and never after close. Only a Result in the
     * failure state counts as failure. Anything else, such as Unit from the MTU handler, marks the
     * transport ready before the listener sees it. A failure closes the transport after the
     * listener has run.
     */
    fun deliverResult(result: Any) {
        if (resultDelivered || closed) return
        resultDelivered = true
        cancelRetryTimeout()
        val failure = result is Result<*> && result.isFailure
        if (!failure) ready = true
        listener?.onResult(result)
        if (failure) close()
    }

    /**
     * Does nothing when no write is pending, so a timeout and a late completion cannot both invoke
     * the callback. The slot is cleared before the callback runs, so the callback can start the
     * next write.
     */
    fun completeWrite(result: Any, countFailure: Boolean) {
        val callback = pendingWrite ?: return
        pendingWrite = null
        cancelWriteTimeout()
        if (countFailure) writeFailures++
        callback.invoke(result)
    }

    fun cancelWriteTimeout() {
        val task = writeTimeout ?: return
        handler.removeCallbacks(task)
        writeTimeout = null
    }

    fun cancelRetryTimeout() {
        val task = retryTimeout ?: return
        handler.removeCallbacks(task)
        retryTimeout = null
    }
}
