package transfer

/**
 * A VMU packet to send inside GAIA command 1602: op code (1 byte), data length (2 bytes
 * big-endian), then the data.
 */
class TransferRequest @JvmOverloads constructor(
    val opCode: Int,
    val data: ByteArray = ByteArray(0),
) {
    fun toBytes(): ByteArray {
        val bytes = ByteArray(3 + data.size)
        bytes[0] = opCode.toByte()
        bytes[1] = (data.size shr 8).toByte()
        bytes[2] = data.size.toByte()
        System.arraycopy(data, 0, bytes, 3, data.size)
        return bytes
    }
}
