// Stand-in for Sentry's PersistingScopeObserver and its R8-made statics.
package io.sentry.cache

import io.sentry.IScope
import io.sentry.SentryLevel
import io.sentry.SpanContext
import io.sentry.protocol.Contexts
import io.sentry.protocol.SentryId
import io.sentry.protocol.User

class PersistingScopeObserver {
    companion object {
        fun b(observer: PersistingScopeObserver, spanContext: SpanContext, scope: IScope) {}
        fun c(observer: PersistingScopeObserver, user: User) {}
        fun f(observer: PersistingScopeObserver, id: SentryId) {}
        fun h(observer: PersistingScopeObserver, value: String) {}
        fun k(observer: PersistingScopeObserver, level: SentryLevel) {}
        fun m(observer: PersistingScopeObserver, contexts: Contexts) {}
    }
}
