// Stand-in for Sentry's io.sentry.android.replay.ReplayCache.
package io.sentry.android.replay

class ReplayCache
