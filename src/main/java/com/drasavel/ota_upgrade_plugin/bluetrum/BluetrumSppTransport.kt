/*
 * Carries Bluetrum commands over a classic Bluetooth RFCOMM socket to a bonded device, one write
 * at a time. setCallback must be called first and only once: it checks bonding and starts a
 * connect thread whose SppWorker steps report the outcome once through deliverResult. sendCommand
 * accepts writes only after that success, holds the caller's callback in pendingWrite as a
 * one-slot lock, and passes a copy of the bytes to a single-thread executor; completeWrite frees
 * the slot only for the matching callback. close tears down the socket, threads, timer and
 * executor, after which calls are ignored or fail.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Handler
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.Result
import ota.upgrade.dispatch.DispatchRunnable

internal class BluetrumSppTransport(
    val context: Context,
    val device: BluetoothDevice,
    val handler: Handler,
    val packetDelayMs: Int
) : BluetrumTransport {
    init {
        // For example, 20 is accepted and 150 throws IllegalArgumentException at construction.
        require(packetDelayMs in 0..100) { "SPP inter-packet delay must be in 0..100" }
    }

    /**
     * A single thread keeps writes in submission order, off the caller's thread.
     */
    val executor = Executors.newSingleThreadExecutor()
    @JvmField
    var callback: BluetrumCallback? = null
    var socket: BluetoothSocket? = null
    var inputStream: InputStream? = null
    var outputStream: OutputStream? = null
    var connectThread: Thread? = null
    var readThread: Thread? = null
    /**
     * Compared by identity in completeWrite and DelayedCallback, so only the current write's
     * completion counts.
     */
    var pendingWrite: ((Result<Unit>) -> Unit)? = null
    var timeoutTask: DelayedCallback? = null
    @JvmField
    @Volatile var closed = false

    // Set once the connection result has been reported to the callback.
    var resultDelivered = false

    /**
     * 517 bytes, the upper bound sendCommand enforces on each payload.
     */
    override fun getPayloadSize(): Int = 512 + 5

    override fun setCallback(callback: BluetrumCallback) {
        // A non-null callback also marks the transport as started, so a second call throws.
        check(this.callback == null) { "SPP transport already started" }
        this.callback = callback
        val bondState = runCatching { device.bondState }
            .getOrElse { deliverResult(Result.failure(it)); return }
        if (bondState != BluetoothDevice.BOND_BONDED) {
            deliverResult(Result.failure(IllegalStateException("SPP device is not bonded")))
            return
        }
        connectThread = Thread(SppWorker(this, 0), "BluetrumSppConnect").also { it.start() }
    }

    override fun sendCommand(payload: ByteArray, callback: (Result<Unit>) -> Unit) {
        if (closed || !resultDelivered || outputStream == null) {
            callback(Result.failure(IllegalStateException("SPP transport is not ready")))
            return
        }
        if (payload.isEmpty() || payload.size > payloadSize) {
            callback(Result.failure(IllegalArgumentException("SPP write size ${payload.size} is outside 1..$payloadSize")))
            return
        }
        if (pendingWrite != null) {
            callback(Result.failure(IllegalStateException("Another SPP write is in progress")))
            return
        }
        pendingWrite = callback
        // Copied so that changes the caller makes to its array after this returns cannot alter the
        // bytes written.
        val data = payload.copyOf()
        try {
            executor.execute(DispatchRunnable(this, data, callback))
        } catch (throwable: Throwable) {
            // execute throws RejectedExecutionException once close has shut the executor down, so
            // the slot is freed and the caller gets the failure.
            pendingWrite = null
            callback(Result.failure(throwable))
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        timeoutTask?.let { handler.removeCallbacks(it); timeoutTask = null }
        pendingWrite = null
        runCatching { socket?.close() }
        socket = null
        inputStream = null
        outputStream = null
        connectThread?.interrupt()
        readThread?.interrupt()
        connectThread = null
        readThread = null
        executor.shutdownNow()
    }

    fun completeWrite(callback: (Result<Unit>) -> Unit, result: Result<Unit>) {
        // Stale or repeated completions, such as a timer from a write that close or a newer write
        // replaced, are dropped here.
        if (pendingWrite !== callback) return
        pendingWrite = null
        timeoutTask?.let { handler.removeCallbacks(it); timeoutTask = null }
        callback(result)
    }

    @JvmName("resumeWith")
    fun deliverResult(result: Result<Unit>) {
        // At most one result ever reaches the callback, and a failure also shuts everything down.
        if (resultDelivered || closed) return
        resultDelivered = true
        callback?.onResult(result)
        if (result.isFailure) close()
    }

    companion object {
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
