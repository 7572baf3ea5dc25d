// Stand-in for Sentry replay's PixelCopyStrategy and the R8-made static a().
package io.sentry.android.replay.screenshot

import android.view.View

class PixelCopyStrategy {
    companion object {
        fun a(strategy: PixelCopyStrategy, view: View, nodes: List<*>) {}
    }
}
