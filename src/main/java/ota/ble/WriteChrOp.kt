/*
 * Describes one queued characteristic write: the target characteristic, the bytes and the write
 * type, plus a retry counter. label is built once at construction for logs and shows only the
 * value length, while toString prints the full byte contents.
 */
package ota.ble

import ble.GattOp
import android.bluetooth.BluetoothGattCharacteristic

class WriteChrOp(
    val characteristic: BluetoothGattCharacteristic,
    val value: ByteArray,
    val writeType: Int,
) : GattOp {
    /**
     * attempt is mutable and left out of equals and hashCode, so an op keeps its identity while it
     * is retried.
     */
    override var attempt: Int = 0
    override val label: String = "writeChr(${characteristic.uuid}, type=$writeType, len=${value.size})"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WriteChrOp) return false
        // The value arrays are compared by reference.
        return characteristic == other.characteristic &&
                value == other.value &&
                writeType == other.writeType
    }

    override fun hashCode(): Int {
        var result = characteristic.hashCode()
        result = 31 * result + value.contentHashCode()
        result = 31 * result + writeType
        return result
    }

    override fun toString(): String =
        "OpWriteChr(chr=$characteristic, value=${value.contentToString()}, writeType=$writeType)"
}
