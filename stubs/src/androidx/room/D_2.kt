// Stand-in for androidx.room's R8-named serial executor D_2: a() schedules the next task.
package androidx.room

class D_2 {
    fun a() {}
}
