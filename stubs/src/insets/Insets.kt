// Stand-in for androidx's window insets and their listener.
package insets

import android.view.View

class InsetsCompat

interface InsetsListener {
    fun onApplyInsets(p1: View?, p2: InsetsCompat?): InsetsCompat?
}
