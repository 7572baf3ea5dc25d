// Stand-in for datatransport's store action and work scheduler.
package jobs

import transport.TransportTarget

class StoreAction(val eventStore: Any?, val kind: Int)

interface WorkScheduler {
    fun schedule(target: TransportTarget, attempt: Int, force: Boolean)
}
