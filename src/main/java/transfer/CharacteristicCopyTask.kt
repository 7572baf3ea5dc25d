package transfer

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.drasavel.ota_upgrade_plugin.bluetrum.BleTransport

/**
 * Delivers a notification's value on the transport's handler thread. ServiceGattCallback posts
 * kind 3, a BleTransport notification, with a copy of the value, because the characteristic's own
 * value can be replaced by the next notification.
 */
class CharacteristicCopyTask(
    val transport: BleTransport,
    val gatt: BluetoothGatt,
    val characteristic: BluetoothGattCharacteristic,
    val value: ByteArray,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            3 -> {
                // Events of a replaced gatt or a closed transport are ignored.
                if (transport.gatt !== gatt || transport.closed) return
                // Only the OTA notify characteristic carries the device's frames.
                if (characteristic.uuid != BleTransport.OTA_CHARACTERISTIC_UUID) return
                transport.listener?.onData(value)
            }
        }
    }
}
