/*
 * Forwards each BluetoothGattCallback event from the Bluetooth callback thread onto a handler for
 * one of two owners, chosen by kind. With kind 0, holder must be an OtaUpgradeService and tasks
 * are posted to its worker. With any other kind, holder is cast to BleTransport and tasks go to
 * its handler. No callback does work inline: each wraps its arguments in a task with a trailing
 * integer. A holder of the wrong type for its kind throws ClassCastException at the cast.
 */
package ota.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import ota.upgrade.dispatch.DispatchRunnable as CharacteristicChangedTask
import com.drasavel.ota_upgrade_plugin.OtaUpgradeService
import com.drasavel.ota_upgrade_plugin.ServicesDiscoveredRunnable
import com.drasavel.ota_upgrade_plugin.bluetrum.BleTransport
import com.drasavel.ota_upgrade_plugin.bluetrum.GattEventTask as GattStateTask
import app.dispatch.CallbackRunnable
import events.GattEventTask
import transfer.CharacteristicCopyTask

class ServiceGattCallback(
    val holder: Any,
    val kind: Int,
) : BluetoothGattCallback() {

    /**
     * Android versions before 13 call this two-argument form, and it reads characteristic.value,
     * which the stack can overwrite after this call returns.
     */
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        when (kind) {
            0 -> {
                // A null value drops the notification.
                val value = characteristic.value ?: return
                val self = holder as OtaUpgradeService
                self.worker.post(CharacteristicChangedTask(characteristic, self, value, 1))
            }
            else -> {
                val self = holder as BleTransport
                val value = characteristic.value ?: return
                // The transport path posts a copy of the bytes, while the service path above posts
                // the array as read.
                self.handler.post(CharacteristicCopyTask(self, gatt, characteristic, value.copyOf(), 3))
            }
        }
    }

    /**
     * Android 13 and later pass the value in directly. Unlike the other callbacks, the match here
     * is on kind 1 exactly, so any other kind, 0 included, falls to the superclass implementation.
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        when (kind) {
            1 -> {
                val self = holder as BleTransport
                // The array is copied before posting, so later changes to the caller's buffer
                // cannot reach the queued task.
                self.handler.post(CharacteristicCopyTask(self, gatt, characteristic, value.copyOf(), 3))
            }
            else -> super.onCharacteristicChanged(gatt, characteristic, value)
        }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
    ) {
        when (kind) {
            0 -> {
                val self = holder as OtaUpgradeService
                // The raw GATT status is passed on unchanged, so the posted task decides how a
                // failed write is handled.
                self.worker.post(GattEventTask(self, status, characteristic, 2))
            }
            else -> {
                val self = holder as BleTransport
                self.handler.post(CallbackRunnable(self, gatt, characteristic, status, 2))
            }
        }
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        when (kind) {
            0 -> {
                val self = holder as OtaUpgradeService
                // Connection changes are queued in order on the same handler as the other events,
                // so they cannot run concurrently with a queued write or notification task.
                self.worker.post(GattStateTask(self, gatt, status, newState, 2))
            }
            else -> {
                val self = holder as BleTransport
                self.handler.post(GattStateTask(self, gatt, newState, status, 1))
            }
        }
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        when (kind) {
            0 -> {
                val self = holder as OtaUpgradeService
                self.worker.post(GattEventTask(self, descriptor, status, 1))
            }
            else -> {
                val self = holder as BleTransport
                self.handler.post(CallbackRunnable(self, gatt, descriptor, status, 1))
            }
        }
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        when (kind) {
            0 -> {
                val self = holder as OtaUpgradeService
                self.worker.post(MtuChangedTask(self, mtu, status))
            }
            else -> {
                val self = holder as BleTransport
                self.handler.post(GattStateTask(self, gatt, status, mtu, 0))
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        when (kind) {
            0 -> {
                val self = holder as OtaUpgradeService
                self.worker.post(ServicesDiscoveredRunnable(self, status, gatt))
            }
            else -> {
                val self = holder as BleTransport
                self.handler.post(GattEventTask(self, gatt, status, 5))
            }
        }
    }
}
