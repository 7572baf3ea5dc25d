// Stand-in for androidx.work's TimeLimiter and its R8-made static a().
package androidx.work.impl.background.greedy

import androidx.work.impl.StartStopToken

class TimeLimiter {
    companion object {
        fun a(limiter: TimeLimiter, token: StartStopToken) {}
    }
}
