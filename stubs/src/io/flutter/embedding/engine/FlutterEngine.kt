// Stand-in for Flutter's engine (io.flutter.embedding.engine.FlutterEngine), which no registry
// serves: no Dart VM. dartExecutor is the platform end of the messenger and dartExecutor.dart the
// Dart end; what one end sends reaches the handler the other end set for that channel name.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    class End : BinaryMessenger {
        val handlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()
        lateinit var other: End

        override fun send(channel: String, message: Any?, callback: BinaryMessenger.BinaryReply?) {
            val handler = other.handlers[channel]
            if (handler == null) {
                callback?.reply(null)
                return
            }
            handler.onMessage(message) { callback?.reply(it) }
        }

        override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }
    }

    class DartExecutor {
        val binaryMessenger = End()
        val dart = End()

        init {
            binaryMessenger.other = dart
            dart.other = binaryMessenger
        }
    }

    inner class PluginRegistry {
        val plugins = ArrayList<FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            plugins.add(plugin)
            plugin.onAttachedToEngine(binding)
        }
    }

    val dartExecutor = DartExecutor()
    private val binding = FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger)
    val plugins = PluginRegistry()

    /** Detaches every plugin, as the engine does when its activity goes away. */
    fun destroy() {
        plugins.plugins.forEach { it.onDetachedFromEngine(binding) }
        plugins.plugins.clear()
    }
}
