package rwcp

/**
 * One RWCP segment: a header byte (opcode in the two high bits, sequence in the six low bits)
 * and the payload. Client opcodes: 0 DATA, 1 SYN, 2 RST.
 */
class RwcpSegment @JvmOverloads constructor(
    val opCode: Int,
    val sequence: Int,
    val payload: ByteArray = ByteArray(0),
) {
    fun toBytes(): ByteArray {
        val bytes = ByteArray(1 + payload.size)
        bytes[0] = ((opCode shl 6) or (sequence and 0x3F)).toByte()
        System.arraycopy(payload, 0, bytes, 1, payload.size)
        return bytes
    }
}
