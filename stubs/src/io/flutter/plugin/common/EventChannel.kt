// Stand-in for Flutter's io.flutter.plugin.common.EventChannel. The listening side sends a
// MethodCall "listen" or "cancel" on the channel; events come back as plain messages on it.
package io.flutter.plugin.common

class EventChannel(val messenger: BinaryMessenger, val name: String) {
    interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)

        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) {
            messenger.setMessageHandler(name, null)
            return
        }
        messenger.setMessageHandler(name) { message, reply ->
            val call = message as MethodCall
            when (call.method) {
                "listen" -> handler.onListen(call.arguments, object : EventSink {
                    override fun success(event: Any?) = messenger.send(name, event)
                })
                "cancel" -> handler.onCancel(call.arguments)
            }
            reply.reply(null)
        }
    }
}
