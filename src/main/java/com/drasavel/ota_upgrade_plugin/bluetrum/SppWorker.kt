/*
 * Drives the SPP connection across threads: blocking socket work runs on the connect and read
 * threads, while reporting runs on the transport's handler. The connect thread opens the socket,
 * publishes its streams and posts the next step, which reports success and starts one read thread.
 * Bytes read and any exception are posted back to the handler instead of being handled on the
 * worker threads. Each step re-checks transport.closed because close can run from another thread
 * at any time.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

import android.bluetooth.BluetoothManager
import android.content.Context

// Mode 0 opens the RFCOMM socket, mode 1 reports the connection and starts reading, any other mode runs the read loop.
internal class SppWorker(private val transport: BluetrumSppTransport, private val mode: Int) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                try {
                    val manager = transport.context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                    // An active discovery scan slows RFCOMM connection setup; a failure to cancel
                    // it is ignored so it cannot stop the connect.
                    runCatching { manager.adapter?.cancelDiscovery() }
                    val connectedSocket = transport.device.createInsecureRfcommSocketToServiceRecord(BluetrumSppTransport.SPP_UUID)
                    if (transport.closed) {
                        connectedSocket.close()
                        return
                    }
                    // Stored before the blocking connect so that close can close this socket and
                    // unblock connect.
                    transport.socket = connectedSocket
                    connectedSocket.connect()
                    // If close ran during connect, the socket is closed here and nothing is
                    // reported.
                    if (transport.closed) {
                        connectedSocket.close()
                        return
                    }
                    transport.inputStream = connectedSocket.inputStream
                    transport.outputStream = connectedSocket.outputStream
                    transport.handler.post(SppWorker(transport, 1))
                } catch (throwable: Throwable) {
                    transport.handler.post(BluetrumFailureRunnable(transport, throwable, 0))
                }
            }
            1 -> {
                if (transport.closed) {
                    return
                }
                transport.deliverResult(Result.success(Unit))
                // The null check keeps a second reader from starting.
                if (!transport.closed && transport.readThread == null) {
                    val readThread = Thread(SppWorker(transport, 2), "BluetrumSppRead")
                    readThread.start()
                    transport.readThread = readThread
                }
            }
            else -> {
                // The buffer is reused for each read, so copyOf(length) gives every posted chunk
                // its own bytes before the next read overwrites them.
                val buffer = ByteArray(1024)
                try {
                    while (!transport.closed) {
                        // Streams cleared by close read as -1 and end the loop as EOF.
                        val length = transport.inputStream?.read(buffer) ?: -1
                        if (length < 0) {
                            error("SPP stream reached EOF")
                        }
                        if (length != 0) {
                            transport.handler.post(BluetrumTask(transport, buffer.copyOf(length), 1))
                        }
                    }
                } catch (throwable: Throwable) {
                    // This also catches the EOF error and the IOException read throws when the
                    // socket is closed.
                    transport.handler.post(BluetrumFailureRunnable(transport, throwable, 1))
                }
            }
        }
    }
}
