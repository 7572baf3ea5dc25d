// Stand-in for datatransport's uploader and its offline-reschedule action (bundled-library branch).
package app.dispatch

import android.content.Context
import jobs.WorkScheduler
import transport.TransportTarget

class UploadRunner(val context: Context, val eventStore: Any?, val guard: Any?, val retryScheduler: WorkScheduler) {
    fun upload(target: TransportTarget, attempt: Int) {}
}

class OfflineReschedule(val uploader: UploadRunner, val target: TransportTarget, val attempt: Int)
