/*
 * Runs 200 ms after the handshake write. If the engine is still identifying, it switches to
 * waiting for device info, primes the decoder for every supported response type, and sends one
 * info request for those types.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

internal class SendIdentificationCheckTask(
    private val engine: BluetrumAbEngine,
) : () -> Unit {
    override fun invoke() {
        engine.pendingTimer = null
        if (!engine.finished && engine.phase == BluetrumAbEngine.Phase.IDENTIFYING) {
            engine.phase = BluetrumAbEngine.Phase.WAITING_DEVICE_INFO
            engine.service.handleEngineState("checking_device")
            engine.decoder.expectResponses(*BluetrumResponse.supportedTypes)
            engine.write(
                engine.packetBuilder.buildInfoRequest(*BluetrumResponse.supportedTypes),
                RequestDeviceInfoTask(engine),
            )
        }
    }
}
