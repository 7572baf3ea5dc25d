package ota.example

import android.Manifest
import android.app.Service
import android.content.Intent
import android.os.HandlerThread
import android.os.Looper
import com.drasavel.home.MainActivity
import com.drasavel.ota_upgrade_plugin.OtaUpgradeService
import com.drasavel.ota_upgrade_plugin.bluetrum.BluetrumOtaService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock

/**
 * Plays the two sides around the app under Robolectric: Dart (calls on the plugin's channels,
 * listens to its events) and the system (starts the services the plugin's intents name, destroys
 * the ones that stopped themselves, grants permissions, moves the clock).
 */
class Host {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    val app = RuntimeEnvironment.getApplication()
    val dart = activity.get().flutterEngine!!.dartExecutor.dart
    val events = ArrayList<Any?>()
    val services = LinkedHashMap<String, ServiceController<out Service>>()
    var onEvent: (Any?) -> Unit = {}
    private var startId = 0

    fun listen(channel: String = EVENTS) {
        dart.setMessageHandler(channel) { message, reply ->
            events += message
            onEvent(message)
            reply.reply(null)
        }
        dart.send(channel, MethodCall("listen", null))
    }

    /** The event maps of one type, and the states they went through, in arrival order. */
    fun events(type: String) = events.map { it as Map<*, *> }.filter { it["type"] == type }

    fun states() = events("state").map { it["state"] }

    fun cancel(channel: String = EVENTS) = dart.send(channel, MethodCall("cancel", null))

    /** The reply to one call: [success, value], [error, code, message] or [notImplemented]. */
    fun call(method: String, args: Map<String, Any?>? = null, channel: String = METHODS): List<Any?> {
        val reply = ArrayList<Any?>()
        MethodChannel(dart, channel).invokeMethod(method, args, object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply.addAll(listOf("success", result))
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply.addAll(listOf("error", errorCode, errorMessage))
            }

            override fun notImplemented() {
                reply.add("notImplemented")
            }
        })
        idle()
        return reply
    }

    fun grantBluetooth() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)

    /** Lets ms of fake time pass in steps, running every looper and the system's service work. */
    fun run(ms: Long, stepMs: Long = 10) {
        var left = ms
        idle()
        while (left > 0) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(stepMs))
            left -= stepMs
            idle()
        }
    }

    fun idle() {
        repeat(4) {
            startServices()
            services.values.forEach { idleWorker(it) }
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A service that stopped itself is destroyed, as the system does; its cleanup runs on its
        // worker.
        services.entries.removeIf { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also {
                if (it) {
                    controller.destroy()
                    // The worker runs its due messages by itself, so the cleanup may quit it at
                    // any moment, and idling a quitting looper fails: wait for the thread to end.
                    workerOf(controller).join(5000)
                    shadowOf(Looper.getMainLooper()).idle()
                }
            }
        }
    }

    private fun workerOf(controller: ServiceController<out Service>): HandlerThread =
        when (val service = controller.get()) {
            is OtaUpgradeService -> service.workerThread
            else -> (service as BluetrumOtaService).workerThread
        }

    private fun idleWorker(controller: ServiceController<out Service>) {
        val thread = workerOf(controller)
        thread.looper?.let { if (thread.isAlive) shadowOf(it).idle() }
    }

    private fun startServices() {
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: return
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            // Called directly: the controller's startCommand idles the main looper at once, so
            // the device's callbacks would race the worker that runs the command.
            controller.get().onStartCommand(intent, 0, ++startId)
        }
    }

    companion object {
        const val METHODS = "ota_upgrade_plugin"
        const val EVENTS = "ota_upgrade_plugin/events"
    }
}
