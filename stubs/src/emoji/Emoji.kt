// Stand-in for EmojiCompat's font-provider config, metadata loader and loader callback.
package emoji

import android.content.Context

open class LoaderCallback

interface MetadataLoader {
    fun prefetchInto(callback: LoaderCallback)
}

class EmojiConfig(val helper: MetadataLoader)

class FontProviderHelper {
    companion object {
        fun createConfig(context: Context?): EmojiConfig? = null
    }
}
