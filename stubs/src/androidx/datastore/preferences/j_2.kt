// Stand-in for androidx.datastore.preferences' R8-named j_2: the keys-to-migrate value and helpers.
package androidx.datastore.preferences

class j_2 {
    companion object {
        val a: Any? = null

        fun b(keys: Any?): Any? = keys

        fun a(): Any? = null
    }
}
