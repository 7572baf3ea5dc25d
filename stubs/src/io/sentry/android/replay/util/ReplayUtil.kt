// Stand-in for Sentry replay's util classes (ExecutorsKt, ReplayExecutorService, PersistableLinkedList).
package io.sentry.android.replay.util

import io.sentry.ReplayRecording
import io.sentry.SentryOptions
import io.sentry.android.replay.ReplayCache

class ExecutorsKt {
    companion object {
        fun a(task: Runnable, options: SentryOptions, taskName: String) {}
    }
}

class ReplayExecutorService {
    companion object {
        fun a(task: Runnable, service: ReplayExecutorService) {}
    }
}

class PersistableLinkedList {
    companion object {
        fun a(list: PersistableLinkedList, recording: ReplayRecording, cache: ReplayCache) {}
    }
}
