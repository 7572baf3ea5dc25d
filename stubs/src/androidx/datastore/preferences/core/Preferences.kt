// Stand-in for androidx.datastore Preferences/MutablePreferences (R8 names: a() asMap, e() set, d() remove).
package androidx.datastore.preferences.core

abstract class Preferences {
    class Key<T>(val name: String)
}

class MutablePreferences(val startFrozen: Boolean) : Preferences() {
    val map = LinkedHashMap<Preferences.Key<*>, Any>()

    fun a(): Map<Preferences.Key<*>, Any> = LinkedHashMap(map)

    fun <T> e(key: Preferences.Key<T>, value: T) {
        map[key] = value as Any
    }

    fun d(key: Preferences.Key<*>) {
        map.remove(key)
    }
}
