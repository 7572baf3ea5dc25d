// Stand-in for androidx.core.app.NotificationCompat (served only as an AAR): its Builder builds
// the platform Notification with the calls the services make.
package androidx.core.app

import android.app.Notification
import android.content.Context

class NotificationCompat {
    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }

        fun setContentTitle(title: CharSequence) = apply { builder.setContentTitle(title) }

        fun setContentText(text: CharSequence) = apply { builder.setContentText(text) }

        fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }

        fun build(): Notification = builder.build()
    }
}
