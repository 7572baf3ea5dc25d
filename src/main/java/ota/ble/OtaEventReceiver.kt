/*
 * Folds OTA event broadcasts into the status map owned by OtaPlugin and relays each accepted event
 * to Flutter. onReceive copies the intent extras into a payload map and drops events whose
 * sessionId differs from the session recorded in status. It then adopts the event's session,
 * protocol and transport, updates status according to the event type, and passes the payload to
 * the plugin's eventSink. Because getStatus copies this same map, every field set here reaches the
 * Dart side.
 */
package ota.ble

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class OtaEventReceiver(
    val plugin: OtaPlugin
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || intent.action != "com.drasavel.ota_upgrade_plugin.action.EVENT") return
        val payload = HashMap<String, Any?>()
        intent.extras?.keySet()?.forEach { key ->
            payload[key] = intent.extras?.get(key)
        }
        // An event with no type is turned into a log event, which also replaces any message extra
        // it carried, so status ends up with lastLog "missing event type".
        if (!payload.containsKey("type")) {
            payload["type"] = "log"
            payload["message"] = "missing event type"
        }
        val status = plugin.status
        val expectedSessionId = status["sessionId"]?.toString().orEmpty()
        val payloadSessionId = payload["sessionId"]?.toString().orEmpty()
        // The filter applies only while status holds a non-empty sessionId. After resetState it is
        // null, so any event passes. With "abc" recorded, an event carrying no sessionId compares
        // "" to "abc" and is dropped without reaching eventSink.
        if (expectedSessionId.isNotEmpty() && payloadSessionId != expectedSessionId) {
            return
        }
        // When status had no session, this copy makes the first accepted event's sessionId the one
        // that later events must match.
        for (key in listOf("sessionId", "protocol", "transport")) {
            if (payload.containsKey(key)) {
                status[key] = payload[key]
            }
        }
        // Events without a usable state or progress value are still forwarded, but leave lastEventAtMs untouched.
        run update@{
            when (payload["type"]?.toString()) {
                "state" -> {
                    val state = payload["state"]?.toString() ?: return@update
                    status["state"] = state
                    // End states such as waiting_for_reboot clear running, which lets startUpgrade
                    // accept a new session.
                    status["running"] = !OtaPlugin.endStates.contains(state)
                }
                "apiVersion" -> {
                    status["apiVersion"] = payload["version"]?.toString()
                }
                "pairingRequired" -> {
                    status["running"] = false
                    status["state"] = "pairing_required"
                    status["pairingAddress"] = payload["address"]?.toString()
                    status["pairingDeviceName"] = payload["deviceName"]?.toString()
                }
                "progress" -> {
                    val progress = payload["progress"] as? Number ?: return@update
                    status["progress"] = progress.toDouble()
                    status["running"] = true
                }
                "log" -> {
                    status["lastLog"] = payload["message"]?.toString()
                }
                "version" -> {
                    status["deviceVersion"] = payload["version"]?.toString()
                }
                "confirmRequired" -> {
                    status["confirmType"] = payload["confirmType"]?.toString()
                    val confirmTypeCode = payload["confirmTypeCode"] as? Number
                    if (confirmTypeCode != null) {
                        status["confirmTypeCode"] = confirmTypeCode.toInt()
                    }
                    val autoConfirm = payload["autoConfirm"] as? Boolean
                    if (autoConfirm != null) {
                        status["autoConfirm"] = autoConfirm
                    }
                }
                "error" -> {
                    status["running"] = false
                    status["errorCode"] = payload["code"]?.toString()
                    status["errorMessage"] = payload["message"]?.toString()
                    val protocolCode = payload["protocolCode"] as? Number
                    if (protocolCode != null) {
                        status["protocolCode"] = protocolCode.toInt()
                    }
                }
                "resumePoint" -> {
                    val point = payload["point"] as? Number
                    if (point != null) {
                        status["resumePoint"] = point.toInt()
                    }
                }
                "finished" -> {
                    val success = payload["success"] == true
                    status["running"] = false
                    // A success always yields state finished. A failure keeps a state from
                    // failureStates, so an earlier failed stays failed while finishedSuccess
                    // becomes false, but a failure after waiting_for_reboot still becomes
                    // finished.
                    if (success || !OtaPlugin.failureStates.contains(status["state"])) {
                        status["state"] = "finished"
                    }
                    status["finishedSuccess"] = success
                }
            }
            // Unknown event types fall through the when and still get this timestamp.
            status["lastEventAtMs"] = System.currentTimeMillis()
        }
        // With no Dart listener, eventSink is null and the event is not delivered, but the status
        // changes above still stand.
        plugin.eventSink?.success(payload)
    }
}
