// Stand-in for io.sentry core types used by the merged dispatch classes.
package io.sentry

interface IScope

interface ILogger

enum class SentryLevel { DEBUG, INFO, WARNING, ERROR, FATAL }

class Breadcrumb

class SpanContext

class Hint

class SentryEvent

class ReplayRecording

interface ScopeCallback {
    fun run(scope: IScope?)
}

class SentryOptions {
    interface BeforeSendCallback {
        fun execute(event: SentryEvent, hint: Hint): SentryEvent?
    }
}
