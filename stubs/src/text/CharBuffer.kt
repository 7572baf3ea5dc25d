// Stand-in for a bundled library's char buffer: the Java callers read and write its fields directly.
package text

open class CharBuffer(@JvmField val a: Int, @JvmField val b: Int) {
    @JvmField var chars: Any? = CharArray(a)
    @JvmField var length: Int = 0

    fun ensureCapacity(length: Int, extra: Int) {}
}
