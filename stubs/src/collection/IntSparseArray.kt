// Stand-in for androidx.collection's SparseArrayCompat: Java callers use its fields directly.
package collection

class IntSparseArray {
    @JvmField var keys = IntArray(10)
    @JvmField var values = arrayOfNulls<Any>(10)
    @JvmField var size = 0
}
