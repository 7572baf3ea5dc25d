// Stand-in for datatransport's event store database function.
package eventstore

interface DatabaseFunction {
    fun apply(p1: Any?): Any?
}
