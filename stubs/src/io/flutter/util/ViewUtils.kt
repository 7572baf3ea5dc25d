// Stand-in for Flutter's io.flutter.util.ViewUtils: only its ViewVisitor interface.
package io.flutter.util

import android.view.View

class ViewUtils {
    interface ViewVisitor {
        fun run(p1: View?): Boolean
    }
}
