// Stand-in for androidx.work's ConstraintTracker and its R8-made static a().
package androidx.work.impl.constraints.trackers

class ConstraintTracker<T> {
    companion object {
        fun a(listeners: List<*>, tracker: ConstraintTracker<*>) {}
    }
}
