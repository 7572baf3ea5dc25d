/*
 * Runs a firmware update over the transport as a state machine tracked in phase. A successful
 * connect leads to a handshake, then a device-info check of version and TWS readiness, then a
 * version request, then an update request carrying the firmware checksum. The reply to that last
 * request configures the firmware reader. Each block then goes out as a block-start packet plus
 * data chunks, followed by a status that continues, pauses, resumes or completes the update. Each
 * awaited reply has one 10-second timer, and every ending goes through finish, after which the
 * finished flag silences callbacks.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.Result

internal class BluetrumAbEngine(
    val firmware: FirmwareReader,
    private val transport: BluetrumTransport,
    val service: BluetrumOtaService,
    val scheduler: BluetrumScheduler,
) : BluetrumCallback {
    /**
     * Each response handler checks the phase and fails with an unexpected_* code when a message
     * arrives in the wrong phase.
     */
    internal enum class Phase {
        IDLE,
        CONNECTING,
        IDENTIFYING,
        WAITING_DEVICE_INFO,
        WAITING_VERSION,
        WAITING_UPDATE,
        SENDING,
        WAITING_STATUS,
        PAUSED,
        FINISHED,
    }

    val packetBuilder = BluetrumPacketBuilder()
    val decoder = BluetrumFrameParser(17)
    var phase = Phase.IDLE
    /**
     * Single pending response timeout: armResponseTimeout replaces it, and any decoded response
     * cancels it.
     */
    var responseTimer: ScheduledTask? = null
    /**
     * Holds the 200 ms delay before the device-info request, so finish can cancel it.
     */
    var pendingTimer: ScheduledTask? = null
    /**
     * Set once by finish and checked by the entry points, so frames, write results and timers
     * arriving after teardown do nothing.
     */
    @JvmField
    var finished = false

    override fun onData(value: ByteArray) {
        if (finished) return
        // The return inside forEach leaves onData, so once a frame ends the update, the rest of
        // that batch is dropped.
        decoder.parse(value).forEach { message ->
            if (finished) return
            when (message) {
                is BluetrumErrorFrame -> fail("protocol_parse_error", message.message)
                is BluetrumResponseFrame -> onResponse(message.response)
            }
        }
    }

    override fun onError(throwable: Throwable) {
        if (finished) return
        fail("transport_disconnected", throwable.message ?: "transport disconnected")
    }

    override fun onResult(bluetrumResult: Any?) {
        val result = unitResult(bluetrumResult)
        // A connect result outside CONNECTING is ignored, so only the first one starts
        // identification.
        if (finished || phase != Phase.CONNECTING) return
        result.exceptionOrNull()?.let {
            fail("connect_failed", it.message ?: it.toString())
            return
        }
        phase = Phase.IDENTIFYING
        service.emitState("identifying")
        // Sends a copy of the 7-byte handshake. Once the write succeeds, the device information is
        // requested 200 ms later.
        write(BluetrumPacketBuilder.ADDRESS_REQUEST.copyOf(), SendIdentificationTask(this))
    }

    private fun onInfo(type: Int, value: ByteArray) {
        if (phase == Phase.WAITING_VERSION && type == 0x01) {
            // Little-endian: bytes 0x34 0x12 give version 0x1234, and any length other than 2
            // fails.
            val version = decodeLe16(value)
            if (version == null) {
                fail("invalid_version", "Version response must contain 2 bytes")
                return
            }
            service.emitVersion(version)
            // The checksum is computed only after the version is reported, and a read failure ends
            // the update with file_hash_failed.
            val md5 = try {
                firmware.computeChecksum()
            } catch (throwable: Throwable) {
                fail("file_hash_failed", throwable.message ?: throwable.toString())
                return
            }
            phase = Phase.WAITING_UPDATE
            // The 9-byte request holds 5 header bytes plus exactly 4 checksum bytes, so any other
            // checksum size is rejected before the buffer is filled.
            require(md5.size == 4) { "MD5 prefix must contain 4 bytes" }
            // Layout: 0x91, the sequence, type 0x02, then 0xFFFF written as FF FF.
            val update = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
            update.put(0x91.toByte())
            update.put(packetBuilder.nextSequence().toByte())
            update.put(0x02.toByte())
            update.putShort(0xFFFF.toShort())
            update.put(md5)
            write(update.array(), RequestUpdateTask(this))
            return
        }

        if (phase == Phase.WAITING_UPDATE && type == 0x02) {
            // 11 bytes: a 4-byte address, a 4-byte length, a 2-byte payload size and a 1-byte
            // allow flag, all little-endian.
            if (value.size != 11) {
                fail("invalid_update_info", "Update response must contain 11 bytes")
                return
            }
            val input = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN)
            // Read as unsigned so values past 2^31 stay positive, e.g. FF FF FF FF gives
            // 4294967295 instead of -1.
            val address = input.int.toUInt().toLong()
            val length = input.int.toUInt().toLong()
            // Masking keeps the size unsigned: F4 01 gives 500.
            val payloadSize = input.short.toInt() and 0xFFFF
            val allowUpdate = input.get().toInt() and 0xFF
            if (allowUpdate !in 0..1) {
                fail("invalid_update_info", "Invalid allow-update value: $allowUpdate")
                return
            }
            if (allowUpdate == 0) {
                fail("refused_by_device", "Device refused the firmware update")
                return
            }
            // Chunking uses the smaller limit, e.g. device 512 and transport 244 gives 244.
            val actualPayload = minOf(payloadSize, transport.payloadSize)
            // Only an IllegalArgumentException from configure is mapped to invalid_update_info.
            try {
                firmware.configure(actualPayload, address, length)
            } catch (error: IllegalArgumentException) {
                fail("invalid_update_info", error.message ?: error.toString())
                return
            }
            startTransfer()
            return
        }
        fail("unexpected_info", "Unexpected info type=$type in phase=$phase")
    }

    fun startTransfer() {
        if (finished) return
        phase = Phase.SENDING
        service.handleEngineState("transferring")
        SendNextBlockTask(this)()
    }

    /**
     * Every outgoing packet goes through here; WriteResultHandler runs onWritten only on success
     * while unfinished, and fails with write_failed otherwise.
     */
    fun write(payload: ByteArray, onWritten: () -> Unit) {
        if (finished) return
        transport.sendCommand(payload, WriteResultHandler(this, onWritten))
    }

    private fun onResponse(response: BluetrumResponse) {
        // Any decoded response stops the pending timeout before it is handled, so each branch that
        // waits again must re-arm it.
        responseTimer?.cancel()
        responseTimer = null
        when (response) {
            is BluetrumStatus -> when (response.status) {
                // OK in WAITING_STATUS: after the last byte it waits up to 10 s for the final
                // status; otherwise it reports progress and sends the next block.
                0x00 -> {
                    if (phase == Phase.WAITING_STATUS) {
                        if (firmware.configured && firmware.offset == firmware.length) {
                            armResponseTimeout("completion status")
                        } else {
                            phase = Phase.SENDING
                            SendContinuationOrWaitTask(this)()
                        }
                    } else {
                        fail("unexpected_status", "OK received in phase=$phase")
                    }
                }
                // PAUSE only halts the send loop, because sendContinuationOrWait returns once
                // phase is no longer SENDING.
                0xFD -> {
                    if (phase == Phase.SENDING || phase == Phase.WAITING_STATUS) {
                        phase = Phase.PAUSED
                        service.emitState("paused")
                    } else {
                        fail("unexpected_status", "PAUSE received in phase=$phase")
                    }
                }
                // CONTINUE restarts from the version request, so update parameters are negotiated
                // again before sending resumes.
                0xFE -> {
                    if (phase == Phase.PAUSED) {
                        service.emitState("continuing")
                        negotiate()
                    } else {
                        fail("unexpected_status", "CONTINUE received in phase=$phase")
                    }
                }
                // DONE is valid only after offset reaches length, e.g. 4096 of 4096 bytes.
                0xFF -> {
                    if (phase == Phase.WAITING_STATUS) {
                        if (firmware.configured && firmware.offset == firmware.length) {
                            if (firmware.hasMagic) {
                                // The magic case ends as waiting_for_reboot and tears down like
                                // finishWith, but without emitting a finished result.
                                finish("waiting_for_reboot")
                                service.cancelPendingTasks()
                                service.engine = null
                                service.stopServiceSafely()
                            } else {
                                finishWith("finished", true)
                            }
                        } else {
                            fail("premature_done", "DONE received before all firmware bytes were sent")
                        }
                    } else {
                        fail("unexpected_status", "DONE received in phase=$phase")
                    }
                }
                // 0x80 gets its own tws_disconnected code; any other status fails with
                // device_error, and toString(16) has no padding, so 0x07 reads 0x7.
                0x80 -> fail("tws_disconnected", "TWS disconnected during OTA", 0x80)
                else -> fail("device_error", "Device reported OTA status 0x${response.status.toString(16)}", response.status)
            }
            is BluetrumInfo -> onInfo(response.type, response.value)
            is BluetrumTlvInfo -> onTlv(response.values)
        }
    }

    private fun onTlv(records: Map<Int, ByteArray>) {
        // The TLV reply is valid only right after the device-info request, and records 1, 3 and 4
        // must each hold 2 bytes.
        if (phase != Phase.WAITING_DEVICE_INFO) {
            fail("unexpected_tlv", "Unexpected TLV response in phase=$phase")
            return
        }
        val version = records[1]?.let(::decodeLe16)
        val twsEnabled = records[3]?.let(::decodeLe16)
        val twsReady = records[4]?.let(::decodeLe16)
        if (version == null || twsEnabled == null || twsReady == null) {
            fail("invalid_device_info", "Device readiness response is incomplete")
            return
        }
        service.emitVersion(version)
        // Only bit 0 counts: enabled 1 with ready 0 fails, while enabled 0 skips the readiness
        // check.
        if ((twsEnabled and 1) != 0 && (twsReady and 1) == 0) {
            fail("tws_disconnected", "TWS peer must be connected before OTA")
            return
        }
        negotiate()
    }

    private fun negotiate() {
        if (finished) return
        phase = Phase.WAITING_VERSION
        service.emitState("negotiating")
        val request = byteArrayOf(0x91.toByte(), packetBuilder.nextSequence().toByte(), 0x01.toByte())
        write(request, RequestVersionTask(this))
    }

    /**
     * Reads the next block and sends its block-start packet; when that write succeeds, the
     * data-chunk loop sends the rest of the block.
     */
    fun sendNextBlock() {
        val block = try {
            firmware.nextBlock()
        } catch (throwable: Throwable) {
            fail("firmware_read_failed", throwable.message ?: throwable.toString())
            return
        }
        val packet = try {
            packetBuilder.buildBlockStart(block.address, block.length, block.payload)
        } catch (throwable: IllegalArgumentException) {
            fail("packet_build_failed", throwable.message ?: throwable.toString())
            return
        }
        write(packet) { sendContinuationOrWait() }
    }

    // Sends the rest of the current block; once it is exhausted, waits for the device to acknowledge it.
    private fun sendContinuationOrWait() {
        // The phase check stops the loop when a PAUSE or failure arrives between chunk writes.
        if (finished || phase != Phase.SENDING) return
        val chunk = try {
            check(firmware.configured) { "Firmware source is not configured" }
            val position = firmware.offset
            val blockEnd = firmware.blockEnd
            if (position >= blockEnd) {
                null
            } else {
                // Chunk size is maxPacketSize minus 2, capped by the bytes left in the block: with
                // 244, 100 bytes left reads 100 and 1000 left reads 242.
                firmware.readChunk(minOf((firmware.maxPacketSize - 2).toLong(), blockEnd - position).toInt())
            }
        } catch (throwable: Throwable) {
            fail("firmware_read_failed", throwable.message ?: throwable.toString())
            return
        }
        // Block exhausted: wait for the device's status under a 10-second timeout.
        if (chunk == null) {
            phase = Phase.WAITING_STATUS
            service.emitState("waiting_ack")
            armResponseTimeout("block acknowledgement")
            return
        }
        val packet = try {
            packetBuilder.buildDataPacket(chunk)
        } catch (throwable: IllegalArgumentException) {
            fail("packet_build_failed", throwable.message ?: throwable.toString())
            return
        }
        write(packet) { sendContinuationOrWait() }
    }

    private fun decodeLe16(value: ByteArray): Int? {
        if (value.size != 2) return null
        return (value[0].toInt() and 0xFF) or ((value[1].toInt() and 0xFF) shl 8)
    }

    /**
     * Replaces any running timeout; the message names what was awaited in the response_timeout
     * error.
     */
    fun armResponseTimeout(message: String) {
        responseTimer?.cancel()
        responseTimer = scheduler.schedule(10_000L, ResponseTimeoutTask(this, message))
    }

    fun fail(errorCode: String, message: String, protocolCode: Int? = null) {
        // No-op once finished, so only the first error is broadcast; protocolCode is added only
        // when given.
        if (finished) return
        service.broadcastEvent("error", buildMap<String, Any> {
            put("code", errorCode)
            put("message", message)
            if (protocolCode != null) put("protocolCode", protocolCode)
        })
        finishWith("failed", false)
    }

    fun finishWith(state: String, success: Boolean) {
        finish(state)
        service.emitFinished(success)
        service.cancelPendingTasks()
        service.engine = null
        service.stopServiceSafely()
    }

    private fun finish(state: String) {
        // Later calls return here, and close failures are swallowed so both resources are still
        // closed in turn.
        if (finished) return
        finished = true
        phase = Phase.FINISHED
        pendingTimer?.cancel()
        pendingTimer = null
        responseTimer?.cancel()
        responseTimer = null
        service.emitState(state)
        runCatching { transport.close() }
        runCatching { firmware.close() }
    }
}
