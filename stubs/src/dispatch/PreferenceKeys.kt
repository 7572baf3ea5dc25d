// Stand-in for Firebase heartbeat storage's preference keys and date stamp.
package dispatch

import androidx.datastore.preferences.core.Preferences

object PreferenceKeys {
    val countKey = Preferences.Key<Long>("fire-count")

    fun dateStamp(millis: Long): String = ""
}
