// Stand-in for sentry_flutter's SentryFlutterPlugin; its R8-made c() is a before-send hook.
package io.sentry.flutter

import io.sentry.Hint
import io.sentry.SentryEvent

class SentryFlutterPlugin {
    companion object {
        fun c(event: SentryEvent, hint: Hint): SentryEvent? = event
    }
}
