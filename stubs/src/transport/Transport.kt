// Stand-in for datatransport's transport context and callback interfaces.
package transport

class TransportTarget

interface FailureListener {
    fun onFailure(p1: Exception?)
}

interface PayloadTransformer {
    fun apply(p1: Any?): Any?
}
