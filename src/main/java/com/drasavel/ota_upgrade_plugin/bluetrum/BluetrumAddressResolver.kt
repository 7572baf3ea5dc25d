/*
 * Gets a six-byte classic Bluetooth address from a device over a BleTransport. When the transport
 * reports a successful connection through onResult, a fixed request is sent, and frameParser
 * parses the incoming bytes until a response or error frame ends the exchange. Every ending goes
 * through finish or cancel. Both set finished, cancel the two pending tasks, close the transport
 * and drop onResult, so the caller's callback runs at most once and later transport events are
 * ignored.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

internal class BluetrumAddressResolver(
    val transport: BleTransport,
    val scheduler: BluetrumScheduler,
) : BluetrumCallback {
    val packetBuilder = BluetrumPacketBuilder()
    val frameParser = BluetrumFrameParser(17)

    /**
     * Cleared on finish and cancel, so a result is delivered no more than once.
     */
    var onResult: ((Result<ByteArray>) -> Unit)? = null

    var queryDelayTask: ScheduledTask? = null

    var responseTimeoutTask: ScheduledTask? = null

    var finished = false

    /**
     * This is the same teardown as finish, but onResult is dropped without being called, so a
     * cancelled lookup reports nothing.
     */
    fun cancel() {
        if (finished) return
        finished = true
        queryDelayTask?.cancel()
        queryDelayTask = null
        responseTimeoutTask?.cancel()
        responseTimeoutTask = null
        transport.close()
        onResult = null
    }

    override fun onResult(bluetrumResult: Any?) {
        val result = unitResult(bluetrumResult)
        if (finished) return
        result.fold(
            onSuccess = {
                transport.sendCommand(
                    BluetrumPacketBuilder.ADDRESS_REQUEST.copyOf(),
                    ConnectionResultCallback(this),
                )
            },
            onFailure = { finish(Result.failure(it)) },
        )
    }

    fun finish(result: Result<ByteArray>) {
        if (finished) {
            return
        }
        finished = true
        queryDelayTask?.cancel()
        queryDelayTask = null
        responseTimeoutTask?.cancel()
        responseTimeoutTask = null
        transport.close()
        // The callback is read and cleared before it runs, so a re-entrant call sees finished true
        // and onResult null.
        val callback = onResult
        onResult = null
        callback?.invoke(result)
    }

    override fun onData(bytes: ByteArray) {
        if (finished) return
        // One chunk may yield several frames; the first error or response ends handling by
        // returning, so later frames in the same chunk are dropped.
        frameParser.parse(bytes).forEach { message ->
            when (message) {
                is BluetrumErrorFrame -> {
                    finish(Result.failure(IllegalStateException(message.message)))
                    return
                }

                is BluetrumResponseFrame -> {
                    responseTimeoutTask?.cancel()
                    responseTimeoutTask = null
                    val response = message.response
                    if (response !is BluetrumTlvInfo) {
                        finish(Result.failure(IllegalStateException("Unexpected address response: $response")))
                        return
                    }
                    // Tag 5 holds the address; infoLength(5) is 6, which matches the size check
                    // below.
                    val address = response.values[5]
                    if (address == null || address.size != 6) {
                        finish(Result.failure(IllegalStateException("Classic Bluetooth address is missing")))
                        return
                    }
                    // The returned array is a copy, so the caller does not share the parsed
                    // response's bytes.
                    finish(Result.success(address.copyOf()))
                    return
                }
            }
        }
    }

    override fun onError(throwable: Throwable) {
        if (finished) return
        finish(
            Result.failure(
                IllegalStateException(throwable.message ?: "BLE address preflight disconnected", throwable)
            )
        )
    }
}
