/*
 * Builds outgoing byte packets. Each starts with a fixed leading byte, followed by a one-byte
 * sequence number from a counter shared by all three builders, so the order in which packets are
 * built sets their numbering. Inputs are checked with require, which throws
 * IllegalArgumentException before any sequence number is used up.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class BluetrumPacketBuilder {
    private var sequence = 0

    /** Returns the current sequence number and advances it, wrapping at one byte. */
    fun nextSequence(): Int {
        val current = sequence
        sequence = (current + 1) and 0xff
        return current
    }

    fun buildInfoRequest(vararg types: Int): ByteArray {
        require(types.isNotEmpty()) { "At least one info type is required" }
        require(types.size == types.toSet().size) { "Info types must be unique" }
        types.forEach { type ->
            requireNotNull(infoLength(type)) { "Unsupported info type: $type" }
        }
        // There are two header bytes plus two per type, so types (1, 5) give 6 bytes, and each
        // type byte is followed by a zero.
        val data = ByteArray(2 + types.size * 2)
        data[0] = 0x92.toByte()
        data[1] = nextSequence().toByte()
        for (index in types.indices) {
            val base = 2 + index * 2
            data[base] = types[index].toByte()
            data[base + 1] = 0
        }
        return data
    }

    fun buildBlockStart(address: Long, length: Long, payload: ByteArray): ByteArray {
        require(address in 0..0xffff_ffffL) { "Block address must fit UInt32" }
        require(length in 1..0xffff_ffffL) { "Block length must fit UInt32" }
        // The end may equal 2^32 exactly, so address 0xFFFF_FFF0 with length 0x10 passes, but
        // length 0x11 fails.
        require(address + length <= 0x1_0000_0000L) { "Block range exceeds UInt32 address space" }
        require(payload.isNotEmpty()) { "Block payload must not be empty" }
        require(payload.size <= length) { "Block payload exceeds declared length" }
        // The header is 10 bytes (leading byte, sequence, two 4-byte little-endian ints), so the
        // payload can be at most 507 bytes.
        require(payload.size + 10 <= 517) {
            "Block start packet exceeds 517 bytes"
        }
        return ByteBuffer
            .allocate(10 + payload.size)
            .order(ByteOrder.LITTLE_ENDIAN)
            .apply {
                put(0xA0.toByte())
                put(nextSequence().toByte())
                // toInt keeps the low 32 bits, so values above Int.MAX_VALUE are written as their
                // unsigned bit pattern.
                putInt(address.toInt())
                putInt(length.toInt())
                put(payload)
            }
            .array()
    }

    fun buildDataPacket(payload: ByteArray): ByteArray {
        require(payload.isNotEmpty()) { "Block payload must not be empty" }
        require(payload.size + 2 <= 517) { "Block data packet exceeds 517 bytes" }
        // The two header bytes leave room for at most 515 payload bytes.
        return byteArrayOf(0x20, nextSequence().toByte()) + payload
    }

    companion object {
        /** Sent to ask the device for its classic Bluetooth address. */
        val ADDRESS_REQUEST = byteArrayOf(-52, -86, 85, -18, 18, 25, -28)

        /** Each supported info type has a fixed value length; other types are rejected (null). */
        fun infoLength(type: Int): Int? = when (type) {
            1, 3, 4 -> 2
            2 -> 11
            5 -> 6
            6 -> 1
            else -> null
        }
    }
}
