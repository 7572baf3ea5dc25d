// Stand-in for Flutter's io.flutter.plugin.common.MethodChannel. Either side of a messenger may
// invoke; the reply is a Reply envelope handed back to the caller's Result.
package io.flutter.plugin.common

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** What travels back over the messenger: a value, an error, or notImplemented (all null). */
    class Reply(val value: Any?, val errorCode: String?, val errorMessage: String?, val errorDetails: Any?, val implemented: Boolean)

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) {
            messenger.setMessageHandler(name, null)
            return
        }
        messenger.setMessageHandler(name) { message, reply ->
            handler.onMethodCall(message as MethodCall, object : Result {
                override fun success(result: Any?) = reply.reply(Reply(result, null, null, null, true))

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    reply.reply(Reply(null, errorCode, errorMessage, errorDetails, true))

                override fun notImplemented() = reply.reply(Reply(null, null, null, null, false))
            })
        }
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        messenger.send(name, MethodCall(method, arguments)) { reply ->
            val r = reply as Reply?
            when {
                callback == null -> Unit
                // No handler on the other side answers like a missing plugin.
                r == null || !r.implemented -> callback.notImplemented()
                r.errorCode != null -> callback.error(r.errorCode, r.errorMessage, r.errorDetails)
                else -> callback.success(r.value)
            }
        }
    }
}
