package sequences

import dispatch.DispatchFunction

/**
 * Sequence built from a source and a function; [kindTag] selects how its iterator walks them.
 */
class ComposedSequence<T> private constructor(
  val kindTag: Int,
  val source: Any,
  val function: Any,
) : Sequence<T> {

  /**
   * Tag 2 pairs a source sequence with a transformer.
   */
  constructor(sequence: Sequence<T>, transformer: (T) -> T) : this(2, sequence, transformer)

  constructor(getInitialValue: () -> T, getNextValue: (T) -> T) : this(1, getInitialValue, getNextValue)

  /**
   * Tag 0 pairs another ComposedSequence with a DispatchFunction.
   */
  constructor(left: ComposedSequence<*>, right: DispatchFunction) : this(0, left, right)

  /**
   * Every tag other than 0 and 1 walks a TransformingIterator.
   */
  override fun iterator(): Iterator<T> = when (kindTag) {
    0 -> FilteringIterator<T>(this)
    1 -> SequenceIterator(this)
    else -> TransformingIterator<T>(this)
  }
}
