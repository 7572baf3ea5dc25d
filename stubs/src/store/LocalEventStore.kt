// Stand-in for datatransport's local event store, used as the synchronization guard.
package store

class LocalEventStore {
    fun runGuarded(action: Any?): Any? = null
}
