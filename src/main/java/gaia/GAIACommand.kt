package gaia

import com.qualcomm.qti.libraries.gaia.GaiaException

/**
 * A GAIA frame to send over BLE: vendor id and command id, two bytes each big-endian, then the
 * payload. An acknowledgement is the command with bit 0x8000 and the status as first payload
 * byte.
 */
class GAIACommand @JvmOverloads constructor(
    val command: Int,
    val payload: ByteArray = ByteArray(0),
) {
    fun toBytes(): ByteArray {
        val bytes = ByteArray(4 + payload.size)
        bytes[0] = (VENDOR_QUALCOMM shr 8).toByte()
        bytes[1] = VENDOR_QUALCOMM.toByte()
        bytes[2] = (command shr 8).toByte()
        bytes[3] = command.toByte()
        System.arraycopy(payload, 0, bytes, 4, payload.size)
        return bytes
    }

    companion object {
        const val VENDOR_QUALCOMM = 0x000A
        /** GAIA event that carries VMU packets from the device (command 0x4003). */
        const val EVENT_VMU_PACKET = 0x12
        /** GaiaException type for a command that has no notification event. */
        const val NOT_A_NOTIFICATION_COMMAND = 1

        /**
         * A notification command (0x40xx, e.g. 0x4001 register) for the VMU packet event.
         */
        @JvmStatic
        fun create(command: Int): GAIACommand {
            if (command and 0xFF00 != 0x4000) throw GaiaException(NOT_A_NOTIFICATION_COMMAND)
            return GAIACommand(command, byteArrayOf(EVENT_VMU_PACKET.toByte()))
        }
    }
}
