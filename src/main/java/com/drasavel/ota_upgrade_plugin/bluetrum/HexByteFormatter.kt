/*
 * Formats a Byte as two uppercase hex digits, e.g. -1 gives FF and 10 gives 0A.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

internal class HexByteFormatter : (Any) -> String {
    override fun invoke(value: Any): String =
        "%02X".format((value as Byte).toInt() and 0xff)

    companion object {
        val hexFormatter = HexByteFormatter()
    }
}
