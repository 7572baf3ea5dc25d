// Stand-in for bundled-library helpers in package handlers: the emoji loader state and transport contexts.
package handlers

import android.content.Context

class EmojiState(val context: Context?)

class TransportContexts(val backendName: String?, val priority: Any?, val extras: ByteArray?) {
    class Builder {
        private var name: String? = null
        var priority: Any? = null
        var extras: ByteArray? = null

        fun setBackendName(backendName: String?): Builder {
            name = backendName
            return this
        }

        fun build() = TransportContexts(name, priority, extras)
    }

    companion object {
        fun builder() = Builder()
    }
}
