// Stand-in for io.sentry.util HintUtils (with its callback interfaces) and TracingUtils.
package io.sentry.util

import io.sentry.IScope

class HintUtils {
    interface SentryHintFallback {
        fun accept(p1: Any?, p2: Class<*>)
    }

    interface SentryConsumer {
        fun accept(p1: Any?)
    }

    companion object {
        fun c(hint: Any?, type: Class<*>) {}
        fun d(hint: Any?) {}
    }
}

class TracingUtils {
    companion object {
        fun f(scope: IScope?) {}
    }
}
