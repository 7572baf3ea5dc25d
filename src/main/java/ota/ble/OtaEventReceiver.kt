package ota.ble

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Folds each OTA broadcast into the plugin's status map, then forwards the raw payload to the
 * Flutter event sink.
 */
class OtaEventReceiver(
    val plugin: OtaPlugin
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || intent.action != "com.drasavel.ota_upgrade_plugin.action.EVENT") return
        val payload = HashMap<String, Any?>()
        intent.extras?.keySet()?.forEach { key ->
            payload[key] = intent.extras?.get(key)
        }
        // An event without a type still reaches Flutter, relabelled as a log entry.
        if (!payload.containsKey("type")) {
            payload["type"] = "log"
            payload["message"] = "missing event type"
        }
        val h = plugin.status
        val expectedSessionId = h["sessionId"]?.toString().orEmpty()
        val payloadSessionId = payload["sessionId"]?.toString().orEmpty()
        // Once a session id is known, events from any other session, or with no id at all, are
        // dropped before they touch status or reach Flutter. While no id is set, every event is
        // accepted.
        if (expectedSessionId.isNotEmpty() && payloadSessionId != expectedSessionId) {
            return
        }
        // Adopting the event's session id lets later events be matched against it.
        for (key in listOf("sessionId", "protocol", "transport")) {
            if (payload.containsKey(key)) {
                h[key] = payload[key]
            }
        }
        // Events without a usable state or progress value are still forwarded, but leave lastEventAtMs untouched.
        run update@{
            when (payload["type"]?.toString()) {
                "state" -> {
                    val state = payload["state"]?.toString() ?: return@update
                    h["state"] = state
                    // End states, including waiting_for_reboot, clear running; any other state
                    // sets it.
                    h["running"] = !OtaPlugin.endStates.contains(state)
                }
                "apiVersion" -> {
                    h["apiVersion"] = payload["version"]?.toString()
                }
                "pairingRequired" -> {
                    h["running"] = false
                    h["state"] = "pairing_required"
                    h["pairingAddress"] = payload["address"]?.toString()
                    h["pairingDeviceName"] = payload["deviceName"]?.toString()
                }
                "progress" -> {
                    val progress = payload["progress"] as? Number ?: return@update
                    h["progress"] = progress.toDouble()
                    h["running"] = true
                }
                "log" -> {
                    h["lastLog"] = payload["message"]?.toString()
                }
                "version" -> {
                    h["deviceVersion"] = payload["version"]?.toString()
                }
                "confirmRequired" -> {
                    h["confirmType"] = payload["confirmType"]?.toString()
                    val confirmTypeCode = payload["confirmTypeCode"] as? Number
                    if (confirmTypeCode != null) {
                        h["confirmTypeCode"] = confirmTypeCode.toInt()
                    }
                    val autoConfirm = payload["autoConfirm"] as? Boolean
                    if (autoConfirm != null) {
                        h["autoConfirm"] = autoConfirm
                    }
                }
                "error" -> {
                    h["running"] = false
                    h["errorCode"] = payload["code"]?.toString()
                    h["errorMessage"] = payload["message"]?.toString()
                    val protocolCode = payload["protocolCode"] as? Number
                    if (protocolCode != null) {
                        h["protocolCode"] = protocolCode.toInt()
                    }
                }
                "resumePoint" -> {
                    val point = payload["point"] as? Number
                    if (point != null) {
                        h["resumePoint"] = point.toInt()
                    }
                }
                "finished" -> {
                    // Only a literal true counts as success; a missing or non-boolean value is a
                    // failure.
                    val success = payload["success"] == true
                    h["running"] = false
                    // A failed finish keeps an earlier failure state such as aborted or
                    // disconnected instead of replacing it with finished.
                    if (success || !OtaPlugin.failureStates.contains(h["state"])) {
                        h["state"] = "finished"
                    }
                    h["finishedSuccess"] = success
                }
            }
            h["lastEventAtMs"] = System.currentTimeMillis()
        }
        // Nothing is sent while no Flutter listener is attached.
        plugin.eventSink?.success(payload)
    }
}
