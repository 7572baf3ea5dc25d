package gaia

/**
 * A GAIA frame received on the response endpoint. DispatchRunnable kind 1 fills the fields; a
 * frame of just the 4-byte header keeps an empty payload.
 */
class GaiaPacket {
    var vendorId: Int = 0
    /** The raw command, acknowledgement bit included. */
    var command: Int = 0
    var payload: ByteArray = ByteArray(0)
    var bytes: ByteArray = ByteArray(0)

    /** The command without the acknowledgement bit. */
    fun getCommandId(): Int = command and 0x7FFF
}
