package com.google.android.play.core.appupdate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Process
import com.drasavel.ota_upgrade_plugin.OtaServiceKind
import ota.ble.OtaRoute

/**
 * Compat calls shared by the plugin and the services: the OTA route resolver (L), receiver
 * registration (J), foreground-service start (Q) and the permission check (b). An instance is the
 * emoji font loader's callback, which keeps the failure C hands it.
 */
class b_2 {
    var failure: Throwable? = null

    fun C(error: Throwable) {
        failure = error
    }

    companion object {
        /**
         * A missing protocol or transport takes the plugin's defaults, gaiaVmu and ble. Any pair
         * without a service throws IllegalArgumentException, which the plugin reports as
         * unsupported_route.
         */
        @JvmStatic
        fun L(protocol: String?, transport: String?): OtaRoute {
            val p = protocol ?: "gaiaVmu"
            val t = transport ?: "ble"
            return when {
                p == "gaiaVmu" && t == "ble" -> OtaRoute(p, t, OtaServiceKind.GAIA)
                p == "bluetrumAb" && (t == "ble" || t == "spp") -> OtaRoute(p, t, OtaServiceKind.BLUETRUM)
                else -> throw IllegalArgumentException("unsupported route: protocol=$p, transport=$t")
            }
        }

        /** The flags argument exists from API 33; older versions register without it. */
        @JvmStatic
        fun J(context: Context, receiver: BroadcastReceiver?, filter: IntentFilter, flags: Int) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, flags)
            } else {
                context.registerReceiver(receiver, filter)
            }
        }

        /** From API 26 a service started in the background must be a foreground service. */
        @JvmStatic
        fun Q(context: Context, intent: Intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /** PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) for this process. */
        @JvmStatic
        fun b(context: Context, permission: String): Int =
            context.checkPermission(permission, Process.myPid(), Process.myUid())

        /** The datastore branch's one-element list of migrations. */
        @JvmStatic
        fun z(element: Any?): List<Any?> = listOf(element)
    }
}
