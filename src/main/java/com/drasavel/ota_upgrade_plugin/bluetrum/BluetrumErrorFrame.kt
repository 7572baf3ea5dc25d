/*
 * A parser message carrying a parse error code and text; toString prints both.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

internal data class BluetrumErrorFrame(
    val code: BluetrumParseErrorCode,
    val message: String,
) : BluetrumMessage() {
    override fun toString(): String = "Error(code=$code, message=$message)"
}
