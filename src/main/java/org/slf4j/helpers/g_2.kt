package org.slf4j.helpers

import com.qualcomm.qti.libraries.vmupgrade.packet.VMUException
import java.io.File
import java.io.IOException

/**
 * GAIA byte and hex helpers.
 */
object g_2 {
    /** Unsigned 16-bit big-endian value at offset. */
    @JvmStatic
    fun k(offset: Int, data: ByteArray): Int =
        ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)

    /** Reads the whole upgrade file; a read failure becomes a VMUException. */
    @JvmStatic
    fun p(file: File): ByteArray =
        try {
            file.readBytes()
        } catch (e: IOException) {
            throw VMUException("cannot read ${file.path}", e)
        }

    /** A command id as 0xNNNN. */
    @JvmStatic
    fun r(command: Int): String = String.format("0x%04X", command)

    /** A VMU error code as 0xNNNN. */
    @JvmStatic
    fun s(code: Int): String = String.format("0x%04X", code)
}
