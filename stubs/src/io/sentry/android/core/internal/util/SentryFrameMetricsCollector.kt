// Stand-in for Sentry's SentryFrameMetricsCollector and the R8-made static e().
package io.sentry.android.core.internal.util

import io.sentry.ILogger

class SentryFrameMetricsCollector {
    companion object {
        fun e(collector: SentryFrameMetricsCollector, logger: ILogger) {}
    }
}
