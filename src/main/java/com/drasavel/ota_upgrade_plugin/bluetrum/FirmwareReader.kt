/*
 * Reads a firmware file in blocks for upload. After configure sets the start offset, block size
 * and packet limit, each nextBlock reserves up to blockSize bytes and returns a first chunk sized
 * to fit a block start packet. The caller then pulls the rest with readChunk until offset reaches
 * blockEnd, and only then may it call nextBlock again. computeChecksum and the hasMagic check read
 * from the start of the file but restore the file position afterward.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

internal class FirmwareReader(path: String) : Closeable {
    private val file = RandomAccessFile(File(path), "r")
    val length = file.length()
    /**
     * Compares the first three bytes with MAGIC; a file shorter than that has no magic.
     */
    val hasMagic: Boolean = if (length < MAGIC.size) {
        false
    } else {
        val position = file.filePointer
        try {
            file.seek(0)
            val header = ByteArray(MAGIC.size)
            file.readFully(header)
            header.contentEquals(MAGIC)
        } finally {
            file.seek(position)
        }
    }

    var offset = 0L
        private set
    var blockEnd = 0L
        private set
    /**
     * 0xffff_ffff means no block limit, so nextBlock then takes everything that remains.
     */
    private var blockSize = 0xffff_ffffL
    var maxPacketSize = 0
        private set
    var configured = false
        private set

    init {
        // Runs after hasMagic is computed; a zero-length file or one longer than 32 bits closes
        // the handle and throws.
        if (length !in 1..0xffff_ffffL) {
            file.close()
            throw IllegalArgumentException("Firmware length must fit UInt32 and must not be empty")
        }
    }

    fun configure(maxPacketSize: Int, offset: Long, blockSize: Long) {
        require(offset in 0 until length) { "Start address must point inside the firmware" }
        require(blockSize in 1..0xffff_ffffL) { "Block size must fit UInt32" }
        // The minimum of 11 leaves at least one payload byte after the 10-byte block start header.
        require(maxPacketSize in 11..517) {
            "Maximum packet size must be 11..517"
        }
        configured = true
        this.offset = offset
        blockEnd = offset
        this.blockSize = blockSize
        this.maxPacketSize = maxPacketSize
    }

    fun computeChecksum(): ByteArray {
        val position = file.filePointer
        try {
            file.seek(0)
            val digest = MessageDigest.getInstance("MD5")
            val buffer = ByteArray(8192)
            while (true) {
                val read = file.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
            // Only the first 4 bytes of the MD5 digest are kept.
            return digest.digest().copyOf(4)
        } finally {
            file.seek(position)
        }
    }

    fun nextBlock(): BluetrumBlockStart {
        check(configured) { "Firmware source is not configured" }
        check(offset < length) { "All firmware data has already been read" }
        check(offset == blockEnd) { "Current block still has unread data" }

        val remaining = length - offset
        // Example: length 1000, offset 0 and blockSize 400 give blocks of 400, 400 and 200; with
        // maxPacketSize 110, each block's first payload is 100 bytes.
        val requested = if (blockSize == 0xffff_ffffL) remaining else blockSize
        val current = minOf(requested, remaining)
        blockEnd = offset + current
        val firstPayloadLength = minOf(
            (maxPacketSize - 10).toLong(),
            current,
        ).toInt()
        return BluetrumBlockStart(
            address = offset,
            length = current,
            payload = readChunk(firstPayloadLength),
        )
    }

    /**
     * Reads exactly size bytes at offset and advances it; readFully throws EOFException if the
     * file ends first. Callers keep size within blockEnd - offset so that nextBlock's offset ==
     * blockEnd check holds.
     */
    fun readChunk(size: Int): ByteArray {
        check(size > 0) { "Packet has no room for firmware data" }
        val chunk = ByteArray(size)
        file.seek(offset)
        file.readFully(chunk)
        offset += size
        return chunk
    }

    override fun close() {
        file.close()
    }

    private companion object {
        val MAGIC = byteArrayOf('P'.code.toByte(), 'O'.code.toByte(), 'T'.code.toByte())
    }
}
