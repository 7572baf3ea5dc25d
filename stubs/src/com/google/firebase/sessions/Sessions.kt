// Stand-in for com.google.firebase.sessions classes (R8 names) used by the merged dispatch classes.
package com.google.firebase.sessions

class k_2

class L

class Z_2

class M {
    fun l(event: L): String = ""

    companion object {
        val b = M()
    }
}

class F_2(@JvmField val a: Any?, @JvmField val b: Any?, @JvmField val c: Any?)

class G_2(@JvmField val a: Source) {
    open class Source {
        open fun a(arg: Any?): Any? = null
    }
}

class FirebaseSessionsRegistrar {
    companion object {
        fun a(container: components.InstanceContainer): Any? = null

        fun b(container: components.InstanceContainer): Any? = null
    }
}
