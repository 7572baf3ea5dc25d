/*
 * Wraps one parsed response as a parser message for consumers such as the resolver.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

internal data class BluetrumResponseFrame(
    val response: BluetrumResponse,
) : BluetrumMessage() {
    override fun toString(): String = "Frame(response=$response)"
}
