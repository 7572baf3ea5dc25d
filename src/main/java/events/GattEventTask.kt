package events

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import com.drasavel.ota_upgrade_plugin.OtaUpgradeService
import com.drasavel.ota_upgrade_plugin.bluetrum.BleTransport
import ota.ble.WriteChrOp
import ota.ble.WriteDescOp

/**
 * GATT completions run on the owner's thread. kind 1: (OtaUpgradeService, descriptor, status), a
 * descriptor write; kind 2: (OtaUpgradeService, status, characteristic), a characteristic write;
 * kind 5: (BleTransport, gatt, status), service discovery.
 */
class GattEventTask(
    val owner: Any,
    val first: Any?,
    val second: Any?,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            1 -> onDescriptorWrite(owner as OtaUpgradeService, first as BluetoothGattDescriptor, second as Int)
            2 -> onCharacteristicWrite(owner as OtaUpgradeService, first as Int, second as BluetoothGattCharacteristic)
            5 -> onServicesDiscovered(owner as BleTransport, first as BluetoothGatt, second as Int)
        }
    }

    /**
     * A CCCD write finished. GAIA notifications on means the device can talk to us (connected);
     * data-endpoint notifications on means RWCP can run. Either way the upgrade moves on.
     */
    private fun onDescriptorWrite(service: OtaUpgradeService, descriptor: BluetoothGattDescriptor, status: Int) {
        if (service.currentOp is WriteDescOp) service.clearCurrentOp()
        val uuid = descriptor.characteristic.uuid
        if (uuid == OtaUpgradeService.responseCharacteristicUuid) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                service.notifyEnabled = true
            } else {
                // RWCP cannot run without its notifications; the file goes with plain writes.
                service.logMessage("RWCP notifications failed: status=$status")
                service.rwcpUpgrader?.rwcpEnabled = false
                service.useRwcp = false
            }
            service.continueUpgrade()
            return
        }
        if (uuid != OtaUpgradeService.notifyCharacteristicUuid) return
        if (status != BluetoothGatt.GATT_SUCCESS) {
            OtaUpgradeService.postError(service, "notify_failed", "GAIA notifications failed: status=$status")
            service.closeGatt("notify failed")
            service.shutdownService()
            return
        }
        if (service.transferring) {
            // Reconnected during an upgrade (the device rebooted or the link dropped): the VM
            // upgrade link and the RWCP session went with the old connection and start over.
            service.transferring = false
            service.rwcpStarted = false
            service.rwcpSender?.reset(true)
            service.progressQueue.clear()
            service.rwcpUpgrader?.transferState?.active = false
        }
        service.connected = true
        val upgrader = service.rwcpUpgrader
        if (upgrader != null) {
            upgrader.send(upgrader.buildPacket(768))
            upgrader.send(upgrader.buildPacket(772))
        }
        service.continueUpgrade()
    }

    /** A queued write finished; a failed one ends the session like a write that cannot start. */
    private fun onCharacteristicWrite(service: OtaUpgradeService, status: Int, characteristic: BluetoothGattCharacteristic) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            OtaUpgradeService.postError(service, "gatt_write_failed", "write to ${characteristic.uuid} failed: status=$status")
            service.closeGatt("gatt write failed")
            service.shutdownService()
            return
        }
        val op = service.currentOp
        if (op is WriteChrOp && op.characteristic.uuid == characteristic.uuid) service.clearCurrentOp()
    }

    /** Bluetrum OTA service found: keep its characteristics and turn notifications on. */
    @Suppress("DEPRECATION")
    private fun onServicesDiscovered(transport: BleTransport, gatt: BluetoothGatt, status: Int) {
        if (transport.gatt !== gatt || transport.closed) return
        if (status != BluetoothGatt.GATT_SUCCESS) {
            transport.failWithMessage("service discovery failed: status=$status")
            return
        }
        val service = gatt.getService(BleTransport.OTA_SERVICE_UUID)
        if (service == null) {
            transport.failWithMessage("OTA service not found: ${BleTransport.OTA_SERVICE_UUID}")
            return
        }
        val notify = service.getCharacteristic(BleTransport.OTA_CHARACTERISTIC_UUID)
        val control = service.getCharacteristic(BleTransport.OTA_CONTROL_UUID)
        if (notify == null || control == null) {
            transport.failWithMessage("OTA characteristics missing")
            return
        }
        transport.notifyCharacteristic = notify
        transport.writeCharacteristic = control
        val notifying = try {
            gatt.setCharacteristicNotification(notify, true)
        } catch (_: Throwable) {
            false
        }
        if (!notifying) {
            transport.failWithMessage("setCharacteristicNotification failed")
            return
        }
        val cccd = notify.getDescriptor(BleTransport.CLIENT_CONFIG_DESCRIPTOR_UUID)
        if (cccd == null) {
            transport.failWithMessage("notify descriptor missing")
            return
        }
        // CallbackRunnable kind 1 continues when the descriptor write completes.
        cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        val writing = try {
            gatt.writeDescriptor(cccd)
        } catch (_: Throwable) {
            false
        }
        if (!writing) transport.failWithMessage("notify descriptor write did not start")
    }
}
