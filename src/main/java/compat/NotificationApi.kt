package compat

import android.app.NotificationChannel
import android.app.NotificationManager

/**
 * API 26+ notification-channel calls kept apart from the service, so older versions never load
 * NotificationChannel.
 */
object NotificationApi {
    /** The channel id the service's NotificationCompat.Builder posts to. */
    fun channelId(): String = "ota_upgrade_plugin"

    fun createChannel(): NotificationChannel =
        NotificationChannel(channelId(), "OTA 固件升级", NotificationManager.IMPORTANCE_LOW)

    /** A progress notification needs no launcher badge. */
    fun configureChannel(channel: NotificationChannel) {
        channel.setShowBadge(false)
    }
}
