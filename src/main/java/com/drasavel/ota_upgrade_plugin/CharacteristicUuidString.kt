/*
 * Function object that maps a GATT characteristic to its UUID's string form, usable wherever a
 * plain function is expected.
 */
package com.drasavel.ota_upgrade_plugin

import android.bluetooth.BluetoothGattCharacteristic

object CharacteristicUuidString : (BluetoothGattCharacteristic) -> String {
  override fun invoke(characteristic: BluetoothGattCharacteristic): String = characteristic.uuid.toString()
}
