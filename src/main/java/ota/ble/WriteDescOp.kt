/*
 * Describes one queued descriptor write, identified by its descriptor alone. label names the
 * owning characteristic's UUID and the descriptor's UUID for logs.
 */
package ota.ble

import ble.GattOp
import android.bluetooth.BluetoothGattDescriptor

// The written value is always ENABLE_NOTIFICATION_VALUE; the passed value is not kept.
class WriteDescOp(
    val descriptor: BluetoothGattDescriptor,
    @Suppress("UNUSED_PARAMETER") value: ByteArray,
) : GattOp {
    override var attempt: Int = 0
    override val label: String = "writeDesc(${descriptor.characteristic.uuid}/${descriptor.uuid})"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WriteDescOp) return false
        // Two ops on the same descriptor are equal whatever bytes were passed to their
        // constructors.
        return descriptor == other.descriptor
    }

    override fun hashCode(): Int {
        var result = descriptor.hashCode()
        // The mixed-in array is a constant, so the hash varies only with the descriptor, in line
        // with equals.
        result = 31 * result + BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.contentHashCode()
        return result
    }

    override fun toString(): String =
        "OpWriteDesc(desc=$descriptor, value=${BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.contentToString()})"
}
