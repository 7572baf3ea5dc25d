package vmupacket

import com.qualcomm.qti.libraries.vmupgrade.packet.VMUException
import org.slf4j.helpers.g_2

/**
 * A VMU packet from the device: op code (1 byte), data length (2 bytes big-endian), data. A
 * packet whose length field does not match its data is rejected.
 */
class VmuResponse(bytes: ByteArray) {
    val opCode: Int
    val data: ByteArray

    init {
        if (bytes.size < 3) throw VMUException("VMU packet too short: ${bytes.size} bytes")
        val length = g_2.k(1, bytes)
        if (length != bytes.size - 3) {
            throw VMUException("VMU packet length $length does not match ${bytes.size - 3} data bytes")
        }
        opCode = bytes[0].toInt() and 0xFF
        data = bytes.copyOfRange(3, bytes.size)
    }

    fun u8(offset: Int): Int = data[offset].toInt() and 0xFF

    fun u16(offset: Int): Int = g_2.k(offset, data)

    fun u32(offset: Int): Int = (g_2.k(offset, data) shl 16) or g_2.k(offset + 2, data)
}
