// Stand-in for androidx.work.impl.model.WorkSpec and its R8-made list mapper a().
package androidx.work.impl.model

class WorkSpec {
    companion object {
        fun a(list: List<*>): Any? = null
    }
}
