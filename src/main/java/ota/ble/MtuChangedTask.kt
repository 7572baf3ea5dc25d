package ota.ble

import android.bluetooth.BluetoothGatt
import com.drasavel.ota_upgrade_plugin.OtaUpgradeService

/**
 * onMtuChanged on the service's worker. A new MTU sets how much GAIA payload one write carries;
 * a refused request keeps the default size.
 */
class MtuChangedTask(
    val service: OtaUpgradeService,
    val mtu: Int,
    val status: Int,
) : Runnable {
    override fun run() {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // ATT takes 3 bytes of the MTU and the GAIA header 4 more.
            service.rwcpUpgrader?.payloadSize = mtu - 7
            service.logMessage("MTU changed: $mtu")
        } else {
            service.logMessage("MTU request failed: status=$status")
        }
        if (service.currentOp is MtuRequestOp) service.clearCurrentOp()
    }
}
