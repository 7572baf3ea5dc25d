// Stand-in for androidx.collection's SparseArrayCompat: Java callers use its fields directly, which the
// served jar marks synthetic.
package androidx.collection

class SparseArrayCompat {
    @JvmField var keys = IntArray(10)
    @JvmField var values = arrayOfNulls<Any>(10)
    @JvmField var size = 0
}
