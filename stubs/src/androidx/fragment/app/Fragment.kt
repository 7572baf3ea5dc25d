// Stand-in for androidx.fragment.app: Fragment and the R8-named operation/animation/transition infos.
package androidx.fragment.app

open class Fragment {
    /**
     * Always null here; Fragment's returns the callback set through setEnterSharedElementCallback.
     */
    fun getEnterTransitionCallback(): Any? = null
}

class v0_2(@JvmField val c: Fragment)

class l_2(@JvmField val o: Boolean)

class j0_2 {
    companion object {
        val a: Any? = null
    }
}

class d_2(@JvmField val c: Operation) {
    class Operation(@JvmField val a: Controller)

    open class Controller {
        open fun c(info: d_2) {}
    }
}
