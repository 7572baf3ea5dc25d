// Stand-in for androidx.arch's function interface.
package arch

interface ValueMapper {
    fun apply(p1: Any?): Any?
}
