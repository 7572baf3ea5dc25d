// Stand-in for kotlin.sequences' filtering and transforming iterators: empty iterators over the sequence.
package sequences

class FilteringIterator<T>(val sequence: ComposedSequence<T>) : Iterator<T> {
    override fun hasNext() = false

    override fun next(): T = throw NoSuchElementException()
}

class TransformingIterator<T>(val sequence: ComposedSequence<T>) : Iterator<T> {
    override fun hasNext() = false

    override fun next(): T = throw NoSuchElementException()
}
