/*
 * Exercises OtaPlugin's method-channel surface through Host: status snapshots, argument checks,
 * busy and missing-context errors, and broadcast events that update status and are forwarded to
 * Dart. It also checks the flavor channel and the file-picker event stream with its result
 * runnable. The host is not listening by default, so only the test that calls listen sees
 * forwarded events.
 */
package ota.ble

import android.content.Intent
import com.drasavel.home.BuildConfig
import com.drasavel.home.FlavorChannel
import com.mr.flutter.plugin.filepicker.FilePickerStreamHandler
import com.mr.flutter.plugin.filepicker.StreamSuccessRunnable
import com.mr.flutter.plugin.filepicker.c_2
import com.mr.flutter.plugin.filepicker.i_2
import app.dispatch.TaskRunnable
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import ota.example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OtaPluginTest {
    private val host = Host().apply { grantBluetooth() }
    private val firmware = File.createTempFile("firmware", ".bin").apply { writeBytes(ByteArray(64) { it.toByte() }) }.path

    /**
     * Extra pairs are added after the defaults, so a key given here replaces the default deviceId
     * or filePath.
     */
    private fun start(vararg extra: Pair<String, Any?>) =
        host.call("startUpgrade", mapOf("deviceId" to "00:11:22:33:44:55", "filePath" to firmware) + extra)

    @Test
    fun statusCallsAnswerFromTheSnapshot() {
        assertEquals(listOf("success", false), host.call("isRunning"))
        // getStatus hands out a copy: changing it leaves the next snapshot at idle.
        val copy = host.call("getStatus")[1] as MutableMap<String, Any?>
        copy["state"] = "changed"
        assertEquals("idle", (host.call("getStatus")[1] as Map<*, *>)["state"])
        assertEquals(listOf("success", null), host.call("debugLog", mapOf("message" to "hi")))
        assertEquals(listOf("notImplemented"), host.call("noSuchMethod"))
        start("sessionId" to "s1")
        assertEquals(listOf("success", true), host.call("isRunning"))
        // Resetting while a session runs still leaves that session's id in the status.
        host.call("resetStatus")
        assertEquals("s1", (host.call("getStatus")[1] as Map<*, *>)["sessionId"])
    }

    @Test
    fun startUpgradeRejectsBadCalls() {
        assertEquals("bad_args", host.call("startUpgrade", mapOf("deviceId" to " ", "filePath" to firmware))[1])
        assertEquals("bad_args", host.call("startUpgrade", mapOf("deviceId" to "d", "filePath" to ""))[1])
        // An SPP inter-packet delay of 101 ms is out of range and rejected as bad_args.
        assertEquals("bad_args", start("sppInterPacketDelayMs" to 101)[1])
        assertEquals("unsupported_route", start("protocol" to "gaiaVmu", "transport" to "spp")[1])
        assertEquals("success", start()[0])
        // The first start is still running, so a second is refused as ota_busy.
        assertEquals("ota_busy", start()[1])
        val reply = ArrayList<String>()
        // A plugin never attached to an engine has no context and answers no_context even to
        // isRunning.
        OtaPlugin().onMethodCall(MethodCall("isRunning", null), object : MethodChannel.Result {
            override fun success(result: Any?) = Unit
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply += errorCode }
            override fun notImplemented() = Unit
        })
        assertEquals(listOf("no_context"), reply)
    }

    @Test
    fun serviceEventsFoldIntoStatusAndReachDart() {
        host.listen()
        // The missing file fails the session at once, producing error, state and finished events
        // in that order.
        start("protocol" to "bluetrumAb", "filePath" to "/missing.bin", "sessionId" to "s2")
        val status = host.call("getStatus")[1] as Map<*, *>
        assertEquals("invalid_firmware", status["errorCode"])
        assertEquals("failed", status["state"])
        assertEquals(false, status["running"])
        assertEquals(false, status["finishedSuccess"])
        assertEquals(listOf("error", "state", "finished"), host.events.map { (it as Map<*, *>)["type"] })
        // Another session's event is dropped before it reaches status or Dart.
        host.app.sendBroadcast(Intent("com.drasavel.ota_upgrade_plugin.action.EVENT")
            .putExtra("type", "log").putExtra("message", "x").putExtra("sessionId", "other"))
        // Idling delivers the broadcast, which is dropped because its sessionId differs from s2.
        host.idle()
        assertEquals(3, host.events.size)
        assertNotEquals("x", (host.call("getStatus")[1] as Map<*, *>)["lastLog"])
    }

    @Test
    fun flavorChannelAnswersFromBuildConfig() {
        assertEquals(listOf("success", BuildConfig.FLAVOR), host.call("getFlavor", channel = FlavorChannel.CHANNEL))
    }

    @Test
    fun filePickerStreamFollowsTheListener() {
        val picker = c_2()
        EventChannel(host.activity.get().flutterEngine!!.dartExecutor.binaryMessenger, "picker/events")
            .setStreamHandler(FilePickerStreamHandler(picker))
        host.listen("picker/events")
        // Sent while listening, so true reaches Dart; the value sent after cancel is dropped.
        StreamSuccessRunnable(picker, true).run()
        host.cancel("picker/events")
        StreamSuccessRunnable(picker, false).run()
        assertEquals(listOf(true), host.events)
        val delivered = ArrayList<Any?>()
        // The runnable passes "picked" on to the wrapped result's success.
        TaskRunnable(i_2(object : MethodChannel.Result {
            override fun success(result: Any?) { delivered += result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = Unit
            override fun notImplemented() = Unit
        }), 10, "picked").run()
        assertEquals(listOf("picked"), delivered)
    }
}
