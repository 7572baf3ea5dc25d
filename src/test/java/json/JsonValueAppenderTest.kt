package json

import encoding.JsonContext
import org.junit.Assert.assertEquals
import org.junit.Test

/** The appender's separators: none before the first value, and none again after reset. */
class JsonValueAppenderTest {
    @Test
    fun resetStartsTheNextValuesWithoutALeadingSeparator() {
        val out = StringBuilder()
        val appender = JsonValueAppender(out)
        appender.appendInt(JsonContext(), 1)
        appender.appendInt(JsonContext(), 2)
        assertEquals("1, 2", out.toString())
        out.setLength(0)
        appender.reset()
        appender.appendInt(JsonContext(), 3)
        appender.appendInt(JsonContext(), 4)
        assertEquals("3, 4", out.toString())
    }
}
