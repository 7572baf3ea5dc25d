/*
 * Function object that maps a GATT service to its UUID's string form.
 */
package com.drasavel.ota_upgrade_plugin

import android.bluetooth.BluetoothGattService

object ServiceUuidString : (BluetoothGattService) -> String {
  override fun invoke(service: BluetoothGattService): String = service.uuid.toString()
}
