/*
 * Yields a lazily generated sequence: the source supplier gives the first value, and the function
 * maps each value to the next. The sequence ends at the first null.
 */
package sequences

import java.util.NoSuchElementException

/**
 * Iterates a generated sequence. [nextState]: -2 not started, -1 value consumed, 0 finished, 1 value ready.
 */
class SequenceIterator<T>(val owner: ComposedSequence<T>) : Iterator<T> {
  var nextValue: T? = null
  var nextState: Int = -2

  override fun hasNext(): Boolean {
    // Computes only when no value is pending, so repeated hasNext calls never skip a value.
    if (nextState < 0) computeNext()
    return nextState == 1
  }

  override fun next(): T {
    if (nextState < 0) computeNext()
    if (nextState == 0) throw NoSuchElementException()
    val result: T = nextValue as T
    nextState = -1
    return result
  }

  fun computeNext() {
    val sequence = owner
    val result: T? = if (nextState == -2) {
      (sequence.source as () -> T?).invoke()
    } else {
      (sequence.function as (T) -> T?).invoke(nextValue!!)
    }
    nextValue = result
    // Example: source 1 and function x -> if (x < 3) x + 1 else null yield 1, 2, 3, then stop.
    nextState = if (result == null) 0 else 1
  }
}
