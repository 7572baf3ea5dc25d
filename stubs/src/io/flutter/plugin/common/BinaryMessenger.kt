// Stand-in for Flutter's engine messaging (io.flutter.plugin.common.BinaryMessenger), which no
// registry serves. Messages are passed as objects by channel name, with no codec.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun interface BinaryReply {
        fun reply(reply: Any?)
    }

    fun interface BinaryMessageHandler {
        fun onMessage(message: Any?, reply: BinaryReply)
    }

    fun send(channel: String, message: Any?, callback: BinaryReply? = null)

    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)
}
