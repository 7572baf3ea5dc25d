// Stand-in for androidx.datastore's R8-named SharedPreferencesMigration b_2: holds what it is given.
package androidx.datastore.migrations

import android.content.Context

class b_2(val context: Context, val name: String?, val keys: Any?, val shouldRun: Any?)
