// Stand-in for datatransport's priority mapping: hands back the stored code.
package priority

object PriorityCodes {
    fun fromValue(value: Int): Any? = value
}
