package text

/** Small text helpers for the messages the transports report. */
object TextFormatter {
    /** Puts [prefix] before [value]: 133 and "GATT write failed: status=" give "GATT write failed: status=133". */
    @JvmStatic
    fun prefixed(value: Int, prefix: String): String = prefix + value
}
