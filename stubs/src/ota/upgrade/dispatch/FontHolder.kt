// Stand-in for EmojiCompat's font-request metadata loader and its loader callback (bundled-library branch).
package ota.upgrade.dispatch

import com.google.android.play.core.appupdate.b_2
import emoji.LoaderCallback
import emoji.MetadataLoader
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

class FontHolder : MetadataLoader {
    val obj = Any()
    var backingExecutor: Executor? = null

    override fun prefetchInto(callback: LoaderCallback) {}
}

class FontLoadCallback(val callback: b_2, val executor: ThreadPoolExecutor) : LoaderCallback()
