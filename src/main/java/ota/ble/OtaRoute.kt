package ota.ble

import com.drasavel.ota_upgrade_plugin.OtaServiceKind

/**
 * serviceKind decides which service the start intent targets in OtaPlugin.
 */
data class OtaRoute(
    val protocol: String,
    val transport: String,
    val serviceKind: OtaServiceKind,
)
