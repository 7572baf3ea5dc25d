package com.drasavel.ota_upgrade_plugin.bluetrum

internal class BluetrumAbEngine(
    private val transport: GattTransport,
    val service: BluetrumOtaService,
    val scheduler: Scheduler,
) {
    /**
     * Session phases. The identification check moves to WAITING_DEVICE_INFO only while still
     * IDENTIFYING.
     */
    internal enum class Phase {
        IDLE,
        CONNECTING,
        IDENTIFYING,
        WAITING_DEVICE_INFO,
        WAITING_VERSION,
        WAITING_UPDATE,
        SENDING,
        WAITING_STATUS,
        PAUSED,
        FINISHED,
    }
}
