package com.drasavel.ota_upgrade_plugin.bluetrum

/**
 * Decodes what the device sends back. Requests are built by BluetrumPacketBuilder; the answers
 * are frames of an opcode byte, the sequence byte, then a body:
 *
 *   status    90 seq status               OK 00, TWS 80, PAUSE FD, CONTINUE FE, DONE FF; any
 *                                         other code is a device error
 *   info      91 seq type value           answers a 91 command: type 1 = 2-byte version,
 *                                         type 2 = 11-byte update parameters
 *   TLV info  92 seq (type len value)...  answers a 92 info request: one record for each type the
 *                                         request named, in any order; len is the type's fixed
 *                                         length (1, 3, 4 = 2; 2 = 11; 5 = 6; 6 = 1)
 *
 * A TLV frame carries no record count, so expectResponse/expectResponses must name the requested
 * types before the request goes out; the expectation is used up by the frame that answers it.
 * Frames may arrive split over several chunks or several to a chunk: an incomplete tail is kept
 * for the next call. After an error the buffered bytes are dropped.
 */
internal class BluetrumFrameParser(
    /** Largest frame accepted; 17 is the four-record readiness answer, the longest one asked for. */
    private val maxFrameSize: Int,
) {
    private var buffer = ByteArray(0)
    private var expectedTypes: Set<Int>? = null

    fun expectResponse(type: Int) {
        expectResponses(type)
    }

    fun expectResponses(vararg types: Int) {
        expectedTypes = types.toSet()
    }

    fun parse(bytes: ByteArray): List<BluetrumMessage> {
        buffer += bytes
        val messages = ArrayList<BluetrumMessage>()
        while (buffer.isNotEmpty()) {
            val message = nextFrame() ?: break
            messages.add(message)
            if (message is BluetrumErrorFrame) break
        }
        return messages
    }

    /** Decodes the frame at the start of the buffer, or returns null while it is incomplete. */
    private fun nextFrame(): BluetrumMessage? {
        val opcode = byteAt(0)
        if (opcode != STATUS && opcode != INFO && opcode != TLV_INFO) {
            return error(BluetrumParseErrorCode.UNKNOWN_COMMAND, "Unknown response opcode 0x%02X".format(opcode))
        }
        if (buffer.size < 3) return null
        val sequence = byteAt(1)
        return when (opcode) {
            STATUS -> take(3, BluetrumStatus(sequence, byteAt(2)))
            INFO -> {
                val type = byteAt(2)
                val length = INFO_LENGTHS[type]
                    ?: return error(BluetrumParseErrorCode.UNKNOWN_INFO_TYPE, "Unknown info type $type")
                val size = 3 + length
                if (size > maxFrameSize) return tooLarge(size)
                if (buffer.size < size) return null
                take(size, BluetrumInfo(buffer.copyOfRange(3, size), sequence, type))
            }
            else -> decodeTlv(sequence)
        }
    }

    private fun decodeTlv(sequence: Int): BluetrumMessage? {
        val expected = expectedTypes
            ?: return error(BluetrumParseErrorCode.MISSING_TLV_EXPECTATION, "TLV response without a pending info request")
        val values = LinkedHashMap<Int, ByteArray>()
        var offset = 2
        while (values.size < expected.size) {
            if (buffer.size < offset + 2) return null
            val type = byteAt(offset)
            val length = byteAt(offset + 1)
            val fixedLength = BluetrumPacketBuilder.infoLength(type)
                ?: return error(BluetrumParseErrorCode.UNKNOWN_INFO_TYPE, "Unknown TLV type $type")
            if (type !in expected || type in values) {
                return error(BluetrumParseErrorCode.INVALID_TLV, "TLV type $type was not requested or is repeated")
            }
            val end = offset + 2 + length
            if (end > maxFrameSize) return tooLarge(end)
            if (length != fixedLength) {
                return error(BluetrumParseErrorCode.INVALID_TLV, "TLV type $type has length $length, expected $fixedLength")
            }
            if (buffer.size < end) return null
            values[type] = buffer.copyOfRange(offset + 2, end)
            offset = end
        }
        expectedTypes = null
        return take(offset, BluetrumTlvInfo(sequence, values))
    }

    private fun byteAt(index: Int): Int = buffer[index].toInt() and 0xFF

    private fun take(size: Int, response: BluetrumResponse): BluetrumMessage {
        buffer = buffer.copyOfRange(size, buffer.size)
        return BluetrumResponseFrame(response)
    }

    private fun tooLarge(size: Int): BluetrumMessage =
        error(BluetrumParseErrorCode.FRAME_TOO_LARGE, "Frame of $size bytes exceeds $maxFrameSize bytes")

    private fun error(code: BluetrumParseErrorCode, message: String): BluetrumMessage {
        // The rest of the buffer cannot be realigned to a frame start, so it is dropped.
        buffer = ByteArray(0)
        return BluetrumErrorFrame(code, message)
    }

    companion object {
        const val STATUS = 0x90
        const val INFO = 0x91
        const val TLV_INFO = 0x92

        /** Value lengths of the 91 answers. */
        val INFO_LENGTHS = mapOf(1 to 2, 2 to 11)
    }
}
