/*
 * Connects Flutter's method and event channels to OTA services that are driven by intents.
 * onAttachedToEngine sets up both channels and an OtaEventReceiver. startUpgrade validates the
 * call, picks the GAIA or BLUETRUM service from the route's serviceKind, seeds the shared status
 * map and hands the start intent to b_2.Q. The receiver folds the services' broadcasts into the
 * same status and delivers them through the eventSink set in onListen. Abort and disconnect build
 * stop intents chosen by the recorded protocol, and calls made while detached fail with
 * no_context.
 */
package ota.ble

import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.google.android.play.core.appupdate.b_2
import com.drasavel.ota_upgrade_plugin.OtaServiceKind
import com.drasavel.ota_upgrade_plugin.OtaUpgradeService
import com.drasavel.ota_upgrade_plugin.bluetrum.BluetrumOtaService

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.UUID

class OtaPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    var methodChannel: MethodChannel? = null
    var eventChannel: EventChannel? = null
    var eventSink: EventChannel.EventSink? = null
    var context: Context? = null
    var receiver: OtaEventReceiver? = null
    /**
     * Single record of session state: written here by method calls and by OtaEventReceiver on
     * events, and read back whole by getStatus.
     */
    val status = HashMap<String, Any?>()
    companion object {
        // States that clear running. waiting_for_reboot ends a session without counting as a
        // failure, which matters when a finished event arrives.
        val endStates = setOf("finished", "failed", "aborted", "disconnected", "pairing_required", "waiting_for_reboot")
        val failureStates = setOf("failed", "aborted", "disconnected", "pairing_required")
    }

    init {
        resetState()
    }

    /**
     * Clears every key, including errors and deviceId, then restores the defaults. A null
     * sessionId makes the receiver accept events from any session until one is adopted.
     */
    fun resetState() {
        status.clear()
        status["state"] = "idle"
        status["running"] = false
        status["progress"] = 0.0
        status["platform"] = "android"
        status["autoConfirm"] = true
        status["startupTimeoutMs"] = 45000
        status["protocol"] = "gaiaVmu"
        status["transport"] = "ble"
        status["sessionId"] = null
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        methodChannel = MethodChannel(binding.binaryMessenger, "ota_upgrade_plugin")
        methodChannel?.setMethodCallHandler(this)
        eventChannel = EventChannel(binding.binaryMessenger, "ota_upgrade_plugin/events")
        eventChannel?.setStreamHandler(this)
        receiver = OtaEventReceiver(this)
        b_2.J(
            binding.applicationContext,
            receiver,
            IntentFilter("com.drasavel.ota_upgrade_plugin.action.EVENT"),
            Context.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Clears the handlers before dropping references, and an unregister failure is swallowed so
     * detach always completes.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
        eventChannel?.setStreamHandler(null)
        eventChannel = null
        receiver?.let {
            try {
                binding.applicationContext.unregisterReceiver(it)
            } catch (e: Throwable) {
                // The receiver may already be unregistered.
            }
        }
        receiver = null
        eventSink = null
        context = null
    }

    /**
     * Events broadcast while no stream is listening still update status but are not delivered,
     * since the receiver forwards only through this sink.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val ctx = context
        if (ctx == null) {
            result.error("no_context", "plugin not attached", null)
            return
        }
        when (call.method) {
            "startUpgrade" -> {
                // Only one session runs at a time. running is cleared by end-state, error, pairing
                // and finished events from the receiver.
                if (status["running"] == true) {
                    result.error("ota_busy", "another OTA session is already running", null)
                    return
                }
                // Values are trimmed first, so a whitespace-only deviceId or filePath counts as
                // missing.
                val deviceId = (call.argument<String>("deviceId")?.trim()).orEmpty()
                val filePath = (call.argument<String>("filePath")?.trim()).orEmpty()
                if (deviceId.isEmpty() || filePath.isEmpty()) {
                    result.error("bad_args", "deviceId/filePath required", null)
                    return
                }
                // Only IllegalArgumentException is mapped to unsupported_route, carrying its
                // message, and status is untouched on this path.
                val route = try {
                    b_2.L(
                        call.argument<String>("protocol"),
                        call.argument<String>("transport")
                    )
                } catch (e: IllegalArgumentException) {
                    result.error("unsupported_route", e.message, null)
                    return
                }
                // Defaults to 15 and is range-checked for every route, although only the BLUETRUM
                // intent carries it, so 150 gives bad_args even for a GAIA upgrade.
                val sppInterPacketDelayMs = (call.argument<Int>("sppInterPacketDelayMs") ?: 15).also {
                    if (it < 0 || it > 100) {
                        result.error("bad_args", "sppInterPacketDelayMs must be in 0..100", null)
                        return
                    }
                }
                // A missing or blank sessionId gets a random UUID. It is stored in status and sent
                // to the service so that its events pass the receiver's filter.
                val sessionId = call.argument<String>("sessionId")
                    ?.takeIf { it.isNotBlank() }
                    ?: UUID.randomUUID().toString()
                val useRwcp = call.argument<Boolean>("useRwcp") ?: true
                val mtu = call.argument<Int>("mtu")
                val highConnectionPriority = call.argument<Boolean>("highConnectionPriority")
                val autoConfirm = call.argument<Boolean>("autoConfirm") ?: true
                // Raised to at least 5000 with no upper bound: 2000 becomes 5000, and 60000 stays.
                val startupTimeoutMs = (call.argument<Int>("startupTimeoutMs") ?: 45000).let {
                    if (it < 5000) 5000 else it
                }
                // GAIA runs on OtaUpgradeService, BLUETRUM on BluetrumOtaService.
                val intent = when (route.serviceKind) {
                    OtaServiceKind.GAIA -> Intent(ctx, OtaUpgradeService::class.java).apply {
                        action = "com.drasavel.ota_upgrade_plugin.action.START"
                        putExtra("useRwcp", useRwcp)
                        if (mtu != null) putExtra("mtu", mtu)
                        if (highConnectionPriority != null) putExtra("highConnectionPriority", highConnectionPriority)
                        putExtra("autoConfirm", autoConfirm)
                    }
                    OtaServiceKind.BLUETRUM -> Intent(ctx, BluetrumOtaService::class.java).apply {
                        action = "com.drasavel.ota_upgrade_plugin.action.BLUETRUM_START"
                        putExtra("sppInterPacketDelayMs", sppInterPacketDelayMs)
                    }
                }.apply {
                    // Extras shared by both services are added after the service-specific ones.
                    putExtra("deviceId", deviceId)
                    putExtra("filePath", filePath)
                    putExtra("protocol", route.protocol)
                    putExtra("transport", route.transport)
                    putExtra("sessionId", sessionId)
                    putExtra("startupTimeoutMs", startupTimeoutMs)
                }
                // Status is filled before the intent is sent, so events for the new sessionId
                // already match.
                status["state"] = "starting"
                status["running"] = true
                status["progress"] = 0.0
                status["deviceId"] = deviceId
                status["filePath"] = filePath
                status["protocol"] = route.protocol
                status["transport"] = route.transport
                status["sessionId"] = sessionId
                status["useRwcp"] = useRwcp
                status["mtu"] = mtu
                // Recorded as true when omitted, while the GAIA intent then carries no
                // highConnectionPriority extra.
                status["highConnectionPriority"] = highConnectionPriority ?: true
                status["autoConfirm"] = autoConfirm
                status["startupTimeoutMs"] = startupTimeoutMs
                status["sppInterPacketDelayMs"] = sppInterPacketDelayMs
                status["startedAtMs"] = System.currentTimeMillis()
                // Error and result fields from a previous session are removed. Other keys such as
                // lastLog, deviceVersion or resumePoint are kept.
                status.remove("errorCode")
                status.remove("errorMessage")
                status.remove("protocolCode")
                status.remove("finishedSuccess")
                b_2.Q(ctx, intent)
                result.success(null)
            }
            "abortUpgrade" -> {
                // There is no running check here. The state set afterwards is replaced by whatever
                // state event the service broadcasts next.
                b_2.Q(ctx, buildStopIntent(ctx, abort = true))
                status["state"] = "aborting"
                result.success(null)
            }
            "disconnect" -> {
                b_2.Q(ctx, buildStopIntent(ctx, abort = false))
                status["state"] = "disconnecting"
                result.success(null)
            }
            "isRunning" -> {
                result.success(status["running"] == true)
            }
            "getStatus" -> {
                // A copy is returned so the Dart side receives a snapshot rather than the live
                // map.
                result.success(HashMap(status))
            }
            "resetStatus" -> {
                // While a session is running the reset is ignored, yet the call still reports
                // success.
                if (status["running"] != true) {
                    resetState()
                }
                result.success(null)
            }
            "debugLog" -> {
                call.argument<String>("message")
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Targets the service by the protocol recorded in status. Only bluetrumAb goes to
     * BluetrumOtaService, and anything else, including the default gaiaVmu, goes to
     * OtaUpgradeService. After a reset the sessionId extra is null.
     */
    fun buildStopIntent(
        context: Context,
        abort: Boolean,
    ): Intent {
        return if (status["protocol"]?.toString() == "bluetrumAb") {
            Intent(context, BluetrumOtaService::class.java).apply {
                action = if (abort) {
                    "com.drasavel.ota_upgrade_plugin.action.BLUETRUM_ABORT"
                } else {
                    "com.drasavel.ota_upgrade_plugin.action.BLUETRUM_DISCONNECT"
                }
                putExtra("sessionId", status["sessionId"]?.toString())
            }
        } else {
            Intent(context, OtaUpgradeService::class.java).apply {
                action = if (abort) {
                    "com.drasavel.ota_upgrade_plugin.action.ABORT"
                } else {
                    "com.drasavel.ota_upgrade_plugin.action.DISCONNECT"
                }
                putExtra("sessionId", status["sessionId"]?.toString())
            }
        }
    }

}
