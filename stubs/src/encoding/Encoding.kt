// Stand-in for a bundled JSON library's encoding context and appender interface.
package encoding

class JsonContext

interface JsonAppender {
    fun appendInt(ctx: JsonContext, i: Int)
}
