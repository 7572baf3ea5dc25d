package ota.example

import com.drasavel.home.FlavorChannel
import java.io.File
import java.security.MessageDigest
import ota.device.BluetrumDevice
import ota.device.GaiaDevice
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The host example (not a test): starts MainActivity, plays Dart and the system around one
 * startUpgrade, prints every event, the replies, the final getStatus and what the device received.
 * Run it with the README's command; settings come from system properties (ota.*).
 */
@RunWith(RobolectricTestRunner::class)
class OtaExample {
    /**
     * An unset or blank property both fall back to the default, so passing -Dota.file= still gets
     * the generated file.
     */
    private fun prop(name: String, default: String) = System.getProperty("ota.$name")?.takeIf { it.isNotBlank() } ?: default

    @Test
    fun run() {
        val host = Host()
        host.grantBluetooth()
        host.onEvent = { println("event: $it") }
        host.listen()
        println("getFlavor -> ${host.call("getFlavor", channel = FlavorChannel.CHANNEL)}")
        println("isRunning -> ${host.call("isRunning")}")
        println("debugLog -> ${host.call("debugLog", mapOf("message" to "example start"))}")
        // With no ota.file, a 4096-byte temp file is written so the run needs no firmware on disk.
        val file = prop("file", "").ifEmpty {
            File.createTempFile("firmware", ".bin").apply { writeBytes(ByteArray(4096) { (it * 7 + 3).toByte() }) }.path
        }
        val args = mapOf(
            "protocol" to prop("protocol", "gaiaVmu"),
            "transport" to prop("transport", "ble"),
            "deviceId" to prop("deviceId", "00:11:22:33:44:55"),
            "filePath" to file,
            "sessionId" to prop("sessionId", "example"),
            "useRwcp" to prop("useRwcp", "true").toBoolean(),
            "autoConfirm" to prop("autoConfirm", "true").toBoolean(),
            "startupTimeoutMs" to prop("startupTimeoutMs", "10000").toInt(),
        )
        // The device stand-in for the protocol, installed before the app looks for it.
        var received: () -> ByteArray? = { null }
        // Any other protocol leaves received returning null, so the last lines print null for the
        // device's size and md5.
        when (args["protocol"]) {
            "bluetrumAb" -> received = BluetrumDevice(args["deviceId"] as String, args["transport"] as String, prop("device", "ok"))::received
            "gaiaVmu" -> received = GaiaDevice(args["deviceId"] as String, prop("device", "ok"))::received
        }
        println("startUpgrade $args -> ${host.call("startUpgrade", args)}")
        // -1 never matches elapsed, so both actions are off by default.
        val abortAt = prop("abortAtMs", "-1").toLong()
        val disconnectAt = prop("disconnectAtMs", "-1").toLong()
        var elapsed = 0L
        val total = prop("runMs", "120000").toLong()
        // elapsed grows by 100, so an action fires only at a multiple of 100. For example, 300
        // fires after the third slice, while 250 never fires.
        while (elapsed < total) {
            host.run(100)
            elapsed += 100
            if (elapsed == abortAt) println("abortUpgrade -> ${host.call("abortUpgrade")}")
            if (elapsed == disconnectAt) println("disconnect -> ${host.call("disconnect")}")
        }
        println("isRunning -> ${host.call("isRunning")}")
        println("getStatus -> ${host.call("getStatus")}")
        // A missing file gives length 0, and takeIf gives md5 null instead of a read exception.
        println("file: ${File(file).length()} bytes, md5 ${md5(File(file).takeIf { it.isFile }?.readBytes())}")
        println("device received: ${received()?.size} bytes, md5 ${md5(received())}")
        // Index 1 of a success reply ([success, value]) is the status map.
        println("resetStatus -> ${host.call("resetStatus")}, state ${(host.call("getStatus")[1] as Map<*, *>)["state"]}")
    }

    private fun md5(bytes: ByteArray?) =
        bytes?.let { MessageDigest.getInstance("MD5").digest(it).joinToString("") { b -> "%02x".format(b) } }
}
