// Stand-in for Sentry's NdkScopeObserver and its R8-made statics.
package io.sentry.android.ndk

import io.sentry.Breadcrumb
import io.sentry.SpanContext
import io.sentry.protocol.User

class NdkScopeObserver {
    companion object {
        fun b(observer: NdkScopeObserver, user: User) {}
        fun e(observer: NdkScopeObserver, breadcrumb: Breadcrumb) {}
        fun f(observer: NdkScopeObserver, spanContext: SpanContext) {}
        fun h(observer: NdkScopeObserver, value: ByteArray, key: String) {}
    }
}
