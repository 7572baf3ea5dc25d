// Stand-in for androidx.work.impl.utils WorkForegroundRunnable and PreferenceUtils (R8-made statics).
package androidx.work.impl.utils

import androidx.work.impl.utils.futures.SettableFuture

class WorkForegroundRunnable {
    companion object {
        fun a(runnable: WorkForegroundRunnable, future: SettableFuture<*>) {}
    }
}

class PreferenceUtils {
    companion object {
        fun a(value: Long): Any? = null
    }
}
