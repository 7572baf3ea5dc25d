// Stand-in for Firebase sessions' R8-named g_2: b is its shared default value.
package com.google.firebase.sessions.settings

class g_2 {
    companion object {
        val b: Any? = null
    }
}
