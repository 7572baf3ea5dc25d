// Stand-in for Sentry replay's capture strategies and their R8-made statics.
package io.sentry.android.replay.capture

import io.sentry.IScope
import java.io.File

class BufferCaptureStrategy {
    companion object {
        fun c(file: File, strategy: BufferCaptureStrategy) {}
    }
}

class SessionCaptureStrategy {
    companion object {
        fun d(scope: IScope?) {}
    }
}
