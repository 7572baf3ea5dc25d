/*
 * Holds one firmware block's start address, total length and first payload slice.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

internal data class BluetrumBlockStart(
    val address: Long,
    val length: Long,
    val payload: ByteArray,
)
